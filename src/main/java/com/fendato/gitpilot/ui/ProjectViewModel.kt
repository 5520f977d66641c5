package com.fendato.gitpilot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.util.friendlyError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the pipelines and issues screen for one project: lists pipelines (with commit
 * titles) and project issues, retries/cancels a pipeline and creates issues. The issue
 * filter and the last action error live in the state.
 */
class ProjectViewModel(
    private val client: GitLabClient,
    private val projectId: Long,
) : ViewModel() {

    private val _state = MutableStateFlow(ProjectUiState())
    val state: StateFlow<ProjectUiState> = _state.asStateFlow()
    private var issuesJob: Job? = null

    /**
     * Both loads run in separate coroutines, so one failing does not stop the other.
     */
    init {
        refreshPipelines()
        refreshIssues()
    }

    fun refreshPipelines() {
        viewModelScope.launch {
            _state.value = _state.value.copy(pipelinesLoading = true, pipelinesError = null)
            try {
                val fresh = client.api.listPipelines(projectId)
                // Pipelines are published and loading cleared before titles arrive, so the list
                // shows while commit titles are still being fetched.
                _state.value = _state.value.copy(pipelines = fresh, pipelinesLoading = false)
                val titles = fresh.map { p ->
                    async(Dispatchers.IO) {
                        // A failed commit lookup yields an empty title for that sha instead of
                        // failing awaitAll, so one bad commit never hides the whole list.
                        try { p.sha to (client.api.getCommit(projectId, p.sha).title ?: "") }
                        catch (e: Exception) { p.sha to "" }
                    }
                }.awaitAll().toMap()
                // Replaces the whole title map; titles of pipelines no longer listed are dropped.
                _state.value = _state.value.copy(commitTitles = titles)
            } catch (e: Exception) {
                _state.value = _state.value.copy(pipelinesError = e.friendlyError(), pipelinesLoading = false)
            }
        }
    }

    /** Switch the issue filter. No-op if unchanged. */
    fun setIssueFilter(filter: String?) {
        // Skips the reload when the same filter is chosen again.
        if (_state.value.issueFilter == filter) return
        _state.value = _state.value.copy(issueFilter = filter)
        refreshIssues()
    }

    /** Create an issue. Calls [onDone] with null on success, or the friendly error
     *  message on failure. */
    fun createIssue(title: String, description: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // A blank description is sent as null rather than as whitespace.
                client.api.createIssue(projectId, title, description.takeIf { it.isNotBlank() })
                refreshIssues()
                // refreshIssues only launches the reload, so onDone runs before the new list
                // arrives.
                onDone(null)
            } catch (e: Exception) {
                onDone(e.friendlyError())
            }
        }
    }

    fun refreshIssues() {
        // Cancels the load still running, so an older filter's list never replaces the newer one.
        issuesJob?.cancel()
        issuesJob = viewModelScope.launch {
            _state.value = _state.value.copy(issuesLoading = true, issuesError = null)
            try {
                val list = client.api.listIssues(projectId, _state.value.issueFilter)
                _state.value = _state.value.copy(issues = list, issuesLoading = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(issuesError = e.friendlyError(), issuesLoading = false)
            }
        }
    }

    /** Retry a pipeline, then reload the pipeline list. */
    fun retryPipeline(pipelineId: Long) {
        viewModelScope.launch {
            _state.value = _state.value.copy(actionError = null)
            // The reload runs only if the action succeeded; its own errors go to pipelinesError,
            // not actionError.
            try { client.api.retryPipeline(projectId, pipelineId); refreshPipelines() }
            catch (e: Exception) { _state.value = _state.value.copy(actionError = e.friendlyError()) }
        }
    }

    /** Cancel a pipeline, then reload the pipeline list. */
    fun cancelPipeline(pipelineId: Long) {
        viewModelScope.launch {
            _state.value = _state.value.copy(actionError = null)
            try { client.api.cancelPipeline(projectId, pipelineId); refreshPipelines() }
            catch (e: Exception) { _state.value = _state.value.copy(actionError = e.friendlyError()) }
        }
    }

    fun clearActionError() { _state.value = _state.value.copy(actionError = null) }
}

/*
 * Loads the jobs of one pipeline in one project through the GitLab client and publishes loading,
 * jobs and error as a read-only state flow; construction starts the first load, and refresh can
 * repeat it.
 */
package com.fendato.gitpilot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.util.friendlyError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PipelineJobsViewModel(
    private val client: GitLabClient,
    private val projectId: Long,
    private val pipelineId: Long,
) : ViewModel() {

    private val _state = MutableStateFlow(JobsUiState())
    val state: StateFlow<JobsUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Copying keeps the jobs already shown while a reload runs and clears only the old
            // error.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val jobs = client.api.listJobs(projectId, pipelineId)
                _state.value = JobsUiState(loading = false, jobs = jobs)
            } catch (e: Exception) {
                // A new state replaces the old one here, so jobs from an earlier load are dropped
                // on failure.
                _state.value = JobsUiState(loading = false, error = e.friendlyError())
            }
        }
    }
}

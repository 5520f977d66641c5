/*
 * Loads one issue and its notes into a state flow for the UI, and offers actions to post a note
 * and to close or reopen the issue. Each action runs in viewModelScope and writes a new snapshot;
 * refresh runs once at construction.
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

class IssueDetailViewModel(
    private val client: GitLabClient,
    private val projectId: Long,
    private val issueIid: Long,
) : ViewModel() {

    private val _state = MutableStateFlow(IssueDetailUiState())
    val state: StateFlow<IssueDetailUiState> = _state.asStateFlow()

    /**
     * The first load starts as soon as the ViewModel is created, so the screen need not call
     * refresh itself.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val issue = client.api.getIssue(projectId, issueIid)
                // Keeps notes whose system flag is false or null; only an explicit true is
                // dropped.
                val notes = client.api.listNotes(projectId, issueIid).filter { it.system != true }
                // Builds a fresh state instead of copying, so fields not passed here go back to
                // their defaults.
                _state.value = IssueDetailUiState(loading = false, issue = issue, notes = notes)
            } catch (e: Exception) {
                // Copies on failure, so an issue and notes from an earlier load stay visible
                // beside the error.
                _state.value = _state.value.copy(loading = false, error = e.friendlyError())
            }
        }
    }

    fun sendNote(body: String, onDone: (error: String?) -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, actionError = null)
            try {
                client.api.addNote(projectId, issueIid, body)
                _state.value = _state.value.copy(sending = false)
                // The callback runs before the reload, and refresh starts its own coroutine, so
                // the notes update later.
                onDone(null)
                refresh()
            } catch (e: Exception) {
                val msg = e.friendlyError()
                _state.value = _state.value.copy(sending = false, actionError = msg)
                onDone(msg)
            }
        }
    }

    fun toggleState() {
        val issue = _state.value.issue ?: return
        // Any state other than "opened" counts as closed, e.g. "closed" gives "reopen".
        val event = if (issue.state == "opened") "close" else "reopen"
        viewModelScope.launch {
            _state.value = _state.value.copy(actionError = null)
            try {
                val updated = client.api.updateIssue(projectId, issueIid, event)
                _state.value = _state.value.copy(issue = updated)
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = e.friendlyError())
            }
        }
    }

    fun clearActionError() {
        _state.value = _state.value.copy(actionError = null)
    }
}

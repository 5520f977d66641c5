/*
 * Fetches a job's trace, passes it through stripAnsi, and publishes the text through a state flow,
 * keeping only the tail when the text is long. refresh runs once at construction, and each call
 * replaces the whole state.
 */
package com.fendato.gitpilot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.util.friendlyError
import com.fendato.gitpilot.util.stripAnsi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JobLogViewModel(
    private val client: GitLabClient,
    private val projectId: Long,
    private val jobId: Long,
) : ViewModel() {

    private val _state = MutableStateFlow(JobLogUiState())
    val state: StateFlow<JobLogUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // string() reads the entire response body into memory before any length check.
                val raw = client.api.jobTrace(projectId, jobId).string()
                val clean = raw.stripAnsi()
                // The limit applies after stripping. For example, 250,000 characters keep the last
                // 200,000, with truncated set.
                if (clean.length > MAX_LOG_CHARS) {
                    // Keep the most recent MAX_LOG_CHARS characters.
                    _state.value = JobLogUiState(
                        loading = false,
                        log = clean.takeLast(MAX_LOG_CHARS),
                        truncated = true,
                    )
                } else {
                    _state.value = JobLogUiState(loading = false, log = clean)
                }
            } catch (e: Exception) {
                // Replacing the whole state on failure clears any earlier log instead of showing
                // it beside the error.
                _state.value = JobLogUiState(loading = false, error = e.friendlyError())
            }
        }
    }

    companion object {
        private const val MAX_LOG_CHARS = 200_000
    }
}

package com.fendato.gitpilot.ui

import com.fendato.gitpilot.api.Issue
import com.fendato.gitpilot.api.Note

/**
 * loading starts true, so progress shows before the first fetch completes.
 */
data class IssueDetailUiState(
    val loading: Boolean = true,
    val issue: Issue? = null,
    val notes: List<Note> = emptyList(),
    /** Error from the initial load. */
    val error: String? = null,
    /** True while an action is being sent. */
    val sending: Boolean = false,
    /** Error from a user action. */
    val actionError: String? = null,
)

/*
 * Snapshot of the job log screen; truncated marks a log cut down to its tail.
 */
package com.fendato.gitpilot.ui

data class JobLogUiState(
    val loading: Boolean = true,
    val log: String = "",
    val truncated: Boolean = false,
    val error: String? = null,
)

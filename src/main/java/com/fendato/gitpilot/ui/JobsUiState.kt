/*
 * Snapshot of the jobs screen: starts loading, with no jobs and no error.
 */
package com.fendato.gitpilot.ui

import com.fendato.gitpilot.api.Job

data class JobsUiState(
    val loading: Boolean = true,
    val jobs: List<Job> = emptyList(),
    val error: String? = null,
)

/*
 * Holds one snapshot of the project list screen; defaults describe a load in progress.
 */
package com.fendato.gitpilot.ui

import com.fendato.gitpilot.api.Project

data class ProjectsUiState(
    val loading: Boolean = true,
    val projects: List<Project> = emptyList(),
    val error: String? = null,
)

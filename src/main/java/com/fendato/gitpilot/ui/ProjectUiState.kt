/*
 * Screen state for a project's pipelines and issues, each with its own loading flag, list and
 * error.
 */
package com.fendato.gitpilot.ui

import com.fendato.gitpilot.api.Issue
import com.fendato.gitpilot.api.Pipeline

data class ProjectUiState(
    val pipelinesLoading: Boolean = true,
    val pipelines: List<Pipeline> = emptyList(),
    val commitTitles: Map<String, String> = emptyMap(),
    val pipelinesError: String? = null,
    val issuesLoading: Boolean = true,
    val issues: List<Issue> = emptyList(),
    val issuesError: String? = null,
    val issueFilter: String? = "opened",
    val actionError: String? = null,
)

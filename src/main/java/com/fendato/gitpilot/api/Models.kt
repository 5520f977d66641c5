/*
 * Gson fills these classes by reflection, so a non-null field that is missing from the JSON is
 * left null despite its declared type.
 */
package com.fendato.gitpilot.api

// GitLab REST v4 objects, with only the fields the app reads. GitLabClient maps the camelCase
// names to GitLab's snake_case JSON.

data class User(val username: String, val name: String?)

data class Project(val id: Long, val name: String, val pathWithNamespace: String?)

data class Pipeline(
    val id: Long,
    val iid: Long,
    val status: String,
    val ref: String,
    val sha: String,
    val createdAt: String?,
)

data class Commit(val title: String?)

data class Job(
    val id: Long,
    val name: String,
    val status: String,
    val stage: String?,
    val needs_mr: Int?,
)

/**
 * Filled from an issue's task_completion_status object; both counts may be absent.
 */
data class TaskCompletionStatus(val count: Int?, val completedCount: Int?)

data class Issue(
    val id: Long,
    val iid: Long,
    val title: String,
    val description: String?,
    val state: String,
    val labels: List<String>,
    val author: User?,
    val createdAt: String?,
    val updatedAt: String?,
    val userNotesCount: Int?,
    val taskCompletionStatus: TaskCompletionStatus?,
) {
    /**
     * True only for the exact state "opened"; "closed" and any other value count as not open.
     */
    val isOpen: Boolean get() = state == "opened"
}

data class Note(
    val id: Long,
    val body: String?,
    val author: User?,
    val createdAt: String?,
    val system: Boolean?,
)

/*
 * Describes the navigation destinations as values. Project detail carries the whole Project, while
 * the deeper screens carry the project id plus the pipeline, the job or an issue iid.
 */
package com.fendato.gitpilot

import com.fendato.gitpilot.api.Job
import com.fendato.gitpilot.api.Pipeline
import com.fendato.gitpilot.api.Project

/** The destinations of MainActivityContent's back stack. */
sealed interface Screen {
    data object Projects : Screen
    data class ProjectDetail(val project: Project) : Screen
    data class PipelineJobs(val projectId: Long, val pipeline: Pipeline) : Screen
    data class JobLog(val projectId: Long, val job: Job) : Screen
    data class IssueDetail(val projectId: Long, val issueIid: Long) : Screen
}

/*
 * Each method returns a factory whose single initializer builds one view model from the app's
 * shared GitLabClient and the ids it works on. viewModel only calls a factory when no instance
 * exists under the requested key. Any id passed here must therefore also appear in that key, or a
 * view model built for other ids is returned.
 */
package com.fendato.gitpilot.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fendato.gitpilot.GitPilotApp

/** Creates each screen's view model with the app's GitLab client (and token store). */
object VmFactory {
    /**
     * Only the auth view model also receives the token store; the others see only the client.
     */
    fun auth(app: GitPilotApp): ViewModelProvider.Factory =
        viewModelFactory { initializer { AuthViewModel(app.tokenStore, app.client) } }

    fun projects(app: GitPilotApp): ViewModelProvider.Factory =
        viewModelFactory { initializer { ProjectsViewModel(app.client) } }

    fun project(app: GitPilotApp, projectId: Long): ViewModelProvider.Factory =
        viewModelFactory { initializer { ProjectViewModel(app.client, projectId) } }

    fun pipelineJobs(app: GitPilotApp, projectId: Long, pipelineId: Long): ViewModelProvider.Factory =
        viewModelFactory { initializer { PipelineJobsViewModel(app.client, projectId, pipelineId) } }

    fun jobLog(app: GitPilotApp, projectId: Long, jobId: Long): ViewModelProvider.Factory =
        viewModelFactory { initializer { JobLogViewModel(app.client, projectId, jobId) } }

    fun issueDetail(app: GitPilotApp, projectId: Long, issueIid: Long): ViewModelProvider.Factory =
        viewModelFactory { initializer { IssueDetailViewModel(app.client, projectId, issueIid) } }
}

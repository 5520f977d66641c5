/*
 * Shows the whole app UI from two inputs: the auth state collected from AuthViewModel, and an
 * in-memory back stack of Screen values that starts as just Screen.Projects. While loading it
 * shows a spinner, while logged out the login screen, and once logged in the screen for the
 * stack's top entry. Child screens move forward by calling push with a new Screen and go back
 * through pop; the system back gesture uses the same rule. Logout resets the stack before ending
 * the session.
 */
package com.fendato.gitpilot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.gitpilot.ui.AuthViewModel
import com.fendato.gitpilot.ui.IssueDetailScreen
import com.fendato.gitpilot.ui.JobLogScreen
import com.fendato.gitpilot.ui.LoginScreen
import com.fendato.gitpilot.ui.PipelineJobsScreen
import com.fendato.gitpilot.ui.ProjectScreen
import com.fendato.gitpilot.ui.ProjectsScreen
import com.fendato.gitpilot.ui.VmFactory
import com.fendato.gitpilot.ui.theme.appBackground

@Composable
fun MainActivityContent() {
    // The cast requires the application class to be GitPilotApp; any other Application subclass
    // makes `as` throw ClassCastException.
    val app = LocalContext.current.applicationContext as GitPilotApp
    val authVm: AuthViewModel = viewModel(factory = VmFactory.auth(app))
    val state by authVm.state.collectAsState()
    // remember keeps the same list across recompositions, and because it is a snapshot list, each
    // add or remove recomposes this function, so the `when` below renders the new top entry.
    val screens = remember { mutableStateListOf<Screen>(Screen.Projects) }

    // Hardware/gesture back: pop to the previous destination rather than exiting the app.
    BackHandler(enabled = screens.size > 1) {
        if (screens.size > 1) screens.removeLast()
    }

    fun push(screen: Screen) {
        screens.add(screen)
    }

    // Stops at the root so Projects stays at the bottom: with [Projects, ProjectDetail], one pop
    // leaves [Projects] and a second pop does nothing.
    fun pop() {
        if (screens.size > 1) screens.removeLast()
    }

    // Binding the delegated state to st lets the LoggedIn branch smart-cast and read st.username.
    when (val st = state) {
        AuthViewModel.AuthState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize().appBackground(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("GitPilot", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // When login succeeds the collected state changes, so this `when` runs again and picks the
        // LoggedIn branch.
        AuthViewModel.AuthState.LoggedOut -> LoginScreen(authVm::login)
        is AuthViewModel.AuthState.LoggedIn -> {
            // Only the top entry is drawn, while lower entries keep their arguments so that a pop
            // can show them again.
            when (val current = screens.last()) {
                Screen.Projects -> ProjectsScreen(
                    app,
                    st.username,
                    onProjectClick = { push(Screen.ProjectDetail(it)) },
                    onLogout = {
                        // Reset the stack so the next login starts fresh, then drop the session.
                        screens.clear()
                        screens.add(Screen.Projects)
                        authVm.logout()
                    },
                )
                is Screen.ProjectDetail -> ProjectScreen(
                    app, current.project,
                    onBack = ::pop,
                    onOpenPipeline = { push(Screen.PipelineJobs(current.project.id, it)) },
                    onOpenIssue = { push(Screen.IssueDetail(current.project.id, it.iid)) },
                )
                is Screen.PipelineJobs -> PipelineJobsScreen(
                    app, current.projectId, current.pipeline,
                    onBack = ::pop,
                    onJobClick = { push(Screen.JobLog(current.projectId, it)) },
                )
                is Screen.JobLog -> JobLogScreen(
                    app, current.projectId, current.job,
                    onBack = ::pop,
                )
                is Screen.IssueDetail -> IssueDetailScreen(
                    app, current.projectId, current.issueIid,
                    onBack = ::pop,
                )
            }
        }
    }
}

/*
 * Shows one pipeline's jobs from a PipelineJobsViewModel, which the screen gets through VmFactory.
 * The view model's state flow drives a choice between spinner, error, empty text and a job list.
 * Navigation stays with the caller through onBack and onJobClick. The Pipeline object only
 * supplies the title and the id the view model is built with.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.gitpilot.GitPilotApp
import com.fendato.gitpilot.api.Job
import com.fendato.gitpilot.api.Pipeline
import com.fendato.gitpilot.ui.common.AppCard
import com.fendato.gitpilot.ui.common.EmptyText
import com.fendato.gitpilot.ui.common.ErrorBox
import com.fendato.gitpilot.ui.common.LoadingBox
import com.fendato.gitpilot.ui.common.StatusBadge
import com.fendato.gitpilot.ui.theme.appBackground
import com.fendato.gitpilot.ui.theme.monoDataStyle
import com.fendato.gitpilot.ui.theme.onSurfaceTertiary

/** A pipeline's jobs; a tap opens the job's log. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PipelineJobsScreen(
    app: GitPilotApp,
    projectId: Long,
    pipeline: Pipeline,
    onBack: () -> Unit,
    onJobClick: (Job) -> Unit,
) {
    // The key holds both ids, for example "jobs-42-1001", so each pipeline gets its own view
    // model. Without a key, viewModel keys by class alone. The factory only runs when no instance
    // exists yet, so opening a second pipeline would reuse the first one's view model and show its
    // jobs.
    val vm: PipelineJobsViewModel = viewModel(
        key = "jobs-$projectId-${pipeline.id}",
        factory = VmFactory.pipelineJobs(app, projectId, pipeline.id),
    )
    // Each new state the view model emits recomposes the screen.
    val state by vm.state.collectAsState()

    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The title shows the project-scoped iid, while the view model was built
                        // with the global pipeline id.
                        Text("流水线 #${pipeline.iid}")
                        Text(pipeline.ref, color = MaterialTheme.colorScheme.onSurfaceVariant, style = monoDataStyle)
                    }
                },
                navigationIcon = { BackNavIcon(onBack) },
                actions = { IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, "刷新") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        when {
            // The order matters: loading wins over error, and error wins over an empty list. This
            // means a refresh shows the spinner instead of the old jobs.
            state.loading -> LoadingBox(Modifier.padding(padding))
            // state is a delegated property, so Kotlin cannot smart-cast state.error to non-null
            // after the check; the elvis fallback satisfies the compiler.
            state.error != null -> ErrorBox(state.error ?: "", { vm.refresh() }, Modifier.padding(padding))
            state.jobs.isEmpty() -> EmptyText("这条流水线没有任务", Modifier.padding(padding))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying rows by job id keeps each row's identity stable when a refresh reorders
                // or replaces the list.
                items(state.jobs, key = { it.id }) { job ->
                    AppCard(modifier = Modifier.clickable { onJobClick(job) }) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            StatusBadge(job.status)
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) gives the name all spare width, which pushes the stage
                            // label to the row's right edge.
                            Text(job.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                            // A job without a stage shows an empty label, not "null".
                            Text(job.stage.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceTertiary, style = monoDataStyle)
                        }
                    }
                }
            }
        }
    }
}

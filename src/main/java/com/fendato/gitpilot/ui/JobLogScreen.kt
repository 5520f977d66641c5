/*
 * Shows one job's log on a screen backed by a JobLogViewModel, redrawing each time the view
 * model's state flow emits. The top bar can copy the log to the clipboard or ask the view model to
 * refresh it. The body shows, in priority order, a loader, an error box, an empty message or the
 * log text. The log sits in a box that scrolls both ways, and a bottom button jumps the vertical
 * scroll to the end.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.gitpilot.GitPilotApp
import com.fendato.gitpilot.api.Job
import com.fendato.gitpilot.ui.common.EmptyText
import com.fendato.gitpilot.ui.common.ErrorBox
import com.fendato.gitpilot.ui.common.LoadingBox
import com.fendato.gitpilot.ui.theme.appBackground
import com.fendato.gitpilot.ui.theme.monoBodyStyle
import kotlinx.coroutines.launch

/** 任务日志：复制 + 滚动到底部。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobLogScreen(app: GitPilotApp, projectId: Long, job: Job, onBack: () -> Unit) {
    // The key combines project and job id, so each job gets its own view model instance instead of
    // reusing the one created for a previously opened job.
    val vm: JobLogViewModel = viewModel(key = "job-$projectId-${job.id}", factory = VmFactory.jobLog(app, projectId, job.id))
    val state by vm.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Vertical and horizontal offsets are kept separately; vScroll is also read by the bottom
    // button.
    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    // Needed because scrollTo suspends while the click callback does not.
    val scope = rememberCoroutineScope()

    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            "${job.name} #${job.id}",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        // For example, status "running" with needs_mr == 1 displays "RUNNING ·
                        // MR".
                        Text(
                            job.status.uppercase() + (if (job.needs_mr == 1) " · MR" else ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = { BackNavIcon(onBack) },
                actions = {
                    IconButton(onClick = { clipboard.setText(AnnotatedString(state.log)) }) {
                        // The click reads state.log when pressed, so it copies the raw log without
                        // the truncation notice added in the body.
                        Icon(Icons.Filled.ContentCopy, contentDescription = "复制日志")
                    }
                    IconButton(onClick = { vm.refresh() }) {
                        // Refresh only asks the view model to reload; the new result arrives
                        // through the collected state.
                        Icon(Icons.Filled.Refresh, contentDescription = "刷新")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        bottomBar = {
            if (state.log.isNotEmpty()) {
                // maxValue is read at click time, so the scroll reaches the end of the log as
                // currently laid out.
                TextButton(
                    onClick = { scope.launch { vScroll.scrollTo(vScroll.maxValue) } },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { Text("滚动到底部") }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        when {
            // Loading is checked first, so an earlier error or log stays hidden while a reload
            // runs.
            state.loading -> LoadingBox(Modifier.padding(padding))
            // The elvis fallback is needed because state is a delegated value that Kotlin cannot
            // smart-cast after the null check.
            state.error != null -> ErrorBox(state.error ?: "", { vm.refresh() }, Modifier.padding(padding))
            // isBlank also treats a log of only whitespace as empty.
            state.log.isBlank() -> EmptyText("暂无日志（任务可能还没开始跑）", modifier = Modifier.padding(padding))
            else -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(vScroll)
                    .horizontalScroll(hScroll)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The notice is only prepended for display, and the log in the state stays
                // unchanged.
                val text = if (state.truncated) "……（日志过长，只显示末尾部分）\n\n" + state.log else state.log
                Text(
                    text = text,
                    style = monoBodyStyle,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

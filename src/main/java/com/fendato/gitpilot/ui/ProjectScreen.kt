/*
 * Renders one project's screen with a pipelines tab and an issues tab, both driven by the
 * ProjectViewModel's state flow. ProjectScreen collects the view model's state and hands the whole
 * snapshot to whichever tab is active. The tabs only draw rows and report taps through callbacks,
 * which ProjectScreen forwards to the view model or to navigation. Remembered local state holds
 * the selected tab, the pipeline awaiting cancel confirmation and whether the create-issue dialog
 * is open. Creating an issue passes a done callback from the dialog through the view model and
 * back, and the dialog closes only when that callback gets null.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.gitpilot.GitPilotApp
import com.fendato.gitpilot.api.Issue
import com.fendato.gitpilot.api.Pipeline
import com.fendato.gitpilot.api.Project
import com.fendato.gitpilot.ui.common.AppCard
import com.fendato.gitpilot.ui.common.EmptyText
import com.fendato.gitpilot.ui.common.ErrorBox
import com.fendato.gitpilot.ui.common.IssueStateBadge
import com.fendato.gitpilot.ui.common.LoadingBox
import com.fendato.gitpilot.ui.common.StatusBadge
import com.fendato.gitpilot.ui.theme.appBackground
import com.fendato.gitpilot.ui.theme.onSurfaceTertiary
import com.fendato.gitpilot.ui.theme.monoDataStyle
import com.fendato.gitpilot.util.relativeTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(
    app: GitPilotApp,
    project: Project,
    onBack: () -> Unit,
    onOpenPipeline: (Pipeline) -> Unit,
    onOpenIssue: (Issue) -> Unit,
) {
    // Keyed by project, so each project opened gets its own ProjectViewModel.
    val vm: ProjectViewModel = viewModel(key = "project-${project.id}", factory = VmFactory.project(app, project.id))
    // Each emission of vm.state recomposes the screen. The snapshot carries both tabs' data, so
    // switching tabs here only changes what is drawn and starts no fetch.
    val ui by vm.state.collectAsState()
    // 0 selects pipelines and 1 selects issues. The refresh action, the FAB and the content switch
    // all read this value. It is held with remember rather than rememberSaveable, so it returns to
    // 0 if the composition is recreated.
    var tab by remember { mutableIntStateOf(0) }
    // Pipeline waiting for the user to confirm cancellation
    var confirmCancel by remember { mutableStateOf<Pipeline?>(null) }
    // The FAB sets this to true. It goes back to false when the dialog is dismissed or an issue is
    // created successfully.
    var showCreateIssue by remember { mutableStateOf(false) }

    // The refresh action reloads only the visible tab's list: tab 0 calls refreshPipelines and any
    // other value calls refreshIssues.
    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = { Text(project.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackNavIcon(onBack) },
                actions = {
                    IconButton(onClick = { if (tab == 0) vm.refreshPipelines() else vm.refreshIssues() }) {
                        Icon(Icons.Filled.Refresh, "刷新")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        floatingActionButton = {
            if (tab == 1) {
                // The FAB exists only on the issues tab. It only raises the flag, and the dialog
                // itself is composed after the Scaffold.
                FloatingActionButton(onClick = { showCreateIssue = true }) { Icon(Icons.Filled.Add, "创建 Issue") }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(
                selectedTabIndex = tab,
                containerColor = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.primary,
            ) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("流水线") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Issue") })
            }
            // Copying the value into a local lets the null check smart-cast it. This banner sits
            // above the content on both tabs and stays until the user closes it with
            // clearActionError.
            val err = ui.actionError
            if (err != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        err, Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    IconButton(onClick = { vm.clearActionError() }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.Close, "关闭", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            if (tab == 0) {
                // Retry goes straight to the view model with the pipeline's id. Cancel only stores
                // the pipeline in confirmCancel, so cancelPipeline runs only after the
                // confirmation dialog.
                PipelinesTab(
                    state = ui,
                    onRetry = { vm.refreshPipelines() },
                    onOpenPipeline = onOpenPipeline,
                    onRetryPipeline = { vm.retryPipeline(it.id) },
                    onCancelPipeline = { confirmCancel = it },
                )
            } else {
                // The filter callback passes "opened", "closed" or null to setIssueFilter, and the
                // view model decides how to reload.
                IssuesTab(
                    state = ui,
                    onFilter = { vm.setIssueFilter(it) },
                    onRetry = { vm.refreshIssues() },
                    onOpenIssue = onOpenIssue,
                )
            }
        }
    }

    // The dialog shows whenever a pipeline is pending confirmation. It captures p, so it cancels
    // the id that was tapped even if the list refreshes while the dialog is open. Each button
    // clears confirmCancel, which removes the dialog.
    confirmCancel?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmCancel = null },
            confirmButton = {
                TextButton(onClick = { vm.cancelPipeline(p.id); confirmCancel = null }) { Text("取消流水线") }
            },
            dismissButton = { TextButton(onClick = { confirmCancel = null }) { Text("关闭") } },
            title = { Text("取消流水线？") },
            text = { Text("#${p.iid} · ${p.ref}，取消后可用重试重新跑。") },
        )
    }
    if (showCreateIssue) {
        CreateIssueDialog(
            onDismiss = { showCreateIssue = false },
            onConfirm = { title, desc, done ->
                vm.createIssue(title, desc) { err ->
                    done(err)
                    // done(err) resets the dialog's submitting flag and shows any error first. The
                    // dialog then closes only on success, so a failed create keeps the typed text
                    // in place for another try.
                    if (err == null) showCreateIssue = false
                }
            },
        )
    }
}

@Composable
private fun PipelinesTab(
    state: ProjectUiState,
    onRetry: () -> Unit,
    onOpenPipeline: (Pipeline) -> Unit,
    onRetryPipeline: (Pipeline) -> Unit,
    onCancelPipeline: (Pipeline) -> Unit,
) {
    // Branch order matters: loading wins over error, and error wins over empty. A list that is
    // reloading shows the spinner even if an old error is still set.
    when {
        state.pipelinesLoading -> LoadingBox()
        // The elvis fallback only satisfies the non-null parameter. This branch runs only when the
        // error is non-null.
        state.pipelinesError != null -> ErrorBox(state.pipelinesError ?: "", onRetry)
        state.pipelines.isEmpty() -> EmptyText("这项目还没有流水线")
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying items by id keeps each row's identity across refreshes. A commit title is
            // looked up by sha and is null when the map has no entry.
            items(state.pipelines, key = { it.id }) { p ->
                PipelineRow(
                    pipeline = p,
                    commitTitle = state.commitTitles[p.sha],
                    onClick = { onOpenPipeline(p) },
                    onRetry = { onRetryPipeline(p) },
                    onCancel = { onCancelPipeline(p) },
                )
            }
        }
    }
}

/**
 * One pipeline card. Tapping the card opens the pipeline, and the trailing button's action depends
 * on the status.
 */
@Composable
internal fun PipelineRow(
    pipeline: Pipeline,
    commitTitle: String?,
    onClick: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    AppCard(modifier = Modifier.clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusBadge(pipeline.status)
                Spacer(Modifier.width(8.dp))
                Text("#${pipeline.iid}", color = MaterialTheme.colorScheme.onSurface, style = monoDataStyle)
                Spacer(Modifier.width(8.dp))
                Text(
                    pipeline.ref, Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = monoDataStyle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Status strings are matched exactly. "failed" and "canceled" get a retry button,
                // while "running", "pending" and "created" get a cancel button. Any other status,
                // such as "success", shows no button.
                when (pipeline.status) {
                    "failed", "canceled" -> IconButton(onClick = onRetry, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Refresh, "重试", tint = MaterialTheme.colorScheme.primary)
                    }
                    "running", "pending", "created" -> IconButton(onClick = onCancel, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, "取消", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    else -> Unit
                }
            }
            Spacer(Modifier.height(6.dp))
            // A null or empty commit title falls back to the sha's first 8 characters. A
            // 40-character sha shows 8 of them, and take returns a shorter sha whole.
            val msg = commitTitle.orEmpty().ifEmpty { pipeline.sha.take(8) }
            Text(msg, color = MaterialTheme.colorScheme.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // The second line shows the commit text, wrapped to at most 2 lines. The last line
            // shows the creation time in relative form.
            Text(pipeline.createdAt.relativeTime(), color = MaterialTheme.colorScheme.onSurfaceTertiary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun IssuesTab(
    state: ProjectUiState,
    onFilter: (String?) -> Unit,
    onRetry: () -> Unit,
    onOpenIssue: (Issue) -> Unit,
) {
    // The filter chips stay above the list while it is loading, failed or empty, so the user can
    // always switch filter.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // issueFilter uses "opened", "closed" or null for all. Exactly one chip is selected
            // for those three values. Any other value would leave every chip unselected.
            IssueFilterChip("打开", state.issueFilter == "opened") { onFilter("opened") }
            IssueFilterChip("已关闭", state.issueFilter == "closed") { onFilter("closed") }
            IssueFilterChip("全部", state.issueFilter == null) { onFilter(null) }
        }
        when {
            // This uses the same loading, error, empty order as the pipelines tab, with the
            // issue-side fields and retry.
            state.issuesLoading -> LoadingBox()
            state.issuesError != null -> ErrorBox(state.issuesError ?: "", onRetry)
            state.issues.isEmpty() -> EmptyText("没有符合条件的 Issue")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by issue id, for the same stable identity as the pipeline rows.
                items(state.issues, key = { it.id }) { issue ->
                    IssueRow(issue, onClick = { onOpenIssue(issue) })
                }
            }
        }
    }
}

@Composable
private fun IssueFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip uses primaryContainer for its background and primary for its label. All
    // other colours are the FilterChip defaults.
    FilterChip(
        selected = selected, onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            selectedLabelColor = MaterialTheme.colorScheme.primary,
        ),
    )
}

/**
 * One issue card showing a state badge with the iid, the title, optional labels and a footer.
 * Tapping the card calls onClick.
 */
@Composable
internal fun IssueRow(issue: Issue, onClick: () -> Unit) {
    AppCard(modifier = Modifier.clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IssueStateBadge(issue.state)
                Spacer(Modifier.width(8.dp))
                Text("#${issue.iid}", color = MaterialTheme.colorScheme.onSurfaceTertiary, style = monoDataStyle)
            }
            Spacer(Modifier.height(6.dp))
            Text(issue.title, color = MaterialTheme.colorScheme.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // Null labels are treated as empty, and with no labels the whole line and its spacer
            // are skipped. For example, ["bug", "ui"] becomes "bug · ui" on one line.
            val labels = issue.labels ?: emptyList()
            if (labels.isNotEmpty()) {
                Text(
                    labels.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(2.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null author or null username gives an empty string. That hides both the handle
                // and the spacer after it, so the time starts the row.
                val author = issue.author?.username?.let { "@$it" }.orEmpty()
                if (author.isNotEmpty()) {
                    Text(author, color = MaterialTheme.colorScheme.onSurfaceTertiary, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(8.dp))
                }
                Text(issue.updatedAt.relativeTime(), color = MaterialTheme.colorScheme.onSurfaceTertiary, style = MaterialTheme.typography.labelSmall)
                // A null note count counts as 0. The comment count appears only when it is
                // positive, so 3 shows "3 条评论" and 0 shows nothing.
                val n = issue.userNotesCount ?: 0
                if (n > 0) {
                    Spacer(Modifier.width(8.dp))
                    Text("$n 条评论", color = MaterialTheme.colorScheme.onSurfaceTertiary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * The form state lives inside this composable, so closing the dialog drops the typed text and the
 * next open starts empty. Submission goes through onConfirm. The caller must invoke done with an
 * error message, or null on success, or the dialog stays stuck in the submitting state.
 */
@Composable
private fun CreateIssueDialog(
    onDismiss: () -> Unit,
    onConfirm: (title: String, description: String, done: (String?) -> Unit) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // While submitting, taps outside are ignored and the close button is disabled, so the dialog
    // cannot disappear mid-request. The confirm button needs a non-blank title and no pending
    // submit, which blocks duplicate requests. Title and description are trimmed before being
    // sent, and err is cleared at the start of each attempt.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    submitting = true; err = null
                    onConfirm(title.trim(), description.trim()) { e -> submitting = false; err = e }
                },
                enabled = title.isNotBlank() && !submitting,
            ) { Text(if (submitting) "创建中…" else "创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !submitting) { Text("关闭") } },
        title = { Text("新建 Issue") },
        text = {
            Column {
                // Editing the title clears any shown error, while editing the description leaves
                // the error in place.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it; err = null },
                    label = { Text("标题") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The description is optional and multi-line, at least 3 lines tall. It is trimmed
                // on submit, like the title.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("描述") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Copying err into a local enables the smart cast. The error appears below the
                // fields only after a failed create.
                val e = err
                if (e != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(e, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

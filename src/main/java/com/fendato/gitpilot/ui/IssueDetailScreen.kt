/*
 * Renders the detail page for a single issue: a top bar with a close or reopen action and a
 * refresh action, a scrolling body with the issue and its notes, and a comment composer pinned at
 * the bottom. Everything shown is read from the view model's state flow; button presses and sends
 * only call view-model methods and wait for the next state. The body shows exactly one of four
 * states: loading, an error with retry, a not-found message, or the loaded content. NoteRow draws
 * one note card inside the loaded list.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fendato.gitpilot.GitPilotApp
import com.fendato.gitpilot.api.Note
import com.fendato.gitpilot.ui.common.AppCard
import com.fendato.gitpilot.ui.common.EmptyText
import com.fendato.gitpilot.ui.common.ErrorBox
import com.fendato.gitpilot.ui.common.LoadingBox
import com.fendato.gitpilot.ui.theme.appBackground
import com.fendato.gitpilot.ui.theme.onSurfaceTertiary
import com.fendato.gitpilot.util.relativeTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IssueDetailScreen(
    app: GitPilotApp,
    projectId: Long,
    issueIid: Long,
    onBack: () -> Unit,
) {
    // The factory passes the project and issue ids to the ViewModel, keyed by them so each issue
    // opened gets its own; the screen only reads its state and forwards user actions.
    val vm: IssueDetailViewModel = viewModel(
        key = "issue-$projectId-$issueIid",
        factory = VmFactory.issueDetail(app, projectId, issueIid),
    )
    // The State holder itself is kept, not just its value, because the header and notes-count
    // items are given this object rather than a snapshot of it.
    val uiState = vm.state.collectAsState()
    // Each read of state goes through the delegate, so the compiler cannot smart cast its nullable
    // properties; this is why the code further down uses elvis and !!.
    val state by uiState
    // The draft comment is local UI state held by remember, so it lasts across recompositions but
    // not across a new composition.
    var comment by remember { mutableStateOf("") }

    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = { Text("Issue #$issueIid") },
                navigationIcon = { BackNavIcon(onBack) },
                actions = {
                    state.issue?.let { issue ->
                        val canClose = issue.isOpen
                        // The one button closes an open issue and reopens a closed one. It is
                        // disabled while any send is in flight, so it cannot overlap a note send.
                        TextButton(
                            onClick = { vm.toggleState() },
                            enabled = !state.sending,
                        ) {
                            Text(if (canClose) "关闭" else "重开")
                        }
                        // An 18dp box centres the 14dp spinner, so the top bar's actions keep a
                        // fixed width while it is showing.
                        if (state.sending) {
                            Spacer(Modifier.width(4.dp))
                            Box(modifier = Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                    IconButton(onClick = { vm.refresh() }, enabled = !state.loading) { Text("↻") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        bottomBar = {
            // The comment input only appears once the issue has been loaded.
            if (state.issue != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        placeholder = { Text("发表评论") },
                        modifier = Modifier.weight(1f),
                        singleLine = false,
                        maxLines = 4,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The text is trimmed before sending. The callback clears the draft only when
                    // err is null, so a failed send keeps the text for another try. The button is
                    // disabled for blank input such as "   " and during sending, which blocks
                    // double submits.
                    IconButton(
                        onClick = { vm.sendNote(comment.trim()) { err -> if (err == null) comment = "" } },
                        enabled = comment.isNotBlank() && !state.sending,
                    ) { Text("发送") }
                }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        when {
            // The order of the when branches matters: while loading, both errors and previously
            // loaded content are hidden behind the loading box.
            state.loading -> LoadingBox(Modifier.padding(padding))
            // The elvis fallback is only there to satisfy the type checker, since the null check
            // above cannot smart cast the delegated read.
            state.error != null -> ErrorBox(
                state.error ?: "",
                { vm.refresh() },
                Modifier.padding(padding),
            )
            // A finished load with no error and no issue falls through to this not-found message.
            state.issue == null -> EmptyText("找不到这个 Issue", Modifier.padding(padding))
            else -> {
                // The !! is backed by the null check in the branch just above, which the compiler
                // cannot carry across a delegated read.
                val issue = state.issue!!
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Fixed string keys keep the header rows stable across recompositions
                    // alongside the per-note keys below.
                    // The header shows the issue with its description and the last action's error.
                    item(key = "header") { IssueDetailHeaderItem(issue, uiState)(this) }
                    // The task line appears only when the issue reports at least one task. For
                    // example, completedCount 3 and count 5 show 3/5. A null status gives 0/0, so
                    // the item still exists but draws nothing.
                    item(key = "tasks") {
                        val done = issue.taskCompletionStatus?.completedCount ?: 0
                        val total = issue.taskCompletionStatus?.count ?: 0
                        if (total > 0) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "任务完成 $done/$total",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    item(key = "divider") { GlassDivider() }
                    item(key = "notes-header") { NotesCountHeaderItem(uiState)(this) }
                    // When there are no notes, the list gets one placeholder item with its own key
                    // in place of note rows.
                    if (state.notes.isEmpty()) {
                        item(key = "no-notes") { EmptyText("还没有评论") }
                    } else {
                        // Note ids are used as lazy-list keys, so they must be unique within the
                        // list, or LazyColumn throws.
                        items(state.notes, key = { it.id }) { note -> NoteRow(note) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one note as a card: the author and relative creation time on a header row, with the body
 * text underneath.
 */
@Composable
private fun NoteRow(note: Note) {
    AppCard {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The author label prefers the username with an @ prefix, for example dev becomes
                // @dev. Without a username it falls back to the display name, and with a null
                // author or no name it shows the unknown-user text.
                Text(
                    note.author?.username?.let { "@$it" } ?: note.author?.name ?: "未知用户",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    note.createdAt.relativeTime(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceTertiary,
                )
            }
            Spacer(Modifier.height(4.dp))
            // A null body is drawn as empty text, so the card still shows its header row.
            Text(
                note.body ?: "",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

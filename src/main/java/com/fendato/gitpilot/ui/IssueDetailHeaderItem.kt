/*
 * Builds the top item of the issue detail list: the title, a row with the state badge, optional
 * author and relative creation time, then labels, description and an action error, each shown only
 * when it has content. The issue is fixed when the item is created. The action error is read from
 * the shared UI state each time the item composes, so changing actionError redraws only this part.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fendato.gitpilot.api.Issue
import com.fendato.gitpilot.ui.common.IssueStateBadge
import com.fendato.gitpilot.ui.theme.onSurfaceTertiary
import com.fendato.gitpilot.util.relativeTime

internal class IssueDetailHeaderItem(
    private val issue: Issue,
    private val state: State<IssueDetailUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = issue.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IssueStateBadge(issue.state)
                Spacer(modifier = Modifier.width(8.dp))
                // A null author or a null username gives an empty string, so the author text and
                // its spacer are skipped; username "dev" gives "@dev".
                val author = issue.author?.username?.let { "@$it" }.orEmpty()
                if (author.isNotEmpty()) {
                    Text(
                        text = author,
                        color = MaterialTheme.colorScheme.onSurfaceTertiary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // This spacer is inside the if, so the gap before the time appears only when
                    // an author is shown; the gap after the badge is always there.
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = issue.createdAt.relativeTime(),
                    color = MaterialTheme.colorScheme.onSurfaceTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Null labels count as none; labels "bug" and "ui" show as "bug · ui".
            val labels = issue.labels.orEmpty()
            if (labels.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = labels.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            val description = issue.description
            // A description of only whitespace, such as "  ", is hidden together with its 12dp
            // spacer.
            if (!description.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Reading state.value during composition subscribes this item to the state, so a new
            // actionError redraws the header; null hides the message and its spacer.
            val actionError = state.value.actionError
            if (actionError != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = actionError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/*
 * Renders a heading showing how many notes the shared UI state holds. Because state.value is read
 * during composition, the count redraws whenever the notes list is replaced.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class NotesCountHeaderItem(
    private val state: State<IssueDetailUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "评论（${state.value.notes.size}）",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/*
 * Holds the shared building blocks the screens compose: a glass card, the loading, empty and error
 * placeholders, and status badges. Both badge functions map a raw GitLab state string to a label
 * and a colour from GitPilotColors, then draw it with the private Badge.
 */
package com.fendato.gitpilot.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fendato.gitpilot.ui.theme.GitPilotColors
import com.fendato.gitpilot.ui.theme.onSurfaceTertiary

/** A glass card: the semi-transparent surface over the backdrop, with a faint outline. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans the full width. A
    // caller's clickable still wraps the whole card.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = GitPilotColors.Surface),
        border = BorderStroke(1.dp, GitPilotColors.Outline),
        content = content,
    )
}

/**
 * Fills all the space it is given and centres a spinner in the primary colour.
 */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun EmptyText(text: String, modifier: Modifier = Modifier) {
    // Only the width is filled, so the message sits near the top of the area with 32dp padding
    // instead of being centred vertically.
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceTertiary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The error of a failed load, with a button that loads again. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Fills the area and centres the message above a retry button that calls onRetry.
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry) { Text("重试") }
    }
}

/** An issue's state: opened or closed. */
@Composable
fun IssueStateBadge(state: String) {
    // Any state other than exactly "opened" gets the closed badge in the cancelled colour.
    if (state == "opened") Badge("打开", GitPilotColors.StatusSuccess) else Badge("已关闭", GitPilotColors.StatusCanceled)
}

/** A pipeline's or a job's status, in its status colour. */
@Composable
fun StatusBadge(status: String) {
    // Known statuses get fixed labels. The five waiting-type statuses, for example
    // "waiting_for_resource", all share the pending label and colour. Any unknown status is shown
    // as its raw text in the tertiary colour.
    when (status) {
        "success" -> Badge("成功", GitPilotColors.StatusSuccess)
        "failed" -> Badge("失败", GitPilotColors.StatusFailed)
        "running" -> Badge("运行中", GitPilotColors.StatusRunning)
        "pending", "created", "preparing", "waiting_for_resource", "scheduled" ->
            Badge("等待中", GitPilotColors.StatusPending)
        "canceled" -> Badge("已取消", GitPilotColors.StatusCanceled)
        "skipped" -> Badge("已跳过", GitPilotColors.StatusSkipped)
        "manual" -> Badge("手动", GitPilotColors.StatusManual)
        else -> Badge(status, GitPilotColors.OnSurfaceTertiary)
    }
}

@Composable
private fun Badge(text: String, color: Color) {
    // The background is applied before the padding, so the 15%-alpha tint of the text colour also
    // covers the padded area around the text.
    Text(
        text,
        Modifier.background(color.copy(alpha = 0.15f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}

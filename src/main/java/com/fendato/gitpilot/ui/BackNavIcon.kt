/*
 * Holds two shared pieces of chrome: a back button that only forwards its click to onBack, and a
 * divider drawn in the theme's outline colour.
 */
package com.fendato.gitpilot.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.fendato.gitpilot.ui.theme.GitPilotColors

/** The top bar's back button. */
@Composable
fun BackNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
}

/** A faint hairline between glass sections. */
@Composable
fun GlassDivider() {
    HorizontalDivider(color = GitPilotColors.Outline)
}

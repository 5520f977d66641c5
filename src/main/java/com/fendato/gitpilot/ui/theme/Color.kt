package com.fendato.gitpilot.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Semantic colors that Material's color roles don't cover, exposed on
 * ColorScheme. Values come from GitPilotColors so they track any palette change.
 */

/** Tertiary (dimmest) text color. */
val ColorScheme.onSurfaceTertiary: Color
    get() = GitPilotColors.OnSurfaceTertiary

/** Warning accent color. */
val ColorScheme.warning: Color
    get() = GitPilotColors.Warning

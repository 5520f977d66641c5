package com.fendato.gitpilot.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/**
 * The dark vertical backdrop gradient painted behind screens. Paired with
 * semi-transparent glass panels (GitPilotColors.Surface) so cards read as
 * frosted layers over the backdrop.
 */
val AppBackgroundBrush: Brush = Brush.verticalGradient(
    colors = listOf(
        GitPilotColors.GradientTop,
        GitPilotColors.GradientMid,
        GitPilotColors.GradientBottom,
    ),
)

/** Paints the app backdrop. Apply as the root container's background modifier. */
fun Modifier.appBackground(): Modifier = this.background(AppBackgroundBrush)

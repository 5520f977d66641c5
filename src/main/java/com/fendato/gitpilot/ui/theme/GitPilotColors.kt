package com.fendato.gitpilot.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * GitPilot dark palette — a dark backdrop gradient with semi-transparent glass
 * panels so cards read as frosted layers floating over the background.
 */
object GitPilotColors {
    // Brand / accents
    val Primary = Color(0xFF00E676)
    val OnPrimary = Color(0xFF00331C)
    /**
     * Same RGB as Primary; alpha 0x1F is 31/255, about 0.12.
     */
    val PrimaryContainer = Color(0x1F00E676)  // primary at ~12% alpha

    // Backdrop gradient, applied behind screens via the `appBackground()` modifier.
    val GradientTop = Color(0xFF1D1528)
    val GradientMid = Color(0xFF130E1C)
    val GradientBottom = Color(0xFF0C0A12)

    // Surfaces — semi-transparent "glass" so the backdrop gradient shows through and
    // panels read as frosted layers.
    val Background = Color(0xFF0A0A0A)       // fallback base
    /**
     * Alpha rises 0.05, then 0.075, then 0.11 through the glass tiers, so higher tiers read
     * lighter over the gradient.
     */
    val Surface = Color.White.copy(alpha = 0.05f)
    val SurfaceContainer = Color.White.copy(alpha = 0.075f)
    val SurfaceBright = Color.White.copy(alpha = 0.11f)
    val Outline = Color.White.copy(alpha = 0.09f)              // faint hairline

    // Solid surfaces — opaque alternatives to the glass surfaces.
    val SolidSurface = Color(0xFF141414)
    val SolidSurfaceContainer = Color(0xFF1D1D1D)
    val SolidSurfaceHigh = Color(0xFF262626)

    // Text
    val OnSurface = Color(0xFFEFEAF7)
    val OnSurfaceSecondary = Color(0xFFB4AACB)
    val OnSurfaceTertiary = Color(0xFF8B80A6)

    // Feedback / status
    val Warning = Color(0xFFFFB020)
    val Error = Color(0xFFFF5C5C)

    // Brand-adjacent
    val GitLabOrange = Color(0xFFFC6D26)     // GitLab mark

    // Pipeline status
    val StatusSuccess = Primary
    val StatusFailed = Error
    val StatusRunning = Color(0xFF4DA3FF)
    val StatusPending = Warning
    val StatusCanceled = OnSurfaceTertiary
    val StatusSkipped = OnSurfaceTertiary
    val StatusManual = OnSurfaceSecondary
}

package com.fendato.gitpilot.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Secondary and tertiary roles reuse the primary set, so every Material accent role draws Primary.
 * surfaceTint is the opaque SolidSurface rather than an accent, so tonal elevation doesn't tint
 * toward Primary. errorContainer is Error's RGB at alpha 0x1F, matching PrimaryContainer.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GitPilotColors.Primary,
    onPrimary = GitPilotColors.OnPrimary,
    primaryContainer = GitPilotColors.PrimaryContainer,
    onPrimaryContainer = GitPilotColors.Primary,
    secondary = GitPilotColors.Primary,
    onSecondary = GitPilotColors.OnPrimary,
    secondaryContainer = GitPilotColors.PrimaryContainer,
    onSecondaryContainer = GitPilotColors.Primary,
    tertiary = GitPilotColors.Primary,
    onTertiary = GitPilotColors.OnPrimary,
    tertiaryContainer = GitPilotColors.PrimaryContainer,
    onTertiaryContainer = GitPilotColors.Primary,
    background = GitPilotColors.Background,
    onBackground = GitPilotColors.OnSurface,
    surface = GitPilotColors.Surface,
    onSurface = GitPilotColors.OnSurface,
    surfaceVariant = GitPilotColors.SurfaceContainer,
    onSurfaceVariant = GitPilotColors.OnSurfaceSecondary,
    surfaceTint = GitPilotColors.SolidSurface,
    error = GitPilotColors.Error,
    onError = Color(0xFF2B0000),
    errorContainer = Color(0x1FFF5C5C),
    onErrorContainer = GitPilotColors.Error,
    outline = GitPilotColors.Outline,
    outlineVariant = GitPilotColors.Outline,
    // Container surfaces: glass for the base container, solid greys for the
    // higher tiers.
    surfaceBright = GitPilotColors.SurfaceBright,
    surfaceDim = GitPilotColors.Background,
    surfaceContainer = GitPilotColors.SurfaceContainer,
    surfaceContainerHigh = GitPilotColors.SolidSurfaceHigh,
    surfaceContainerHighest = Color(0xFF2E2E2E),
    surfaceContainerLow = GitPilotColors.Surface,
    surfaceContainerLowest = GitPilotColors.Background,
)

/**
 * GitPilot is dark-themed by design. The app always renders the dark palette
 * regardless of system setting; [darkTheme] is accepted for signature
 * compatibility but does not switch to a light scheme.
 */
@Composable
fun GitPilotTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // No shapes are passed, so MaterialTheme's default shapes apply.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = gitPilotTypography,
        content = content,
    )
}

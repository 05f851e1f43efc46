/*
 * Builds the app's Material 3 theme from a light and a dark color scheme assembled mostly from the
 * palette constants, plus fixed corner shapes. A composable wrapper picks one scheme and provides
 * it, together with the shapes and appTypography, to everything inside it.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tertiary and the on-container text colors are inline literals rather than named palette entries;
 * outline and outlineVariant both use LabBorder, so the two outline roles look the same.
 */
private val LightColorScheme = lightColorScheme(
    primary = EmeraldPrimary,
    onPrimary = Color.White,
    primaryContainer = EmeraldSoftBg,
    onPrimaryContainer = Color(0xFF064E3B),

    secondary = AzureBlue,
    onSecondary = Color.White,
    secondaryContainer = AzureSoftBg,
    onSecondaryContainer = Color(0xFF0C4A6E),

    tertiary = Color(0xFF6366F1),
    onTertiary = Color.White,

    background = LabBackground,
    onBackground = LabTextPrimary,

    surface = LabSurface,
    onSurface = LabTextPrimary,
    surfaceVariant = LabSurfaceSubtle,
    onSurfaceVariant = LabTextSecondary,

    error = SignalEdge,
    onError = Color.White,

    outline = LabBorder,
    outlineVariant = LabBorder
)

/**
 * No tertiary or onTertiary is passed here, so those roles take darkColorScheme's defaults; error
 * stays SignalEdge, the same red as in light mode.
 */
private val DarkColorScheme = darkColorScheme(
    primary = EmeraldBright,
    onPrimary = Color(0xFF002116),
    primaryContainer = Color(0xFF064E3B),
    onPrimaryContainer = Color(0xFFA7F3D0),

    secondary = Color(0xFF38BDF8),
    onSecondary = Color(0xFF002026),
    secondaryContainer = Color(0xFF0C4A6E),
    onSecondaryContainer = Color(0xFFBAE6FD),

    background = ObsidianBg,
    onBackground = TextPrimaryDark,

    surface = SlateSurface,
    onSurface = TextPrimaryDark,
    surfaceVariant = SlateSurfaceVariant,
    onSurfaceVariant = TextSecondaryDark,

    error = SignalEdge,
    onError = Color.White,

    outline = SlateOutline,
    outlineVariant = SlateOutline
)

// Custom rounded corner shapes
val AppShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * darkTheme defaults to false and is not read from the system setting, so callers must pass it to
 * get the dark scheme.
 */
@Composable
fun GeoSigTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // Only the colors switch with darkTheme; shapes and typography are the same in both modes.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AppShapes,
        typography = appTypography,
        content = content
    )
}

package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** No font file ships with the app: the platform sans-serif stands for Inter. */
val InterFontFamily: FontFamily = FontFamily.SansSerif

/** The platform monospace family stands for JetBrains Mono. */
val JetbrainsFontFamily: FontFamily = FontFamily.Monospace

/** Material 3's default type scale, which is set in the platform sans-serif. */
val appTypography = Typography()

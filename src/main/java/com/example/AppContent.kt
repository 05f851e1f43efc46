/*
 * Holds composable lambdas as top-level values so they can be handed to content slots instead of
 * written inline. geoSigRootContent is the chain the activity installs: it applies GeoSigTheme
 * around geoSigAppContent, which renders GeoSigApp, so every theme value read inside the app comes
 * from GeoSigTheme. headerBarContent lays out a white bordered logo card beside a gradient title
 * and tagline, and it fills that card by passing headerLogoContent as the Surface content.
 */
package com.example

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.GeoSigTheme
import com.example.ui.theme.HeaderNavyBorder
import com.example.ui.theme.HeaderSubtitleText
import com.example.ui.theme.HeaderTitleGradientEnd
import com.example.ui.theme.HeaderTitleGradientStart

// Shared composable lambdas used by the activity and the app header.

internal val geoSigAppContent: @Composable () -> Unit = {
    GeoSigApp()
}

/**
 * The theme has to wrap the app rather than sit inside it, or MaterialTheme lookups in GeoSigApp
 * would fall back to the library defaults.
 */
internal val geoSigRootContent: @Composable () -> Unit = {
    GeoSigTheme(content = geoSigAppContent)
}

internal val labBrandedHeaderContent: @Composable () -> Unit = {
    LabBrandedHeader()
}

/**
 * The height is set before the padding, so the 4dp vertical padding falls inside the 38dp box and
 * leaves 38 - 2 * 4 = 30dp for the image. ContentScale.Fit keeps the drawable's aspect ratio
 * within that box.
 */
internal val headerLogoContent: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.basig_logo),
        contentDescription = stringResource(id = R.string.header_subtitle),
        modifier = Modifier
            .height(38.dp)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Status-bar insets are applied before the 12dp padding, so the row first clears the status bar
 * and then adds its own spacing. Arrangement.Center keeps the logo and text group centred as one
 * block.
 */
internal val headerBarContent: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            border = BorderStroke(width = 1.dp, color = HeaderNavyBorder),
            content = headerLogoContent,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight with fill = false lets the text column shrink to fit beside the logo when space
        // is short, but it never stretches, so the centred group stays compact.
        Column(
            modifier = Modifier.weight(1.0f, fill = false),
            horizontalAlignment = Alignment.Start,
        ) {
            // The brush in the TextStyle paints a horizontal gradient from start colour to end
            // colour across the title glyphs in place of a solid colour.
            Text(
                text = stringResource(id = R.string.header_title),
                style = MaterialTheme.typography.titleLarge.copy(
                    brush = Brush.horizontalGradient(
                        listOf(HeaderTitleGradientStart, HeaderTitleGradientEnd),
                    ),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.4).sp,
                ),
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = stringResource(id = R.string.header_tagline),
                color = HeaderSubtitleText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

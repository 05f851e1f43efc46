package com.example.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.LocationPoint
import com.example.ui.theme.jetBrainsMonoFontFamily
import com.example.ui.theme.warningSoftBg
import com.example.ui.theme.warningSoftBorder

// WebView callbacks, helpers that recentre the map and fit survey bounds,
// a small coloured dot, and a permission banner.
internal fun onWebViewCreated(webViewRef: MutableState<WebView?>, view: WebView) { webViewRef.value = view }
/**
 * Loading is stopped before destroy, and the view must not be used afterwards.
 */
internal fun onWebViewDisposed(view: WebView) { view.stopLoading(); view.destroy() }
internal fun recenterMap(loc: LocationPoint?, webViewRef: MutableState<WebView?>) {
    // Does nothing when there is no fix or no WebView yet. The window check stops the script from
    // throwing if the page has not defined the function. Kotlin's Double.toString always uses a
    // dot, so coordinates such as 51.5 and -0.12 stay valid JavaScript in any locale.
    loc?.let { webViewRef.value?.evaluateJavascript("if(window.recenterMap){window.recenterMap(${it.latitude}, ${it.longitude});}", null) }
}
internal fun fitSurveyBounds(webViewRef: androidx.compose.runtime.MutableState<WebView?>) {
    // Same guard as recenterMap, so a page that has not defined the function makes this a silent
    // no-op.
    webViewRef.value?.evaluateJavascript("if(window.fitSurveyBounds){window.fitSurveyBounds();}", null)
}
@Composable private fun ColorDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(label, color = Color(0xFFCBD5E1), fontSize = 9.sp, fontFamily = jetBrainsMonoFontFamily)
    }
}
@Composable private fun MapPermissionBanner(modifier: Modifier = Modifier, onRequestPermissions: () -> Unit) {
    Card(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = warningSoftBg), border = BorderStroke(1.dp, warningSoftBorder)
    ) { mapPermissionBannerContent(onRequestPermissions) }
}

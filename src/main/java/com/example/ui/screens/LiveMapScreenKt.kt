package com.example.ui.screens

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoGraph
import androidx.compose.material.icons.filled.EditLocationAlt
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.domain.model.CellMeasurement
import com.example.domain.model.LocationPoint
import com.example.ui.theme.cardAzureAccent
import com.example.ui.theme.cardAzureBg
import com.example.ui.theme.cardAzureIconBg
import com.example.ui.theme.cardIndigoAccent
import com.example.ui.theme.emeraldPrimary
import com.example.ui.theme.labBorder
import com.example.ui.theme.labSurface
import com.example.ui.theme.labTextPrimary

// Accessors for the remembered WebView reference and the page-loaded flag.
private fun readWebView(webViewRef: MutableState<WebView?>): WebView? = webViewRef.value

private fun writeWebView(webViewRef: MutableState<WebView?>, value: WebView?) {
    webViewRef.value = value
}

private fun readMapPageLoaded(isMapPageLoaded: MutableState<Boolean>): Boolean = isMapPageLoaded.value

internal fun writeMapPageLoaded(isMapPageLoaded: MutableState<Boolean>, value: Boolean) {
    isMapPageLoaded.value = value
}

@Composable
private fun ColumnScope.liveMapCardContent(
    loc: LocationPoint,
    serving: CellMeasurement,
    activeRsrp: Int?,
    localMapReadings: List<CellMeasurement>,
    onOpenWebMap: () -> Unit,
    isMapPageLoadedState: MutableState<Boolean>,
    webViewRefState: MutableState<WebView?>
) {
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the title take the spare width and keeps the buttons pinned to the
            // right.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = cardAzureIconBg
                ) {
                    IconTile(icon = Icons.Filled.Map, tint = cardAzureAccent, size = 16.dp)
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Live coverage map",
                    color = labTextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 48dp size keeps a full touch target around the 18dp icon.
                FilledTonalIconButton(
                    onClick = {
                        writeMapPageLoaded(isMapPageLoadedState, false)
                        readWebView(webViewRefState)?.reload()
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("reload_map_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = cardAzureBg,
                        contentColor = cardAzureAccent
                    )
                ) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "Reload serverless Leaflet map",
                        modifier = Modifier.size(18.dp)
                    )
                }
                FilledTonalIconButton(
                    onClick = onOpenWebMap,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("open_web_map_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = cardAzureBg,
                        contentColor = cardAzureAccent
                    )
                ) {
                    Icon(
                        imageVector = Icons.Filled.AutoGraph,
                        contentDescription = "Open interactive full-surface map view",
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }

        HorizontalDivider(color = labBorder)

        // weight(1f) gives the map all height left under the header and divider. The dark
        // background shows until the WebView draws.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color(0xFF0B192C)) // Dark map container
        ) {
            // The remember keys rebuild this factory lambda whenever the location, serving cell,
            // RSRP or readings change. The WebView itself is only created when AndroidView runs
            // the factory.
            AndroidView(
                factory = remember(loc, serving, activeRsrp, localMapReadings) {
                    { context: Context ->
                        WebView(context).apply {
                            settings.apply {
                                // JavaScript must be on for the generated map page and for
                                // evaluateJavascript calls from the buttons to take effect.
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                setSupportZoom(true)
                                builtInZoomControls = true
                                // Pinch zoom stays available while the on-screen zoom buttons are
                                // hidden.
                                displayZoomControls = false
                                // Together with useWideViewPort, the page's viewport meta tag is
                                // honoured and the page is scaled to fit the container.
                                loadWithOverviewMode = true
                                useWideViewPort = true
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    // This fires after every finished load, including reloads, so
                                    // the flag becomes true again after the reload button clears
                                    // it.
                                    writeMapPageLoaded(isMapPageLoadedState, true)
                                }
                            }
                            // The inline HTML is given this https base URL as its origin, so
                            // relative URLs in the page resolve against it. A null activeRsrp is
                            // passed as -120.
                            loadDataWithBaseURL(
                                "https://coverage-map.example/",
                                generateLeafletCoverageMapHtml(
                                    loc.latitude,
                                    loc.longitude,
                                    activeRsrp ?: -120,
                                    localMapReadings
                                ),
                                "text/html",
                                "utf-8",
                                null
                            )
                            // The reference is kept so the reload, recenter and fit buttons can
                            // reach this WebView outside the factory.
                            writeWebView(webViewRefState, this)
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("interactive_coverage_map"),
                onRelease = { view ->
                    view.destroy()
                },
                update = { view ->
                    writeWebView(webViewRefState, view)
                }
            )

            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                FilledTonalIconButton(
                    onClick = {
                        readWebView(webViewRefState)?.evaluateJavascript(
                            "recenterMap(${loc.latitude}, ${loc.longitude});",
                            null
                        )
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("map_recenter_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = labSurface.copy(alpha = 0.95f),
                        contentColor = emeraldPrimary
                    )
                ) {
                    Icon(
                        imageVector = Icons.Filled.EditLocationAlt,
                        contentDescription = "Snap map camera to current location",
                        modifier = Modifier.size(18.dp)
                    )
                }

                FilledTonalIconButton(
                    onClick = {
                        readWebView(webViewRefState)?.evaluateJavascript("fitTrail();", null)
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("map_fit_trail_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = labSurface.copy(alpha = 0.95f),
                        contentColor = cardIndigoAccent
                    )
                ) {
                    Icon(
                        imageVector = Icons.Filled.TravelExplore,
                        contentDescription = "Frame contour map zoom boundaries",
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // The legend is drawn after the WebView in the Box, so it sits above the map at
            // bottom-start, clear of the buttons at bottom-end.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xDD0B192C),
                border = BorderStroke(1.dp, Color(0xFF1E324C))
            ) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .background(emeraldPrimary, CircleShape)
                        )
                        Text(
                            text = "Terrain contour layer active",
                            color = labTextPrimary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

package com.example.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.TelemetryReadingEntity
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.RadioTech
import com.example.ui.theme.labBorder
import com.example.ui.theme.labSurface
import org.json.JSONObject

// Live Map screen dashboard, pushing the live position and survey points into the WebView map.
@Composable
fun LiveMapScreen(
    snapshot: LiveTelemetrySnapshot?,
    localMapReadings: List<TelemetryReadingEntity>,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onOpenWebMap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val isMapPageLoaded = remember { mutableStateOf(false) }

    val point = snapshot?.location
    val measurement = snapshot?.servingCell
    // RSRP is dropped when the serving cell reports NO_SERVICE, so the map receives null instead
    // of a stale or meaningless level.
    val activeRsrp = if (measurement != null && measurement.radioTech != RadioTech.NO_SERVICE) measurement.rsrp else null

    // Effect 1: Whenever snapshot coordinates stream updates, execute JS hook to move live position marker
    LaunchedEffect(point?.latitude, point?.longitude, activeRsrp, isMapPageLoaded.value) {
        // Nothing is pushed until the page reports loaded, and the effect is keyed on that flag,
        // so the latest position is sent once loading finishes.
        if (isMapPageLoaded.value && point != null) {
            // JSONObject.quote returns a quoted, escaped string literal, so quotes or backslashes
            // in the operator name cannot break the generated script.
            val safeOperator = JSONObject.quote(measurement?.operatorName ?: "Cellular")
            val safeTech = JSONObject.quote(measurement?.radioTech?.displayName ?: "")
            val lat = point.latitude
            val lon = point.longitude
            // Missing accuracy is sent as 0.
            val acc = point.accuracyMeters ?: 0f
            // Absent values are written as the JS literal null rather than being left out, which
            // keeps the argument positions fixed.
            val rsrp = activeRsrp?.toString() ?: "null"
            val pci = measurement?.pci?.toString() ?: "null"

            // The guard turns the call into a no-op if the page does not define the function.
            val js = "if(window.updateLivePosition) { window.updateLivePosition($lat, $lon, $acc, $rsrp, $safeOperator, $safeTech, $pci); }"
            webViewRef.value?.evaluateJavascript(js, null)
        }
    }

    // Effect 2: Whenever the local reading count changes, visualize color markers on map
    LaunchedEffect(localMapReadings.size, isMapPageLoaded.value) {
        // An empty list sends nothing, leaving any points already on the map in place.
        if (isMapPageLoaded.value && localMapReadings.isNotEmpty()) {
            val jsonPoints = formatReadingsToJson(localMapReadings)
            val js = "if(window.setSurveyPoints) { window.setSurveyPoints($jsonPoints); }"
            webViewRef.value?.evaluateJavascript(js, null)
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 900.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Missing permission banner display condition
            if (!permissionsGranted) {
                MapPermissionBanner(onRequestPermissions = onRequestPermissions)
            }

            // Card hosting the map content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = labSurface),
                border = BorderStroke(1.dp, labBorder)
            ) {
                liveMapCardContent(
                    onOpenWebMap = onOpenWebMap,
                    isMapPageLoaded = isMapPageLoaded,
                    webViewRef = webViewRef,
                    point = point,
                    measurement = measurement,
                    activeRsrp = activeRsrp,
                    localMapReadings = localMapReadings
                )
            }
        }
    }
}

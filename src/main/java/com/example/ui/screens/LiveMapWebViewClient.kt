/*
 * Reacts to the map page finishing its load by marking it loaded in shared Compose state, then
 * pushing the current position and stored survey points into JavaScript functions the page may
 * define.
 */
package com.example.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.example.data.local.TelemetryReadingEntity
import com.example.domain.model.CellMeasurement
import com.example.domain.model.LocationPoint
import org.json.JSONObject

internal class LiveMapWebViewClient(
    private val loc: LocationPoint?,
    private val serving: CellMeasurement?,
    private val activeRsrp: Int?,
    private val localMapReadings: List<TelemetryReadingEntity>,
    private val isMapPageLoadedState: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Set first, so the flag turns true even when there is no position or readings to inject.
        isMapPageLoadedState.value = true
        
        // Inject live position
        if (loc != null) {
            // quote escapes and wraps each value as a JavaScript string literal.
            val safeOp = JSONObject.quote(serving?.operatorName ?: "Cellular")
            val safeTech = JSONObject.quote(serving?.radioTech?.displayName ?: "")
            // The window check skips the call if the page lacks the function; missing RSRP or PCI
            // become null and missing accuracy 0.
            view?.evaluateJavascript(
                "if(window.updateLivePosition){window.updateLivePosition(${loc.latitude}, ${loc.longitude}, ${loc.accuracyMeters ?: 0f}, ${activeRsrp ?: "null"}, $safeOp, $safeTech, ${serving?.pci ?: "null"});}",
                null
            )
        }
        
        // Inject existing survey points
        if (localMapReadings.isNotEmpty()) {
            val pts = formatReadingsToJson(localMapReadings)
            view?.evaluateJavascript("if(window.setSurveyPoints){window.setSurveyPoints($pts);}", null)
        }
    }
}

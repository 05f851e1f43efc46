/*
 * Checks what the Map tab sends to its WebView: first the map page, then the survey points once
 * the page reports loaded, then live fixes and the script behind each button. Robolectric runs no
 * page, so the test reads the shadow's last loaded data and last evaluated script and fires
 * onPageFinished itself.
 */
package com.example.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.FreshAppRule
import com.example.MainActivity
import com.example.app
import com.example.await
import com.example.dao
import com.example.data.local.SettingsDataStore
import com.example.feedCells
import com.example.feedLocation
import com.example.lteCell
import com.example.reading
import com.example.ui.viewmodel.GeoSigViewModel
import com.example.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 7: the Map tab's WebView gets the map page, then the survey points and the live fix.
@RunWith(RobolectricTestRunner::class)
class LiveMapTest {
    @get:Rule(order = 0) val fresh = FreshAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search of the view tree for the first WebView, since it is nested somewhere
     * under the decor view.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    @Test fun pagePointsLiveFixAndButtonsReachTheWebView() {
        offMain {
            // No new readings: each would send the points again and hide the live fix's script.
            SettingsDataStore(app).setContinuousRecordingEnabled(false)
            dao.insertReading(reading(rsrp = -95, lat = 16.5, lon = 80.6))
            // This reading carries a T-Mobile operator, which the points script leaves out below.
            dao.insertReading(reading(rsrp = -97, operator = "T-Mobile", lat = 16.7, lon = 80.7))
        }
        feedCells(lteCell(rsrp = -90))
        feedLocation(16.51, 80.62)
        // Uses the activity's own view model instance, so its live snapshot is the one the screen
        // shows.
        val viewModel = ViewModelProvider(rule.activity)[GeoSigViewModel::class.java]
        rule.onNodeWithTag("nav_map").performClick()
        // Waits until the fed fix reaches the snapshot before the map is inspected.
        rule.await { viewModel.liveSnapshot.value?.location != null }

        rule.onNodeWithTag("interactive_coverage_map").assertExists()
        val webView = rule.activity.window.decorView.findWebView()!!
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("window.fitSurveyBounds = function"))
        shadowOf(webView).webViewClient.onPageFinished(webView, page.baseUrl)
        // The client sends the points at once; the screen sends them again once it sees the page
        // loaded. Only after that is a new fix the one script left to come.
        rule.await { shadowOf(webView).lastEvaluatedJavascript.orEmpty().startsWith("if(window.setSurveyPoints) { ") }
        // Only the reading at 16.5 is sent; the T-Mobile one is filtered out, as the map JSON test
        // also shows.
        val points = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(points.contains("\"lat\":16.5,\"lon\":80.6,\"rsrp\":-95"))
        assertFalse(points.contains("16.7"))

        feedLocation(16.53, 80.64)
        // The new fix's script carries its coordinates and the live cell's -90 dBm.
        rule.await { shadowOf(webView).lastEvaluatedJavascript.contains("window.updateLivePosition(16.53, 80.64, 4.0, -90,") }

        rule.onNodeWithTag("map_fit_trail_button").performClick()
        assertEquals("if(window.fitSurveyBounds){window.fitSurveyBounds();}", shadowOf(webView).lastEvaluatedJavascript)
        rule.onNodeWithTag("map_recenter_button").performClick()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.recenterMap(16.53, 80.64)"))
        // Reload goes through the WebView itself and is counted once by the shadow.
        rule.onNodeWithTag("reload_map_button").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}

/*
 * Works the Logs & Exports tab end to end: export refusal and success, endpoint validation, key
 * regeneration, sync against a mock server, and the recording switch that starts and stops the
 * logging service. State is checked both on screen and in the repository and Room, each read off
 * the main thread.
 */
package com.example.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import com.example.FreshAppRule
import com.example.MainActivity
import com.example.app
import com.example.await
import com.example.awaitSnackbar
import com.example.awaitText
import com.example.dao
import com.example.data.service.TelemetryLoggingService
import com.example.reading
import com.example.syncServer
import com.example.offMain
import com.example.scrollToAndClick
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// Jobs 8 and 10: the Logs & Exports tab's counts, endpoint, key, exports, recording and sync.
@RunWith(RobolectricTestRunner::class)
class LogsExportsTest {
    // Without permissions the UI loop stays off, so the rows in Room are the test's alone.
    @get:Rule(order = 0) val fresh = FreshAppRule(grant = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun prefs() = offMain { app.repository.getPreferencesSnapshot() }

    /**
     * Assumes a single text field on the tab; onNode fails if more than one node matches.
     */
    private fun saveEndpoint(text: String) {
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(text)
        rule.onNodeWithText("Save endpoint").scrollToAndClick()
    }

    @Test fun endpointKeyAndExports() {
        rule.onNodeWithTag("nav_logs").performClick()
        rule.onNodeWithText("Export readings CSV").scrollToAndClick()
        rule.awaitSnackbar("No recorded readings yet")

        // A non-HTTP scheme is refused, and the stored endpoint stays the default.
        saveEndpoint("ftp://x")
        rule.awaitSnackbar("Endpoint URL must start with http:// or https://")
        assertEquals("https://sync.example/api/v1/sync", prefs().syncEndpointUrl)
        // A bare host gets the sync path appended.
        saveEndpoint("http://127.0.0.1:8787")
        rule.awaitSnackbar("Saved sync endpoint: http://127.0.0.1:8787/api/v1/sync")
        assertEquals("http://127.0.0.1:8787/api/v1/sync", prefs().syncEndpointUrl)
        rule.awaitText("http://127.0.0.1:8787/api/v1/sync")

        val oldKey = prefs().clientId
        rule.onNodeWithText("Regenerate key").scrollToAndClick()
        // Regeneration is asynchronous, so the new key is awaited before the snackbar text is
        // built from it.
        rule.await { prefs().clientId != oldKey }
        rule.awaitSnackbar("Generated new tracking key: ${prefs().clientId}")
        assertTrue(prefs().clientId.matches(Regex("[0-9]{10}")))
        rule.awaitText(prefs().clientId)

        // Two readings with timestamps 1 and 2; the pending count on screen becomes 2.
        offMain { repeat(2) { dao.insertReading(reading(timestamp = it.toLong() + 1)) } }
        rule.awaitText("2", timeoutMs = 5_000)
        rule.onNodeWithText("Export readings CSV").scrollToAndClick()
        rule.awaitSnackbar("Prepared Readings CSV for sharing")
        val csv = File(app.cacheDir, "exports").listFiles()!!.single { it.name.startsWith("geosig_readings_") }
        // One header line plus one line per reading.
        assertEquals(3, csv.readLines().size)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun recordingToggleAndSyncNow() {
        // The mock reply reports two rows inserted, matching the two readings stored below.
        val server = syncServer(MockResponse().setBody("""{"status":"ok","inserted":2}"""))
        offMain {
            app.repository.setSyncEndpointUrl(server.url("/api/v1/sync").toString())
            repeat(2) { dao.insertReading(reading(timestamp = it.toLong() + 1)) }
        }
        rule.onNodeWithTag("nav_logs").performClick()
        rule.awaitText("Recording paused")

        rule.onNodeWithText("Sync now").scrollToAndClick()
        rule.awaitSnackbar("Synced 2 readings to central PostgreSQL server")
        assertEquals(0, offMain { dao.getPendingSyncCount() })
        // With the server gone, the next sync fails and the reading added afterwards stays
        // pending.
        server.shutdown()
        offMain { dao.insertReading(reading()) }
        rule.onNodeWithText("Sync now").scrollToAndClick()
        rule.awaitText("Sync error:", substring = true)
        assertEquals(1, offMain { dao.getPendingSyncCount() })

        // Location permission is granted so that the switch can start the service.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        rule.onNode(isToggleable()).scrollToAndClick()
        rule.await { shadowOf(app).peekNextStartedService() != null }
        assertEquals(TelemetryLoggingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric only records the start request and runs no service, so the active flag is
        // set by hand for the screen to show it.
        app.repository.setRecordingServiceActive(true)
        rule.awaitText("Recording in background")
        rule.onNode(isToggleable()).scrollToAndClick()
        var stopped: Intent? = null
        // nextStoppedService consumes the intent, so the first non-null result is kept across
        // polls instead of being lost on the next one.
        rule.await { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null }
        assertEquals(TelemetryLoggingService::class.java.name, stopped!!.component!!.className)
        // Turning the switch off also persists the setting.
        assertEquals(false, prefs().continuousRecordingEnabled)
    }
}

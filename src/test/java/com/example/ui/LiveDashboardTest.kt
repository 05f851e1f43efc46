/*
 * Feeds a cell and a location fix into the running app and checks the Live tab's readout and each
 * control: SIM choice, clipboard copies, the web-map intent and the daily throughput limit.
 */
package com.example.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.FreshAppRule
import com.example.MainActivity
import com.example.app
import com.example.awaitSnackbar
import com.example.awaitText
import com.example.data.local.SettingsDataStore
import com.example.feedCells
import com.example.feedLocation
import com.example.lteCell
import com.example.offMain
import com.example.scrollToAndClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 4: the Live tab shows the app's own snapshot and runs its controls.
@RunWith(RobolectricTestRunner::class)
class LiveDashboardTest {
    @get:Rule(order = 0) val fresh = FreshAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the first clip item; a missing clip becomes the string null through toString, so the
     * assertions fail instead of throwing.
     */
    private fun clipboardText() =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()

    @Test fun showsTheSnapshotAndRunsItsControls() {
        feedCells(lteCell(rsrp = -95, operator = "Airtel"))
        feedLocation(16.5, 80.25)
        rule.awaitText("RSRP -95 dBm")
        rule.onNodeWithText("Airtel · 404-45").assertExists()
        rule.awaitText("16.500000, 80.250000")

        rule.onNodeWithText("SIM 2").performClick()
        rule.awaitText("SIM 2 ✓")

        rule.onNodeWithText("Copy coordinates").scrollToAndClick()
        rule.awaitSnackbar("Coordinates copied to clipboard")
        // The copy uses the short coordinate form, not the six-decimal form shown on screen.
        assertEquals("16.5, 80.25", clipboardText())

        // The key is read from the repository off the main thread, then awaited on screen.
        val key = offMain { app.repository.getPreferencesSnapshot().clientId }
        rule.awaitText(key)
        rule.onNodeWithText("Copy tracking key").scrollToAndClick()
        rule.awaitSnackbar("10-digit tracking key copied to clipboard")
        assertEquals(key, clipboardText())

        rule.onNodeWithText("Open web map").scrollToAndClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        // The map URL is the root of the default sync endpoint, with the API path dropped.
        assertEquals(Intent.ACTION_VIEW to "https://sync.example/", view.action to view.dataString)

        // Recording 500 MB of use in advance fills the daily limit, so the next test run is
        // refused.
        offMain { SettingsDataStore(app).recordThroughputUsage(500.0, skipped = false) }
        rule.onNodeWithText("Run throughput test").scrollToAndClick()
        rule.awaitSnackbar("Daily throughput limit (500 MB) reached; test skipped")
    }
}

/*
 * Runs a Shadow Lab capture against fed cells: export is refused while there are no samples,
 * samples accumulate after Start, and Pause freezes the count. The sigma shown and the exported
 * CSV are then checked against the captured samples, read from the view model's state.
 */
package com.example.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.FreshAppRule
import com.example.MainActivity
import com.example.app
import com.example.await
import com.example.awaitSnackbar
import com.example.feedCells
import com.example.lteCell
import com.example.scrollToAndClick
import com.example.ui.viewmodel.GeoSigViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// Job 5: Shadow Lab captures RSRP samples, shows their statistics and exports them.
@RunWith(RobolectricTestRunner::class)
class ShadowLabTest {
    @get:Rule(order = 0) val fresh = FreshAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun capturesPausesAndExports() {
        val state = ViewModelProvider(rule.activity)[GeoSigViewModel::class.java].shadowLabState
        rule.onNodeWithTag("nav_shadow_lab").performClick()
        rule.onNodeWithText("Export CSV").performClick()
        rule.awaitSnackbar("Collect ShadowLab RSRP samples first before exporting")

        // The RSRP changes mid-capture, so the samples hold two values and a nonzero spread.
        feedCells(lteCell(rsrp = -90))
        rule.onNodeWithText("Start").performClick()
        rule.await { state.value.samples.isNotEmpty() }
        feedCells(lteCell(rsrp = -100))
        rule.await { state.value.samples.size >= 3 }
        rule.onNodeWithText("Pause").performClick()
        val count = state.value.samples.size
        rule.onNodeWithText("$count / 500").assertExists()
        // Waits real time so that a capture loop still running would add samples, then checks that
        // the count has not moved.
        Thread.sleep(600)
        rule.await { !state.value.isCapturing }
        assertEquals(count, state.value.samples.size)

        val values = state.value.samples.map { it.rsrpDbm }
        assertEquals(setOf(-90, -100), values.toSet())
        // Sample standard deviation with n - 1, formatted with the US locale to match the screen's
        // two decimals.
        val sigma = kotlin.math.sqrt(values.sumOf { (it - values.average()).let { d -> d * d } } / (values.size - 1))
        rule.onNodeWithText("%.2f dB".format(java.util.Locale.US, sigma)).performScrollTo().assertExists()

        rule.onNodeWithText("Export CSV").scrollToAndClick()
        rule.awaitSnackbar("Prepared ShadowLab RSRP CSV for sharing")
        val csv = File(app.cacheDir, "exports").listFiles()!!.single { it.name.startsWith("geosig_shadowlab_") }
        val lines = csv.readLines()
        // The header is the second line, so the file holds one line before it and then one per
        // sample.
        assertTrue(lines[1].startsWith("sample_index,"))
        assertEquals(count + 2, lines.size)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }
}

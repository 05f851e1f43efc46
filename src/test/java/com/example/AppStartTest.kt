/*
 * Launches MainActivity under Robolectric with the stores emptied and no permissions granted, then
 * drives it by test tags and on-screen texts. The first test walks every tab and returns to Live.
 * The second checks that an 800 by 600 dp window puts navigation in a side rail. The third follows
 * the permission request through to a started TelemetryLoggingService and a first live snapshot.
 * The last builds a view model directly after recording was saved as off and expects no service to
 * start.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.SettingsDataStore
import com.example.data.service.TelemetryLoggingService
import com.example.ui.viewmodel.GeoSigViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Jobs 1 and 2: the app starts through the manifest, every tab opens its screen, and granting the
// permissions starts sampling.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 runs the reset before the activity rule at order 1 launches the app, and grant =
     * false keeps the permission banner up for the grant test.
     */
    @get:Rule(order = 0) val fresh = FreshAppRule(grant = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun headerAndEachTabOpensItsScreen() {
        rule.onNodeWithText("GEOSIG").assertIsDisplayed()
        rule.onNodeWithText("Waiting for the first telemetry sample…").assertIsDisplayed()
        // Each tag maps to a text that only its screen shows; Live comes last, so the loop also
        // checks the return to the start screen.
        val screens = mapOf(
            "nav_shadow_lab" to "Capture",
            "nav_itu_channel" to "Distance estimate",
            "nav_map" to "Live coverage map",
            "nav_logs" to "Stored readings",
            "nav_live" to "Waiting for the first telemetry sample…",
        )
        for ((tag, text) in screens) {
            rule.onNodeWithTag(tag).assertIsDisplayed().performClick()
            rule.onNodeWithText(text).assertIsDisplayed()
        }
        // The labels sit inside clickable nav items whose semantics can merge them, so the
        // unmerged tree is searched to find each text node itself.
        for (label in listOf("Live", "Shadow Lab", "ITU Channel", "Map", "Logs & Exports")) {
            rule.onNodeWithText(label, useUnmergedTree = true).assertIsDisplayed()
        }
    }

    @Config(qualifiers = "w800dp-h600dp")
    @Test fun wideWindowUsesTheNavigationRail() {
        rule.onNodeWithTag("nav_map").assertIsDisplayed().performClick()
        rule.onNodeWithText("Live coverage map").assertIsDisplayed()
        // In an 800 dp wide window a bottom bar would spread the five items across the width, so a
        // left edge under 100 px puts the last item at the side.
        assertTrue(rule.onNodeWithTag("nav_logs").fetchSemanticsNode().boundsInRoot.left < 100f)
    }

    @Test fun grantingPermissionsHidesTheBannerAndStartsSampling() {
        rule.onNodeWithTag("nav_map").performClick()
        rule.onNodeWithText("Location Permission Required").assertIsDisplayed()
        rule.onNodeWithText("GRANT ACCESS").performClick()

        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_PHONE_STATE,
        )))
        // Granting in the shadow first makes later permission checks agree with the delivered
        // result; the zeros in the IntArray equal PERMISSION_GRANTED.
        grantAppPermissions()
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size)
        )

        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Location Permission Required")).fetchSemanticsNodes().isEmpty() }
        // Asking with the activity returns the instance held in its ViewModelStore, the same one
        // the screen reads.
        val viewModel = ViewModelProvider(rule.activity)[GeoSigViewModel::class.java]
        assertTrue(viewModel.permissionsGranted.value)
        // peek leaves the intent queued, so the next line can still read and consume it.
        rule.await { shadowOf(app).peekNextStartedService() != null }
        assertEquals(
            TelemetryLoggingService::class.java.name,
            shadowOf(app).nextStartedService.component?.className
        )
        rule.waitUntil(10_000) { idleMainLooper(); viewModel.liveSnapshot.value != null }
    }

    @Test fun aSavedRecordingOffKeepsTheServiceOffWhenTheViewModelStarts() {
        grantAppPermissions()
        offMain { SettingsDataStore(app).setContinuousRecordingEnabled(false) }
        GeoSigViewModel(app)
        // Twenty rounds of 50 ms of looper time plus a 5 ms sleep give the view model's start-up
        // work the chance to start a service before the queue is checked.
        repeat(20) { idleMainLooper(); Thread.sleep(5) }
        assertNull(shadowOf(app).nextStartedService)
    }
}

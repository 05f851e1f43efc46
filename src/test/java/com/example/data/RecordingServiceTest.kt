/*
 * Starts TelemetryLoggingService through Robolectric's service controller with one LTE cell and a
 * GPS fix fed in. It then checks four things: the repository reports the service active, the
 * service runs with a foreground notification, it stores readings on its own, and destroying it
 * clears the active flag.
 */
package com.example.data

import com.example.app
import com.example.dao
import com.example.data.service.TelemetryLoggingService
import com.example.feedCells
import com.example.feedLocation
import com.example.grantAppPermissions
import com.example.idleMainLooper
import com.example.lteCell
import com.example.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 9: the foreground recording service samples and records while it runs.
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    @Test fun serviceRecordsWhileRunningAndReportsItsState() {
        resetAppState()
        grantAppPermissions()
        feedCells(lteCell(rsrp = -88))
        feedLocation(16.5, 80.6)

        val controller = Robolectric.buildService(TelemetryLoggingService::class.java).create().startCommand(0, 1)
        assertTrue(app.repository.isRecordingServiceActive.value)
        assertTrue(shadowOf(controller.get()).isLastForegroundNotificationAttached)
        // Polls for up to 15 s for two stored readings, running the main looper so that posted
        // callbacks and delayed steps move on.
        val deadline = System.currentTimeMillis() + 15_000
        while (runBlocking { dao.getAllReadings() }.size < 2 && System.currentTimeMillis() < deadline) {
            idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals(-88, runBlocking { dao.getAllReadings() }.first().rsrp)
        // At least two rows show that the service samples repeatedly, not just once on start.
        assertTrue(runBlocking { dao.getAllReadings() }.size >= 2)

        controller.destroy()
        assertFalse(app.repository.isRecordingServiceActive.value)
    }
}

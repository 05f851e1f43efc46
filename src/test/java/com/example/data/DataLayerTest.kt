/*
 * Exercises the Room DAO, SettingsDataStore and CellTelemetryReader directly against the app's
 * real singletons, and each test starts from emptied stores. The DAO test fixes which rows count
 * as valid and how the cut-offs compare. The settings test fixes client id repair, the endpoint
 * fallback and the daily usage rollover. The reader tests check a throttled download rate and how
 * raw cells become a snapshot.
 */
package com.example.data

import android.os.SystemClock
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.app
import com.example.dao
import com.example.data.local.DecisionLogEntity
import com.example.data.local.SettingsDataStore
import com.example.data.local.dataStore
import com.example.data.telemetry.CellTelemetryReader
import com.example.domain.model.RadioTech
import com.example.feedCells
import com.example.grantAppPermissions
import com.example.lteCell
import com.example.reading
import com.example.resetAppState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import java.util.concurrent.TimeUnit

// The generated Room DAO, the DataStore settings and the cell reader, as the app builds them.
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Before fun fresh() { resetAppState() }

    /**
     * Three rows are valid and unsynced (timestamps 1, 3 with no latitude, and 2); the rows with a
     * null RSRP, with the leading-space operator and with the virtual operator are the invalid
     * ones.
     */
    @Test fun daoFiltersCountsMarksAndPrunes() = runBlocking {
        val first = dao.insertReading(reading(timestamp = 1))
        dao.insertReading(reading(timestamp = 3, lat = null))
        dao.insertReading(reading(timestamp = 2))
        dao.insertReading(reading(rsrp = null))
        dao.insertReading(reading(operator = " T-Mobile US"))
        dao.insertReading(reading(operator = "Android Virtual Operator"))

        // Batches come back oldest first and keep rows that have no location; a limit of 2 cuts
        // the list to 1 and 2.
        assertEquals(listOf(1L, 2L, 3L), dao.getUnsyncedBatch(50).map { it.timestamp })
        assertEquals(listOf(1L, 2L), dao.getUnsyncedBatch(2).map { it.timestamp })
        assertEquals(3, dao.getPendingSyncCount())
        assertEquals(3, dao.observeTotalReadingsCount().first())
        // The map query leaves out the row at timestamp 3 because its latitude is null.
        assertEquals(listOf(1L, 2L), dao.observeAllReadingsForMap().first().map { it.timestamp })

        dao.markReadingsSynced(listOf(first), syncedAt = 99)
        assertEquals(2, dao.observePendingSyncCount().first())
        assertEquals(99L, dao.getAllReadings().single { it.id == first }.syncedAt)

        // The three invalid rows go. The prune cut-off is strict, so the row synced at 99 survives
        // a cut-off of 99 and goes at 100, which leaves timestamps 2 and 3.
        assertEquals(3, dao.deleteInvalidReadings())
        assertEquals(0, dao.pruneOldSyncedReadings(99))
        assertEquals(1, dao.pruneOldSyncedReadings(100))
        assertEquals(listOf(2L, 3L), dao.getAllReadings().map { it.timestamp })

        val log = DecisionLogEntity(timestamp = 50, simSlot = 1, decision = "ACCEPTED", networkType = "LTE", pci = 1,
            rsrp = -90, latitude = null, longitude = null, gpsAccuracyMeters = null, gnssUsedSats = 0, gnssTotalSats = 0, details = "")
        dao.insertDecisionLog(log)
        dao.insertDecisionLog(log.copy(timestamp = 49))
        // Decision logs are pruned the same strict way: 49 is before 50 and goes, while 50 stays.
        assertEquals(1, dao.pruneOldDecisionLogs(50))
        assertEquals(listOf(50L), dao.getAllDecisionLogs().map { it.timestamp })
    }

    @Test fun settingsKeepValidKeysAndRollUsageOver() = runBlocking {
        val settings = SettingsDataStore(app)
        // A ten-digit id is kept even with a leading zero. An id with letters is replaced by a
        // ten-digit one starting 1 to 9, and that replacement is stored, so the next read returns
        // it unchanged.
        app.dataStore.edit { it[stringPreferencesKey("client_id")] = "0123456789" }
        assertEquals("0123456789", settings.getSnapshot().clientId)
        app.dataStore.edit { it[stringPreferencesKey("client_id")] = "12345abcde" }
        val replaced = settings.getSnapshot().clientId
        assertTrue(replaced.matches(Regex("[1-9][0-9]{9}")))
        assertEquals(replaced, settings.getSnapshot().clientId)
        assertNotEquals(replaced, settings.regenerateClientId())

        // Both a blank value and the old host fall back to the default endpoint.
        for (stored in listOf(" ", "https://old-sync.example/api/v1/sync")) {
            settings.setSyncEndpointUrl(stored)
            assertEquals("https://sync.example/api/v1/sync", settings.getSnapshot().syncEndpointUrl)
        }

        // A stored usage date from a past day makes the day start over. The old 400 MB, 3 runs and
        // 2 skips are dropped, and a skipped test adds no megabytes, so the day ends at 5 MB, 1
        // run and 1 skip.
        app.dataStore.edit {
            it[stringPreferencesKey("usage_date")] = "2000-01-01"
            it[doublePreferencesKey("data_used_today_mb")] = 400.0
            it[intPreferencesKey("tests_run_today")] = 3
            it[intPreferencesKey("tests_skipped_today")] = 2
        }
        assertEquals(0.0, settings.getSnapshot().dataUsedTodayMb, 0.0)
        settings.recordThroughputUsage(5.0, skipped = false)
        settings.recordThroughputUsage(9.0, skipped = true)
        val today = settings.getSnapshot()
        assertEquals(5.0, today.dataUsedTodayMb, 0.0)
        assertEquals(1, today.testsRunToday)
        assertEquals(1, today.testsSkippedToday)

        // Setting the date back again and recording only a skip leaves 0 MB and 0 runs, so the
        // rollover also happens inside the write.
        app.dataStore.edit { it[stringPreferencesKey("usage_date")] = "2000-01-01" }
        settings.recordThroughputUsage(9.0, skipped = true)
        val nextDay = settings.getSnapshot()
        assertEquals(0.0, nextDay.dataUsedTodayMb, 0.0)
        assertEquals(0, nextDay.testsRunToday)
    }

    @Test fun throughputTestReportsTheMeasuredRateAndNoUploadItDidNotMeasure() = runBlocking {
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Non-GET requests get an empty reply; GETs send 8 MiB (8,388,608 bytes) in 2 MiB
                // chunks with 20 ms between them.
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.method != "GET") MockResponse()
                    else MockResponse().setBody(Buffer().write(ByteArray(8 shl 20))).throttleBody(2L shl 20, 20, TimeUnit.MILLISECONDS)
            }
            start()
        }
        val result = CellTelemetryReader(app).runThroughputTest("local", server.url("/8mb").toString())
        // About 67.1 Mbit over at least roughly 80 ms of throttling caps the rate near 839 Mbps,
        // so a bound of 120 leaves slack for a slow host; uploadMbps stays null.
        assertTrue(result.downloadMbps!! > 120.0)
        assertNull(result.uploadMbps)
        server.shutdown()
    }

    @Test fun readerSplitsCellIdsRejectsStaleCellsAndPrefersNr() = runBlocking {
        grantAppPermissions()
        // NCI 100 × 16,384 + 5 is expected to split at the low 14 bits into 100 and 5, and
        // NR-ARFCN 636,666 is expected to map to n78.
        val nr = CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(100L * 16_384 + 5).setPci(7).setTac(9)
                .setNrarfcn(636_666).setMcc("404").setMnc("45").setShortOperatorName("Jio 5G").build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-105).setSsRsrq(-11).setSsSinr(8).build())
            .build()
        // The LTE CI 1000 × 256 + 3 splits at the low 8 bits into 1000 and 3; the third cell is 45
        // s old and is expected to be dropped as stale.
        feedCells(lteCell(rsrp = -80, ci = 1000 * 256 + 3), nr, lteCell(rsrp = -70, ci = 77, ageMs = 45_000))

        val outcome = CellTelemetryReader(app).captureSnapshot(1, null, null, 0, 0, 0.0, 500, null)
        val serving = outcome.snapshot.servingCell!!
        // The registered NR cell wins over the stronger registered LTE cell, which becomes the
        // only neighbour, and the operator name "Jio 5G" comes out as "Jio".
        assertEquals(RadioTech.NR_NSA, serving.radioTech)
        assertEquals("Jio", serving.operatorName)
        assertEquals(100L to 5, serving.enbId to serving.localCellId)
        assertEquals("n78", serving.band)
        val lte = outcome.snapshot.neighborCells.single()
        assertEquals(1000L to 3, lte.enbId to lte.localCellId)
        assertEquals("B3", lte.band)
        assertEquals(1, outcome.snapshot.debugStats.oldCellRejected)
        // No location was fed, so the sample is accepted without GPS.
        assertEquals("ACCEPTED_NO_GPS", outcome.decisionReason)
    }
}

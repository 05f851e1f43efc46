/*
 * Drives the repository that GeoSigApplication builds, feeding cells and location through shadows
 * and pointing sync at a MockWebServer from syncServer. The tests pin down what a sample stores
 * and logs, which inputs leave only a log, and that 50 pending rows trigger an upload inside
 * sampling. They also cover what pruning removes, the daily throughput budget, the sync payload
 * and its failure, and the map download from the server.
 */
package com.example.data

import com.example.app
import com.example.appRequests
import com.example.dao
import com.example.data.local.DecisionLogEntity
import com.example.data.local.SettingsDataStore
import com.example.feedCells
import com.example.feedLocation
import com.example.grantAppPermissions
import com.example.lteCell
import com.example.reading
import com.example.resetAppState
import com.example.syncServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Jobs 3, 10 and 11 through the repository that GeoSigApplication builds, with telephony and
// location from Robolectric's shadows and okhttp's MockWebServer as the sync server.
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * A getter, since Robolectric builds a new Application for each test and this must read that
     * test's one.
     */
    private val repository get() = app.repository
    /**
     * 86,400,000 ms in a day.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before fun fresh() {
        resetAppState()
        grantAppPermissions()
    }

    /**
     * The first sample has no fix and logs ACCEPTED_NO_GPS. The second, taken after the fix, logs
     * ACCEPTED and stores a row with its coordinates, with EARFCN 1300 giving band B3.
     */
    @Test fun samplingStoresTheReadingAndItsDecisionLog() = runBlocking {
        feedCells(lteCell(rsrp = -95, operator = "Airtel", earfcn = 1300))
        repository.sampleAndOptionallyRecord(recordToDb = true)
        feedLocation(16.51, 80.62)
        val snapshot = repository.sampleAndOptionallyRecord(recordToDb = true)

        assertEquals(-95, repository.liveSnapshot.value?.servingCell?.rsrp)
        assertEquals(16.51, snapshot.location!!.latitude, 0.0)
        val stored = dao.getAllReadings().single { it.latitude != null }
        assertEquals(listOf(16.51, 80.62), listOf(stored.latitude, stored.longitude))
        assertEquals(listOf<Any?>(-95, "B3", "Airtel", "LTE"), listOf(stored.rsrp, stored.band, stored.operatorName, stored.networkType))
        assertEquals(listOf("ACCEPTED_NO_GPS", "ACCEPTED"), dao.getAllDecisionLogs().map { it.decision })
    }

    /**
     * An excluded operator still logs its decision but stores no row, an empty cell list logs
     * NO_SERVICE, and a sample with recordToDb false adds neither.
     */
    @Test fun excludedOperatorsAndNoServiceLeaveOnlyADecisionLog() = runBlocking {
        feedCells(lteCell(rsrp = -90, operator = "T-Mobile"))
        repository.sampleAndOptionallyRecord(recordToDb = true)
        feedCells()
        repository.sampleAndOptionallyRecord(recordToDb = true)
        repository.sampleAndOptionallyRecord(recordToDb = false)

        assertTrue(dao.getAllReadings().isEmpty())
        assertEquals(listOf("ACCEPTED_NO_GPS", "NO_SERVICE"), dao.getAllDecisionLogs().map { it.decision })
    }

    /**
     * The 49 stored rows plus the sampled one make 50 pending, which is expected to send exactly
     * one POST carrying all 50 and to leave none pending.
     */
    @Test fun fiftyPendingReadingsTriggerOneUpload() = runBlocking {
        val server = syncServer(MockResponse().setBody("""{"status":"ok","inserted":50}"""))
        repository.setSyncEndpointUrl(server.url("/api/v1/sync").toString())
        repeat(49) { dao.insertReading(reading(timestamp = it.toLong() + 1)) }
        feedCells(lteCell(rsrp = -95))
        repository.sampleAndOptionallyRecord(recordToDb = true)

        assertEquals(50, JSONObject(server.appRequests().single().body.readUtf8()).getJSONArray("readings").length())
        assertEquals(0, dao.getPendingSyncCount())
        server.shutdown()
    }

    /**
     * Eight days back: the old synced row and the old log are expected to go. The old unsynced row
     * stays beside the new reading, and the new log is the only one left.
     */
    @Test fun pruningDropsOldSyncedRowsAndOldLogsOnly() = runBlocking {
        val old = System.currentTimeMillis() - 8 * day
        dao.insertReading(reading(timestamp = old, synced = true, syncedAt = old))
        dao.insertReading(reading(timestamp = old))
        dao.insertDecisionLog(DecisionLogEntity(timestamp = old, simSlot = 1, decision = "ACCEPTED", networkType = "LTE",
            pci = null, rsrp = null, latitude = null, longitude = null, gpsAccuracyMeters = null, gnssUsedSats = 0,
            gnssTotalSats = 0, details = ""))
        feedCells(lteCell(rsrp = -95))
        repository.sampleAndOptionallyRecord(recordToDb = true)

        assertEquals(listOf(false, false), dao.getAllReadings().map { it.isSynced })
        assertEquals(1, dao.getAllDecisionLogs().size)
    }

    @Test fun spotTestIsSkippedOnceTheDailyBudgetIsUsed() = runBlocking {
        val settings = SettingsDataStore(app)
        // 500 MB on today's count reaches the limit, so the next spot test is refused and counted
        // as skipped, while the run count stays at 1.
        settings.recordThroughputUsage(500.0, skipped = false)
        val result = repository.runThroughputSpotTest()
        assertEquals("Daily throughput limit (500 MB) reached; test skipped", result.exceptionOrNull()?.message)
        assertEquals(1, settings.getSnapshot().testsSkippedToday)
        assertEquals(1, settings.getSnapshot().testsRunToday)
    }

    /**
     * Of the four rows only timestamps 10 and 11 are sent: a missing latitude does not block sync,
     * but a null RSRP or the excluded operator does.
     */
    @Test fun syncPostsValidRowsAsSnakeCaseAndMarksThemSynced() = runBlocking {
        val server = syncServer(MockResponse().setBody("""{"status":"ok","inserted":2}"""))
        repository.setSyncEndpointUrl(server.url("/api/v1/sync").toString())
        dao.insertReading(reading(timestamp = 10))
        dao.insertReading(reading(timestamp = 11, lat = null))
        dao.insertReading(reading(rsrp = null))
        dao.insertReading(reading(operator = "T-Mobile"))

        assertEquals(2, repository.syncPendingBatches().getOrThrow())
        val request = server.appRequests().single()
        assertEquals("/api/v1/sync", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals(repository.getPreferencesSnapshot().clientId, body.getString("client_id"))
        // Rows go out oldest first with snake_case keys, and the body carries the stored client
        // id.
        val first = body.getJSONArray("readings").getJSONObject(0)
        assertEquals(10L, first.getLong("recorded_at_ms"))
        assertEquals("Airtel", first.getString("operator_name"))
        assertEquals(-95, first.getInt("rsrp"))
        assertEquals(2, body.getJSONArray("readings").length())
        assertEquals(0, dao.getPendingSyncCount())
        server.shutdown()
    }

    /**
     * An HTTP 500 fails the result with a message naming the status and leaves the row unsynced
     * for a later try.
     */
    @Test fun aFailedUploadLeavesRowsPending() = runBlocking {
        val server = syncServer(MockResponse().setResponseCode(500))
        repository.setSyncEndpointUrl(server.url("/api/v1/sync").toString())
        dao.insertReading(reading())

        val result = repository.syncPendingBatches()
        assertFalse(result.isSuccess)
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("Server HTTP 500"))
        assertEquals(1, dao.getPendingSyncCount())
        server.shutdown()
    }

    @Test fun serverReadingsForTheMapAreFetchedAndDecoded() = runBlocking {
        val dto = """{"recorded_at_ms":5,"recorded_at_iso":"1970-01-01T00:00:00.005Z","sim_slot":1,
            "operator_name":"Jio","mcc_mnc":"404-45","network_type":"LTE","rsrp":-101,"band":"B40","duplex":"TDD",
            "latitude":16.5,"longitude":80.6,"gnss_sats_used":4,"gnss_sats_total":9,"neighbor_count":2,"status":"LIVE"}"""
        val server = syncServer(MockResponse(), readingsBody = """{"readings":[$dto]}""")
        repository.setSyncEndpointUrl(server.url("/api/v1/sync").toString())

        val readings = repository.fetchServerReadingsForMap().getOrThrow()
        // The readings URL is the sync URL's base with /readings and a limit of 2000 in place of
        // /sync.
        assertEquals("/api/v1/readings?limit=2000", server.appRequests().single().path)
        assertEquals(listOf<Any?>("Jio", -101, 16.5), readings.map { it.operator_name } + readings.map { it.rsrp } + readings.map { it.latitude })
        server.shutdown()
    }
}

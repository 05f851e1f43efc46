/*
 * Coordinates telemetry sampling, local storage, backend sync and settings for the rest of the
 * app. sampleAndOptionallyRecord reads preferences, location and GNSS state, refreshes latency,
 * captures a snapshot and publishes it to liveSnapshot. Only when recording is both requested and
 * enabled does it also store a reading and a decision log, upload one batch once 50 rows are
 * pending, and prune data older than seven days. syncPendingBatches drains unsynced readings in
 * batches of 50 under a mutex, and shares the purgedNullRsrp flag with sampling so invalid
 * readings are deleted once per instance. Spot tests, exports and settings writes go to the cell
 * reader, exporter, uploader and settings store.
 */
package com.example.data.repository

import android.net.Uri
import com.example.data.export.SurveyExporter
import com.example.data.local.AppPreferences
import com.example.data.local.DecisionLogEntity
import com.example.data.local.SettingsDataStore
import com.example.data.local.SurveyDao
import com.example.data.local.TelemetryReadingEntity
import com.example.data.local.ThroughputTarget
import com.example.data.network.ReadingSyncDto
import com.example.data.network.TelemetryUploader
import com.example.data.telemetry.CellTelemetryReader
import com.example.data.telemetry.LocationTracker
import com.example.data.telemetry.measureLatency
import com.example.data.telemetry.runThroughput
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.RadioTech
import com.example.domain.model.ShadowFadingStats
import com.example.domain.model.ShadowSample
import com.example.domain.model.ThroughputTestResult
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Central data coordinator for telemetry.
 *
 * Responsibilities
 * ----------------
 *   • Samples the cellular stack for local display
 *   • Persists readings and decision logs to Room (for sync queue)
 *   • Enforces the daily throughput data budget
 *   • Batches unsynced readings to the backend (50 rows/batch)
 *   • Provides throughput spot-test results for UI display
 */
class TelemetryRepository(
    private val surveyDao: SurveyDao,
    private val settingsStore: SettingsDataStore,
    private val cellReader: CellTelemetryReader,
    private val locationTracker: LocationTracker,
    private val exporter: SurveyExporter,
    private val uploader: TelemetryUploader
) {
    /**
     * Serializes sync runs, so the threshold upload triggered while sampling and an explicit sync
     * call cannot fetch and upload the same unsynced batch at once.
     */
    private val syncMutex = Mutex()
    /**
     * Written by both sampling and sync, which may run on different threads; Volatile makes a
     * write from one visible to the other.
     */
    @Volatile
    private var purgedNullRsrp = false

    /**
     * Holds the latest sampled snapshot, recorded or not; stays null until the first sample
     * completes.
     */
    private val _liveSnapshot = MutableStateFlow<LiveTelemetrySnapshot?>(null)
    val liveSnapshot: StateFlow<LiveTelemetrySnapshot?> = _liveSnapshot.asStateFlow()

    /**
     * Slots are numbered from 1; selectSimSlot keeps the value within 1..2.
     */
    private val _selectedSimSlot = MutableStateFlow(1)
    val selectedSimSlot: StateFlow<Int> = _selectedSimSlot.asStateFlow()

    private val _isRecordingServiceActive = MutableStateFlow(false)
    val isRecordingServiceActive: StateFlow<Boolean> = _isRecordingServiceActive.asStateFlow()

    /** Cached most recent throughput result. */
    private val _lastThroughput = MutableStateFlow<ThroughputTestResult?>(null)
    /**
     * Written both by the latency refresh during sampling and by runThroughputSpotTest, so it
     * holds whichever result came last; a failed refresh never clears it.
     */
    val lastThroughput: StateFlow<ThroughputTestResult?> = _lastThroughput.asStateFlow()

    // ── Room & DataStore flows ───────────────────────────────────────────

    val recentReadings: Flow<List<TelemetryReadingEntity>> =
        surveyDao.observeRecentReadings(50)

    val allReadingsForMap: Flow<List<TelemetryReadingEntity>> =
        surveyDao.observeAllReadingsForMap()

    val totalReadingsCount: Flow<Int> =
        surveyDao.observeTotalReadingsCount()

    /**
     * Drops as syncPendingBatches marks uploaded rows synced.
     */
    val pendingSyncCount: Flow<Int> =
        surveyDao.observePendingSyncCount()

    val preferences: Flow<AppPreferences> =
        settingsStore.preferencesFlow

    // ── Permission gate ──────────────────────────────────────────────────

    fun hasRequiredPermissions(): Boolean = cellReader.hasLocationPermission()

    // ── Sim slot selection (in-memory, not DataStore) ────────────────────

    fun selectSimSlot(slot: Int) {
        // Out-of-range input is clamped, not rejected: 0 becomes 1 and 3 becomes 2.
        _selectedSimSlot.value = slot.coerceIn(1, 2)
    }

    /**
     * Only stores the flag for observers; nothing in this class reads it.
     */
    fun setRecordingServiceActive(active: Boolean) {
        _isRecordingServiceActive.value = active
    }

    // ── Core sampling ────────────────────────────────────────────────────

    suspend fun sampleAndOptionallyRecord(recordToDb: Boolean): LiveTelemetrySnapshot {
        // Read once per call, so a settings change made during a sample takes effect on the next
        // call.
        val prefs = settingsStore.getSnapshot()
        // Arm GNSS/location listening before reading the current location
        locationTracker.ensureGnssListening()
        // May be null; all location fields in the stored reading and decision log are then null.
        val location = locationTracker.getCurrentLocation()
        val gnss = locationTracker.gnssStatus.value

        // Refresh latency if due; on failure or no result keep the last known result
        // so the snapshot isn't blank
        val freshThroughput = runCatching {
            // runCatching turns any exception from the latency call into null, handled the same as
            // a missing result.
            cellReader.measureLatency(false, _lastThroughput.value, prefs.syncEndpointUrl)
        }.getOrNull()
        // Example: if the refresh throws and an earlier result exists, that earlier result is
        // reused and stored again; if there is none, the snapshot gets null.
        val throughput = freshThroughput ?: _lastThroughput.value
        if (throughput != null) {
            _lastThroughput.value = throughput
        }

        // The returned sample carries both the snapshot and the decisionReason written to the
        // decision log below.
        val sample = cellReader.captureSnapshot(
            selectedSimSlot = _selectedSimSlot.value,
            location = location,
            gnssStatus = gnss,
            testsRun = prefs.testsRunToday,
            testsSkipped = prefs.testsSkippedToday,
            dataUsedTodayMb = prefs.dataUsedTodayMb,
            dailyLimitMb = prefs.dailyLimitMb,
            lastThroughput = throughput
        )
        val snapshot = sample.snapshot
        // Published before any database work, so observers see the sample even when recording is
        // off or a later step throws.
        _liveSnapshot.value = snapshot

        // Database and pruning operations should only execute when explicitly requested
        if (!recordToDb || !prefs.continuousRecordingEnabled) return snapshot

        // Invalid readings are purged only once per repository instance
        if (!purgedNullRsrp) {
            surveyDao.deleteInvalidReadings()
        }
        // Set after the first recording pass whether or not the delete ran, so neither this path
        // nor syncPendingBatches repeats the purge on this instance.
        purgedNullRsrp = true

        val cell = snapshot.servingCell
        val measuredRsrp = cell?.rsrp
        // A missing cell or operator name gives an empty string, which matches neither exclusion.
        val opLower = cell?.operatorName?.trim()?.lowercase(Locale.US) ?: ""
        // Serving cells of these operators are not stored as readings
        val isExcludedOperator = opLower == "android virtual operator" || opLower.startsWith("t-mobile")

        // A reading is stored only with a serving cell, a measured RSRP, a radio tech other than
        // NO_SERVICE, and a non-excluded operator; otherwise only the decision log is written.
        if (cell != null && measuredRsrp != null && cell.radioTech != RadioTech.NO_SERVICE && !isExcludedOperator) {
            // status is always LIVE; the latency, ping and download fields come from the
            // throughput result attached to the snapshot and are all null when there is none.
            val entity = TelemetryReadingEntity(
                clientId = prefs.clientId,
                timestamp = snapshot.timestamp,
                simSlot = snapshot.selectedSimSlot,
                operatorName = cell.operatorName,
                mccMnc = cell.mccMnc,
                networkType = cell.radioTech.name,
                rsrp = measuredRsrp,
                rsrq = cell.rsrq,
                sinr = cell.sinr,
                rssi = cell.rssi,
                asu = cell.asu,
                signalLevel = cell.signalLevel,
                cqi = cell.cqi,
                timingAdvance = cell.timingAdvance,
                taDistanceMeters = cell.taDistanceMeters,
                pci = cell.pci,
                tac = cell.tac,
                cellId = cell.cellId,
                enbId = cell.enbId,
                localCellId = cell.localCellId,
                band = cell.band,
                arfcn = cell.arfcn,
                duplex = cell.duplex,
                bandwidthKhz = cell.bandwidthKhz,
                dlFreqMhz = cell.dlFrequencyMhz,
                ulFreqMhz = cell.ulFrequencyMhz,
                latitude = location?.latitude,
                longitude = location?.longitude,
                altitude = location?.altitude,
                gpsAccuracyMeters = location?.accuracyMeters,
                speedMps = location?.speedMps,
                bearingDeg = location?.bearingDeg,
                locationProvider = location?.provider,
                gnssUsedSats = gnss.usedSatellites,
                gnssTotalSats = gnss.totalSatellites,
                localIp = snapshot.localCellularIp,
                publicIp = snapshot.publicCellularIp,
                neighborCount = snapshot.neighborCells.size,
                status = "LIVE",
                cellAgeMs = cell.cellAgeMs,
                latencyMs = snapshot.lastThroughput?.latencyMs,
                pingMinMs = snapshot.lastThroughput?.pingMinMs,
                pingAvgMs = snapshot.lastThroughput?.pingAvgMs,
                pingMaxMs = snapshot.lastThroughput?.pingMaxMs,
                jitterMs = snapshot.lastThroughput?.jitterMs,
                packetLossPct = snapshot.lastThroughput?.packetLossPct,
                latencyTestMethod = snapshot.lastThroughput?.testMethod,
                downloadMbps = snapshot.lastThroughput?.downloadMbps,
                throughputHost = snapshot.lastThroughput?.targetHost
            )
            surveyDao.insertReading(entity)
        }

        // Always record the decision reason
        val log = DecisionLogEntity(
            timestamp = snapshot.timestamp,
            simSlot = snapshot.selectedSimSlot,
            decision = sample.decisionReason,
            networkType = cell?.radioTech?.name ?: "NO_SERVICE",
            pci = cell?.pci,
            rsrp = cell?.rsrp,
            latitude = location?.latitude,
            longitude = location?.longitude,
            gpsAccuracyMeters = location?.accuracyMeters,
            gnssUsedSats = gnss.usedSatellites,
            gnssTotalSats = gnss.totalSatellites,
            details = "band=${cell?.band ?: "--"}, arfcn=${cell?.arfcn ?: -1}, ageMs=${cell?.cellAgeMs ?: -1}"
        )
        // Written on every recording pass, including those that stored no reading; without a cell
        // the network type is NO_SERVICE and details falls back to "--" and -1.
        surveyDao.insertDecisionLog(log)

        // Upload a single batch once the queue reaches 50 pending readings
        if (surveyDao.getPendingSyncCount() >= 50) {
            // Uploads at most 50 rows here and ignores the result, so a failed upload still lets
            // pruning run; any remainder stays queued. If another sync holds the mutex, this call
            // waits for it.
            syncPendingBatches(maxBatches = 1)
        }

        // Prune synced readings and decision logs older than 7 days
        val retentionCutoff = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long literal makes the final
        // multiplication happen in Long. Rows older than now minus that are passed to the prune
        // calls.
        surveyDao.pruneOldSyncedReadings(retentionCutoff)
        surveyDao.pruneOldDecisionLogs(retentionCutoff)
        return snapshot
    }

    // ── Sync queue → backend ─────────────────────────────────────────────

    suspend fun syncPendingBatches(maxBatches: Int = 20): Result<Int> = syncMutex.withLock {
        // Runs the same one-time purge as sampling, so it still happens when a sync runs before
        // any recording pass.
        if (!purgedNullRsrp) {
            surveyDao.deleteInvalidReadings()
            purgedNullRsrp = true
        }
        val prefs = settingsStore.getSnapshot()
        var synced = 0
        var batches = 0
        // Each pass takes up to 50 unsynced rows; with the default of 20 batches a run uploads at
        // most 1,000 rows.
        while (batches < maxBatches) {
            val pending = surveyDao.getUnsyncedBatch(50)
            // An empty queue ends the run with success(synced), which is success(0) when nothing
            // was pending.
            if (pending.isEmpty()) break
            val batchResult = uploader.uploadBatch(prefs.syncEndpointUrl, prefs.clientId, pending)
            // Example: batches one and two succeed and the third fails, giving success(100); if
            // the first batch fails, the uploader's exception is returned, or a generic one if it
            // gave none.
            if (batchResult.isFailure) {
                // Stop the whole sync run on the first batch failure, keeping
                // whatever batches already succeeded counted.
                return@withLock if (synced > 0) Result.success(synced)
                else Result.failure(
                    batchResult.exceptionOrNull() ?: IllegalStateException("Sync failed")
                )
            }
            // Rows are marked only after their upload succeeds, so a batch that fails stays
            // unsynced and is fetched again by the next run.
            surveyDao.markReadingsSynced(pending.map { it.id }, System.currentTimeMillis())
            synced += pending.size
            batches++
        }
        Result.success(synced)
    }

    // ── On-demand throughput spot test (from UI) ─────────────────────────

    suspend fun runThroughputSpotTest(): Result<ThroughputTestResult> {
        val prefs = settingsStore.getSnapshot()

        // Enforce daily budget before running
        if (prefs.dataUsedTodayMb >= prefs.dailyLimitMb) {
            // Counts a skipped test with 0 MB and returns failure without any network use; with
            // 500 MB used and a 500 MB limit the test is skipped because the check is >=.
            settingsStore.recordThroughputUsage(0.0, skipped = true)
            return Result.failure(
                IllegalStateException(
                    "Daily throughput limit (${prefs.dailyLimitMb} MB) reached; test skipped"
                )
            )
        }

        // Not wrapped in runCatching: if this call throws, the exception reaches the caller
        // instead of becoming a failed Result, and no usage is recorded.
        val result = cellReader.runThroughput(
            targetHost = prefs.throughputTarget.host,
            targetUrl = prefs.throughputTarget.url
        )
        // The next sample reuses this cached result if its own latency refresh fails.
        _lastThroughput.value = result
        // Converts bytes to binary megabytes, e.g. 5,242,880 bytes gives 5.0, the unit added to
        // dataUsedTodayMb for the budget check.
        val mbUsed = result.bytesTransferred / (1024.0 * 1024.0)
        settingsStore.recordThroughputUsage(mbUsed, skipped = false)
        return Result.success(result)
    }

    // ── Export ────────────────────────────────────────────────────────────

    suspend fun exportReadingsCsv(): Result<Uri> {
        val rows = surveyDao.getAllReadings()
        // An empty table returns failure before the exporter is called.
        if (rows.isEmpty()) return Result.failure(IllegalStateException("No recorded readings yet"))
        return exporter.exportReadingsCsv(rows)
    }

    suspend fun exportDecisionLogsCsv(): Result<Uri> {
        val rows = surveyDao.getAllDecisionLogs()
        if (rows.isEmpty()) return Result.failure(IllegalStateException("No decision logs recorded yet"))
        return exporter.exportDecisionLogsCsv(rows)
    }

    /**
     * Samples and stats come from the caller; nothing here reads the database.
     */
    suspend fun exportShadowLabCsv(samples: List<ShadowSample>, stats: ShadowFadingStats): Result<Uri> {
        if (samples.isEmpty()) return Result.failure(IllegalStateException("No ShadowLab samples collected yet"))
        return exporter.exportShadowLabCsv(samples, stats)
    }

    // ── Backend map visualization ────────────────────────────────────────

    suspend fun fetchServerReadingsForMap(): Result<List<ReadingSyncDto>> {
        // Reads the endpoint stored at call time, so a URL changed through setSyncEndpointUrl
        // applies to the next fetch.
        val prefs = settingsStore.getSnapshot()
        return uploader.fetchServerReadings(prefs.syncEndpointUrl)
    }

    // ── Settings mutations ───────────────────────────────────────────────

    suspend fun regenerateClientId(): String = settingsStore.regenerateClientId()

    suspend fun setSyncEndpointUrl(url: String) {
        settingsStore.setSyncEndpointUrl(url)
    }

    suspend fun setThroughputTarget(target: ThroughputTarget) {
        settingsStore.setThroughputTarget(target)
    }

    suspend fun setDailyLimitMb(limitMb: Int) {
        settingsStore.setDailyLimitMb(limitMb)
    }

    suspend fun setContinuousRecordingEnabled(enabled: Boolean) {
        settingsStore.setContinuousRecordingEnabled(enabled)
    }

    suspend fun setAutoResumeOnBoot(enabled: Boolean) {
        settingsStore.setAutoResumeOnBoot(enabled)
    }

    /**
     * Each call reads the settings store again rather than a cached value.
     */
    suspend fun getPreferencesSnapshot(): AppPreferences = settingsStore.getSnapshot()
}

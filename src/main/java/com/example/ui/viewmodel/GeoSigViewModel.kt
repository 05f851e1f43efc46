/*
 * Sits between the UI and a TelemetryRepository taken from the application object, turning
 * repository flows into StateFlows and keeping its own MutableStateFlows for sync, throughput,
 * map, ShadowLab and ITU channel state. User actions launch coroutines in viewModelScope that call
 * the repository and report each outcome as a one-line message on a buffered snackbar SharedFlow.
 * Two long-lived jobs are held in fields: a fallback sampler that records readings while the
 * logging service reports inactive, and a ShadowLab loop that fills a fixed-size RSRP sample list.
 * Both jobs are cancelled in onCleared.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.GeoSigApplication
import com.example.data.local.AppPreferences
import com.example.data.network.ReadingSyncDto
import com.example.data.repository.TelemetryRepository
import com.example.data.service.TelemetryLoggingService
import com.example.domain.model.ItuChannelUiState
import com.example.domain.model.ItuScenario
import com.example.domain.model.RadioTech
import com.example.domain.model.ShadowFadingCalculator
import com.example.domain.model.ShadowLabUiState
import com.example.domain.model.ShadowSample
import com.example.domain.model.TARGET_SHADOW_SAMPLES
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GeoSigViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the process Application to be GeoSigApplication; any other Application
     * class makes construction throw ClassCastException.
     */
    private val repo: TelemetryRepository = (application as GeoSigApplication).repository

    val liveSnapshot = repo.liveSnapshot
    val selectedSimSlot = repo.selectedSimSlot
    val isRecordingServiceActive = repo.isRecordingServiceActive

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a short gap such as a configuration change does not restart it;
     * collectors see the initial value until the first emission.
     */
    val recentReadings = repo.recentReadings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val totalReadingsCount = repo.totalReadingsCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val pendingSyncCount = repo.pendingSyncCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Until something collects this flow its value stays at the AppPreferences() defaults, which
     * is why the code below reads getPreferencesSnapshot() when it needs the stored setting.
     */
    val preferences = repo.preferences
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppPreferences())

    /**
     * Seeded by a synchronous check at construction and refreshed only when onPermissionsChanged
     * runs.
     */
    private val _permissionsGranted = MutableStateFlow(repo.hasRequiredPermissions())
    val permissionsGranted: StateFlow<Boolean> = _permissionsGranted.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _isTestingThroughput = MutableStateFlow(false)
    val isTestingThroughput: StateFlow<Boolean> = _isTestingThroughput.asStateFlow()

    private val _serverMapReadings = MutableStateFlow<List<ReadingSyncDto>>(emptyList())
    private val _isLoadingMap = MutableStateFlow(false)
    val isLoadingMap: StateFlow<Boolean> = _isLoadingMap.asStateFlow()

    val localMapReadings = repo.allReadingsForMap
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val serverMapReadings: StateFlow<List<ReadingSyncDto>> = _serverMapReadings.asStateFlow()

    private val _shadowLabState = MutableStateFlow(ShadowLabUiState())
    private val _ituChannelState = MutableStateFlow(ItuChannelUiState())
    val ituChannelState: StateFlow<ItuChannelUiState> = _ituChannelState.asStateFlow()

    /**
     * With no replay, a message emitted while nobody collects is dropped; the extra buffer of 8
     * lets tryEmit succeed without suspending for slow collectors, and a full buffer makes tryEmit
     * return false and lose the message.
     */
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbarEvents: SharedFlow<String> = _snackbarEvents.asSharedFlow()
    val shadowLabState: StateFlow<ShadowLabUiState> = _shadowLabState.asStateFlow()

    /**
     * Held so repeated starts can test isActive and so pause, reset and onCleared can cancel the
     * running loop.
     */
    private var shadowCaptureJob: Job? = null
    private var uiSamplingJob: Job? = null

    init {
        viewModelScope.launch {
            // The returned snapshot is not kept here; onPermissionsChanged fetches its own copy.
            repo.getPreferencesSnapshot()
        }
        onPermissionsChanged()
    }

    fun onPermissionsChanged() {
        // When permission is not granted nothing is stopped; an already running sampler keeps
        // looping but skips sampling, because it re-checks permissions on every pass.
        val granted = repo.hasRequiredPermissions()
        _permissionsGranted.value = granted
        if (granted) {
            // The stored setting is read: preferences holds its defaults until the UI collects it.
            viewModelScope.launch {
                if (!repo.isRecordingServiceActive.value && repo.getPreferencesSnapshot().continuousRecordingEnabled) {
                    // runCatching swallows any failure to start the service; the fallback sampler
                    // started below still runs either way.
                    runCatching { TelemetryLoggingService.startService(getApplication()) }
                }
            }
            startUiRefreshFallbackIfNeeded()
        }
    }

    private fun startUiRefreshFallbackIfNeeded() {
        // Keeps at most one sampler alive, so repeated permission callbacks do not stack loops.
        if (uiSamplingJob?.isActive == true) return
        uiSamplingJob = viewModelScope.launch {
            while (isActive) {
                // Records only while the logging service reports inactive and permissions are
                // held; sampling errors are swallowed so one failed read does not end the loop.
                if (!repo.isRecordingServiceActive.value && repo.hasRequiredPermissions()) {
                    runCatching { repo.sampleAndOptionallyRecord(recordToDb = true) }
                }
                // Interval comes from preferences in seconds, floored at 1 and read fresh each
                // pass: 0 or a negative value gives 1000 ms, 5 gives 5000 ms.
                delay(preferences.value.samplingIntervalSeconds.coerceAtLeast(1) * 1000L)
            }
        }
    }

    /**
     * Switches the slot in the repository, then takes one immediate sample with recordToDb =
     * false; a failing sample is ignored.
     */
    fun selectSimSlot(slot: Int) {
        repo.selectSimSlot(slot)
        viewModelScope.launch {
            runCatching { repo.sampleAndOptionallyRecord(recordToDb = false) }
        }
    }

    fun startShadowCapture() {
        if (!repo.hasRequiredPermissions()) {
            _snackbarEvents.tryEmit("Grant Location & Phone State permissions to sample real RSRP")
            return
        }
        // A list that is already full is only marked completed, so calling start again after
        // completion never appends beyond the target.
        if (_shadowLabState.value.samples.size >= TARGET_SHADOW_SAMPLES) {
            _shadowLabState.update { it.copy(isCapturing = false, isCompleted = true) }
            return
        }
        // A running loop is left alone, so a second start does not launch a parallel capture.
        if (shadowCaptureJob?.isActive == true) return

        _shadowLabState.update { it.copy(isCapturing = true, isCompleted = false) }
        shadowCaptureJob = viewModelScope.launch {
            while (isActive && _shadowLabState.value.samples.size < TARGET_SHADOW_SAMPLES) {
                val snap = runCatching { repo.sampleAndOptionallyRecord(recordToDb = false) }.getOrNull()
                val serving = snap?.servingCell
                val rsrp = serving?.rsrp

                // A failed sample, a missing serving cell, a null RSRP or NO_SERVICE counts as a
                // skip: samples are unchanged and stats are recomputed with the incremented skip
                // count. Skips have no cap, so the loop keeps polling until real RSRP arrives or
                // it is cancelled.
                if (snap == null || serving == null || rsrp == null || serving.radioTech == RadioTech.NO_SERVICE) {
                    _shadowLabState.update { state ->
                        state.copy(
                            skippedNoRsrp = state.skippedNoRsrp + 1,
                            stats = ShadowFadingCalculator.computeStats(
                                state.samples,
                                state.skippedNoRsrp + 1,
                                state.targetCount,
                            ),
                        )
                    }
                } else {
                    // The new sample is built from the state the update lambda receives, so if the
                    // lambda re-runs the index and list still match; the index is 1-based, so with
                    // 3 stored samples the new one gets index 4.
                    _shadowLabState.update { state ->
                        if (state.samples.size >= state.targetCount) {
                            state.copy(isCapturing = false, isCompleted = true)
                        } else {
                            val sample = ShadowSample(
                                index = state.samples.size + 1,
                                timestampMs = snap.timestamp,
                                rsrpDbm = rsrp,
                                radioTech = serving.radioTech,
                                band = serving.band,
                                pci = serving.pci,
                                operatorName = serving.operatorName,
                            )
                            val samples = state.samples + sample
                            // With a targetCount of 500, appending to 499 samples gives 500, which
                            // clears isCapturing and sets isCompleted in the same update.
                            val completed = samples.size >= state.targetCount
                            state.copy(
                                samples = samples,
                                lastCapturedSample = sample,
                                isCapturing = !completed,
                                isCompleted = completed,
                                stats = ShadowFadingCalculator.computeStats(
                                    samples,
                                    state.skippedNoRsrp,
                                    state.targetCount,
                                ),
                            )
                        }
                    }
                    if (_shadowLabState.value.isCompleted) {
                        val sigma = _shadowLabState.value.stats.stdDevDb
                        _snackbarEvents.tryEmit("Collected 500 RSRP samples (σ = ${"".format(sigma)}")
                        // break skips the final delay; the closing state update after the loop
                        // still runs.
                        break
                    }
                }
                // The interval is re-read every pass, so a change made mid-capture applies to the
                // next wait; the 150 ms floor sits below the 200 ms minimum that
                // selectShadowIntervalMs enforces.
                delay(_shadowLabState.value.intervalMs.coerceAtLeast(150L))
            }

            // Reached when the loop ends normally or breaks; on cancellation delay throws, so this
            // update is skipped and pause or reset sets the flags instead.
            _shadowLabState.update { state ->
                state.copy(
                    isCapturing = false,
                    isCompleted = state.samples.size >= state.targetCount,
                )
            }
        }
    }

    /**
     * Samples, skip count and stats are kept, so a later startShadowCapture appends from the
     * current count.
     */
    fun pauseShadowCapture() {
        shadowCaptureJob?.cancel()
        shadowCaptureJob = null
        _shadowLabState.update { it.copy(isCapturing = false) }
    }

    fun resetShadowCapture() {
        shadowCaptureJob?.cancel()
        shadowCaptureJob = null
        // Replaces the whole state with defaults, carrying over only the chosen sampling interval.
        _shadowLabState.update {
            ShadowLabUiState(intervalMs = it.intervalMs)
        }
    }

    fun selectShadowIntervalMs(intervalMs: Long) {
        // For example, 100 becomes 200 and 5000 becomes 2000.
        val clamped = intervalMs.coerceIn(200L, 2_000L)
        _shadowLabState.update { it.copy(intervalMs = clamped) }
    }

    fun exportShadowLabCsv() {
        // The state is read before launching, so the export contains the samples present at the
        // moment of the call even if capture keeps adding more.
        val snapshot = _shadowLabState.value
        if (snapshot.samples.isEmpty()) {
            _snackbarEvents.tryEmit("Collect ShadowLab RSRP samples first before exporting")
            return
        }
        viewModelScope.launch {
            repo.exportShadowLabCsv(snapshot.samples, snapshot.stats)
                .onSuccess { _snackbarEvents.tryEmit("Prepared ShadowLab RSRP CSV for sharing") }
                .onFailure { error -> _snackbarEvents.tryEmit(error.message ?: "ShadowLab export failed") }
        }
    }

    fun selectItuScenario(scenario: ItuScenario) {
        _ituChannelState.update { state ->
            state.copy(selectedScenario = scenario)
        }
    }

    fun adjustItuEirpDbm(deltaDb: Double) {
        _ituChannelState.update { state ->
            val base = state.effectiveEirpDbm()
            state.copy(
                customEirpPerReDbm = (base + deltaDb).coerceIn(0.0, 50.0),
            )
        }
    }

    fun selectItuFallbackFreqGhz(freqGhz: Double) {
        _ituChannelState.update { state ->
            state.copy(
                fallbackFreqGhz = freqGhz.coerceIn(0.45, 100.0),
            )
        }
    }

    fun resetItuLinkParams() {
        // Clears only the custom EIRP; the selected scenario and fallback frequency keep their
        // values.
        _ituChannelState.update { state ->
            state.copy(customEirpPerReDbm = null)
        }
    }

    fun toggleContinuousRecording() {
        // The branch follows the service state read before launching, not the stored preference.
        // When permissions are missing, the preference is still saved as enabled, so a later
        // onPermissionsChanged with permissions granted starts the service.
        val currentlyActive = isRecordingServiceActive.value
        viewModelScope.launch {
            if (currentlyActive) {
                repo.setContinuousRecordingEnabled(false)
                TelemetryLoggingService.stopService(getApplication())
                _snackbarEvents.tryEmit("Continuous background recording paused")
            } else {
                repo.setContinuousRecordingEnabled(true)
                if (repo.hasRequiredPermissions()) {
                    TelemetryLoggingService.startService(getApplication())
                    _snackbarEvents.tryEmit("Continuous background recording resumed")
                } else {
                    _snackbarEvents.tryEmit("Grant Location & Phone State permissions first")
                }
            }
        }
    }

    fun syncToCentralServer() {
        // Returns while a sync is in flight; finally resets the flag even when syncPendingBatches
        // throws, so a failed sync does not leave the flag stuck at true.
        if (_isSyncing.value) return
        viewModelScope.launch {
            _isSyncing.value = true
            try {
                val result = repo.syncPendingBatches()
                result.onSuccess { count ->
                    val msg = if (count > 0) "Synced $count readings to central PostgreSQL server" else "All readings are already synced"
                    _snackbarEvents.tryEmit(msg)
                }.onFailure { err ->
                    _snackbarEvents.tryEmit("Sync error: ${err.message}")
                }
            } finally {
                _isSyncing.value = false
            }
        }
    }

    fun exportReadingsCsv() {
        viewModelScope.launch {
            repo.exportReadingsCsv()
                .onSuccess { _snackbarEvents.tryEmit("Prepared Readings CSV for sharing") }
                .onFailure { _snackbarEvents.tryEmit(it.message ?: "Export failed") }
        }
    }

    fun exportDecisionLogsCsv() {
        viewModelScope.launch {
            repo.exportDecisionLogsCsv()
                .onSuccess { _snackbarEvents.tryEmit("Prepared Decision Logs CSV for sharing") }
                .onFailure { _snackbarEvents.tryEmit(it.message ?: "Export failed") }
        }
    }

    // ── Throughput Spot Test ──────────────────────────────────────────────────
    fun runThroughputTestNow() {
        // Same single-flight pattern as syncToCentralServer, with finally clearing the flag on
        // every exit path.
        if (_isTestingThroughput.value) return
        viewModelScope.launch {
            _isTestingThroughput.value = true
            try {
                repo.runThroughputSpotTest()
                    .onSuccess { result ->
                        val dl = result.downloadMbps?.let { "".format(it) } ?: "--"
                        // A null latency or download value is shown as "--".
                        val lat = result.latencyMs?.let { "$it" } ?: "--"
                        _snackbarEvents.tryEmit("Spot test (${result.targetHost}): $lat$dl")
                        // Refresh the live snapshot after the test
                        runCatching { repo.sampleAndOptionallyRecord(recordToDb = false) }
                    }
                    .onFailure { err ->
                        _snackbarEvents.tryEmit(err.message ?: "Throughput test failed")
                    }
            } finally {
                _isTestingThroughput.value = false
            }
        }
    }

    fun notifyCopiedCoordinates() {
        _snackbarEvents.tryEmit("Coordinates copied to clipboard")
    }

    fun notifyCopiedTrackingKey() {
        _snackbarEvents.tryEmit("10-digit tracking key copied to clipboard")
    }

    fun regenerateTrackingKey() {
        viewModelScope.launch {
            // The new id comes back from the repository and is echoed in the message so the user
            // sees the new key.
            val newId = repo.regenerateClientId()
            _snackbarEvents.tryEmit("Generated new tracking key: $newId")
        }
    }

    fun saveSyncEndpointUrl(url: String) {
        val trimmed = url.trim()
        // Anything without an http or https scheme is rejected with a message and nothing is
        // saved.
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            _snackbarEvents.tryEmit("Endpoint URL must start with http:// or https://")
            return
        }
        val normalized = runCatching {
            val parsed = Uri.parse(trimmed)
            if (parsed.path.isNullOrBlank() || parsed.path == "/") {
                "${trimmed.trimEnd('/')}/api/v1/sync"
            } else {
                trimmed
            }
        }.getOrDefault(trimmed)

        viewModelScope.launch {
            repo.setSyncEndpointUrl(normalized)
            _snackbarEvents.tryEmit("Saved sync endpoint: $normalized")
        }
    }

    override fun onCleared() {
        // Cancels both loops explicitly before the base class tears the ViewModel down.
        shadowCaptureJob?.cancel()
        uiSamplingJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Derives the WebMap public URL from the configured sync endpoint.
         * Uses the server root (scheme and authority) when the URL can be parsed;
         * otherwise strips the /api/v1/sync (or /sync) path.
         * Appends "/" as the WebMap entry-point.
         */
        fun deriveWebMapUrl(syncEndpointUrl: String): String {
            val trimmed = syncEndpointUrl.trim()
            val parsed = runCatching { Uri.parse(trimmed) }.getOrNull()
            if (parsed != null && !parsed.scheme.isNullOrBlank() && !parsed.authority.isNullOrBlank()) {
                return "${parsed.scheme}://${parsed.authority}/"
            }
            // Reached only without a scheme or authority; suffixes are removed in order, so
            // "host/api/v1/sync" becomes "host/" and "host/sync" also becomes "host/".
            val withoutPath = trimmed
                .removeSuffix("/api/v1/sync")
                .removeSuffix("/sync")
                .trimEnd()
            return "$withoutPath/"
        }
    }
}

/*
 * Reads the device's cellular radio state through the Android telephony, subscription and
 * connectivity services and turns it into a LiveTelemetrySnapshot. It also runs an HTTP download
 * test and a short latency probe. captureSnapshot drives the main path: it resolves IPs and SIM
 * slot cards, picks a per-subscription TelephonyManager and returns early when telephony or
 * location permission is missing. Otherwise it parses each CellInfo through parseCellInfo, drops
 * entries older than 30 seconds, and splits the rest into one serving cell and sorted neighbours.
 * Counters and a window of serving-cell ages live on the instance, grow across captures and feed
 * buildDebugStats each time, while the public IP and the latency probe are cached by timestamp.
 */
package com.example.data.telemetry

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.example.domain.model.CellMeasurement
import com.example.domain.model.GnssStatusSummary
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.LocationPoint
import com.example.domain.model.RadioDebugStats
import com.example.domain.model.RadioTech
import com.example.domain.model.SimSlotState
import com.example.domain.model.ThroughputTestResult
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Counters and caches live on the instance, so creating a new instance resets the debug stats and
 * forces a new public IP lookup and latency probe. Reads of TelephonyManager properties are
 * wrapped in runCatching, so an exception degrades to a fallback value instead of failing the
 * capture.
 */
@Suppress("DEPRECATION", "MissingPermission")
class CellTelemetryReader(internal val context: Context) {

    /**
     * Null when the system offers no telephony service. captureSnapshot then returns
     * NO_TELEPHONY_HARDWARE, and readSimSlots returns two no-service placeholder cards.
     */
    private val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /**
     * When this is null, or phone-state permission is missing, readSimSlots cannot list
     * subscriptions and falls back to a single-SIM view built from the default TelephonyManager.
     */
    private val subscriptionManager =
        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager

    /**
     * When null, readLocalCellularIp returns null and snapshots carry no local IP.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Shared by the public IP lookup and runThroughputTest. OkHttp's read timeout limits each wait
     * for data, not the whole download.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Tight-timeout, no-retry client dedicated to latency probes.
    internal val pingClient = OkHttpClient.Builder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .writeTimeout(1500, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Last successful public IP. It is kept when a later lookup fails, so resolvePublicIpIfDue can
     * still return it.
     */
    @Volatile private var cachedPublicIp: String? = null
    /**
     * Time of the last lookup attempt. It is set before the request runs, so the 90 s window
     * counts from the attempt, not from a success.
     */
    @Volatile private var lastPublicIpLookupMs = 0L

    // ── Debug stats counters ────────────────────────────────────────────────
    private var withRsrp = 0
    /**
     * withRsrp and withoutRsrp count captures by whether the chosen serving cell had an RSRP
     * value. The two rejection counters count individual cells dropped for age, and bandMismatch
     * counts kept cells with an unresolved band label. All of them only grow.
     */
    private var withoutRsrp = 0
    private var oldCellRejected = 0
    private var staleNrRejected = 0
    private var bandMismatch = 0

    // Rolling window of the last 30 serving-cell ages; its median is
    // reported in the debug stats.
    private val recentAgesMs = ArrayDeque<Long>(30)

    // Latency probe results are reused for 5 seconds unless forced.
    @Volatile internal var lastLatencyProbeMs = 0L
    /**
     * Holds the last latency-only result with zero throughput fields; callers receive it only
     * through mergeLatencyWithThroughput.
     */
    @Volatile internal var cachedLatencyProbe: ThroughputTestResult? = null

    /**
     * Either precise or approximate location passes. captureSnapshot and
     * readServiceStateBandwidthsKhz both gate on this check.
     */
    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * On API 33 and newer the basic phone-state permission also counts; below that only
     * READ_PHONE_STATE does. Without either, network types fall back to unknown or fixed labels,
     * and subscriptions are not listed.
     */
    fun hasPhoneStatePermission(): Boolean {
        val basic = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_BASIC_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        } else false
        val full = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
        return basic || full
    }

    // ── Full snapshot capture (all debug stats included) ─────────────────
    /**
     * The live snapshot plus the reason for the capture decision
     * (e.g. NO_SERVICE, OLD_CELL_REJECTED, STALE_NR_REJECTED).
     */
    data class CaptureOutcome(
        val snapshot: LiveTelemetrySnapshot,
        val decisionReason: String
    )

    /**
     * Runs on the IO dispatcher because it can block on the public IP request and on telephony
     * queries. The result always carries a snapshot: servingCell is null on every early return,
     * and decisionReason names the path taken. Each call also updates the instance counters, so
     * two calls for the same moment are counted twice.
     */
    suspend fun captureSnapshot(
        selectedSimSlot: Int,
        location: LocationPoint?,
        gnssStatus: GnssStatusSummary?,
        testsRun: Int,
        testsSkipped: Int,
        dataUsedTodayMb: Double,
        dailyLimitMb: Int,
        lastThroughput: ThroughputTestResult?
    ): CaptureOutcome = withContext(Dispatchers.IO) {
        /**
         * The base manager is kept separately because readServiceStateBandwidthsKhz may fall back
         * to it.
         */
        val tm = telephonyManager

        /**
         * Both IPs are read before the hardware and permission checks, so even the early-return
         * snapshots report them.
         */
        val localIp = readLocalCellularIp()
        val publicIp = resolvePublicIpIfDue()

        val simStates = readSimSlots(tm)
        /**
         * Slot cards are numbered 1 and 2. If selectedSimSlot matches neither, the first card is
         * used, so an out-of-range selection still resolves to a card.
         */
        val activeStateForSlot = simStates.firstOrNull { it.slotNumber == selectedSimSlot }
            ?: simStates.firstOrNull()

        /**
         * A per-subscription manager is created only for a non-negative subscription id; -1 marks
         * an empty slot. If creation throws, the base manager is used, so readings may then come
         * from the default subscription.
         */
        val effectiveTm: TelephonyManager? =
            if (tm != null && activeStateForSlot != null && activeStateForSlot.subscriptionId >= 0) {
                runCatching { tm.createForSubscriptionId(activeStateForSlot.subscriptionId) }.getOrNull()
                    ?: tm
            } else {
                tm
            }

        /**
         * Reached only when the system returned no TelephonyManager, since effectiveTm otherwise
         * falls back to tm.
         */
        if (effectiveTm == null) {
            return@withContext CaptureOutcome(
                LiveTelemetrySnapshot(
                    timestamp = System.currentTimeMillis(),
                    simSlots = simStates,
                    selectedSimSlot = selectedSimSlot,
                    servingCell = null,
                    neighborCells = emptyList(),
                    localCellularIp = localIp,
                    publicCellularIp = publicIp,
                    location = location,
                    gnssStatus = gnssStatus ?: GnssStatusSummary(),
                    debugStats = buildDebugStats(
                        testsRun, testsSkipped, dataUsedTodayMb, dailyLimitMb
                    ),
                    lastThroughput = lastThroughput,
                    errorNote = "Telephony hardware unavailable"
                ),
                decisionReason = "NO_TELEPHONY_HARDWARE"
            )
        }

        /**
         * Location permission is required to read cell info. Phone-state permission is not checked
         * here; it only affects the data network type, the slot cards and the service-state
         * bandwidths.
         */
        if (!hasLocationPermission()) {
            return@withContext CaptureOutcome(
                LiveTelemetrySnapshot(
                    timestamp = System.currentTimeMillis(),
                    simSlots = simStates,
                    selectedSimSlot = selectedSimSlot,
                    servingCell = null,
                    neighborCells = emptyList(),
                    localCellularIp = localIp,
                    publicCellularIp = publicIp,
                    location = location,
                    gnssStatus = gnssStatus ?: GnssStatusSummary(),
                    debugStats = buildDebugStats(
                        testsRun, testsSkipped, dataUsedTodayMb, dailyLimitMb
                    ),
                    lastThroughput = lastThroughput,
                    errorNote = "Grant Precise Location & Phone State to read cellular telemetry"
                ),
                decisionReason = "PERMISSION_DENIED"
            )
        }

        /**
         * Uses fresh info on API 29+ when available, otherwise the cached list; the result may be
         * empty.
         */
        val rawCells = fetchAllCellInfo(effectiveTm)

        /**
         * The slot card's operator name wins unless it is blank or a no-service label. The "No
         * Service" placeholder from buildSlotState matches this case-insensitive test.
         */
        val operatorFallback = activeStateForSlot?.operatorName?.takeIf {
            it.isNotBlank() && !it.equals("No service", ignoreCase = true)
        } ?: runCatching { effectiveTm.networkOperatorName }.getOrNull().orEmpty()
        /**
         * Slot cards store "MCC-MNC", e.g. "404-45". Removing the dash gives "40445", the same
         * shape as networkOperator, which parseCellInfo splits after three digits.
         */
        val mccMncFallback = activeStateForSlot?.mccMnc
            ?.replace("-", "")
            ?: runCatching { effectiveTm.networkOperator }.getOrNull().orEmpty()
        /**
         * This type decides whether NR cells are labelled standalone or non-standalone. Without
         * phone-state permission it is unknown, so every NR cell becomes NR_NSA.
         */
        val dataNetworkType = if (hasPhoneStatePermission()) {
            runCatching { effectiveTm.dataNetworkType }.getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)
        } else TelephonyManager.NETWORK_TYPE_UNKNOWN

        /**
         * Kilohertz values from the service state. parseCellInfo applies them only to registered
         * cells, and for LTE only when the cell identity gives no bandwidth.
         */
        val serviceStateBandwidthsKhz = readServiceStateBandwidthsKhz(tm, effectiveTm, simStates)

        // Cells whose last update is older than 30 s are rejected.
        val nowElapsedNanos = SystemClock.elapsedRealtimeNanos()
        /**
         * Holds the last rejection reason seen in the loop; a later rejection overwrites an
         * earlier one, and finalDecision can still override it.
         */
        var decisionReason = "ACCEPTED"

        val parsed = mutableListOf<CellMeasurement>()
        for (info in rawCells) {
            // CellInfo.timeStamp is on the elapsed-realtime nanosecond clock, so subtracting gives
            // the age. E.g. now 90,000,000,000 ns and a stamp of 45,000,000,000 ns give 45,000 ms,
            // which is over the 30 s limit. Negative differences become 0.
            val ageMs = ((nowElapsedNanos - info.timeStamp) / 1_000_000L).coerceAtLeast(0L)
            // Unsupported cell types return null and are skipped without touching any counter.
            val measurement = parseCellInfo(
                info = info,
                simSlot = selectedSimSlot,
                operatorFallback = operatorFallback,
                plmnFallback = mccMncFallback,
                dataNetType = dataNetworkType,
                ageMs = ageMs,
                serviceStateBandwidthsKhz = serviceStateBandwidthsKhz
            ) ?: continue

            val isNr = measurement.radioTech == RadioTech.NR_SA ||
                measurement.radioTech == RadioTech.NR_NSA

            // Reject stale cells so they can never appear as the serving cell.
            if (ageMs > 30_000L) {
                // Old NR and old non-NR cells are counted separately, but both are excluded from
                // the serving and neighbour lists alike.
                if (!isNr) {
                    oldCellRejected++
                    decisionReason = "OLD_CELL_REJECTED"
                } else {
                    staleNrRejected++
                    decisionReason = "STALE_NR_REJECTED"
                }
                continue
            }

            // Counts kept cells whose band label is one of these two values; the cell is still
            // added to the list.
            if (measurement.band == "B?" || measurement.band == "NR") bandMismatch++
            parsed.add(measurement)
        }

        /**
         * Only registered cells can serve. Any registered NR cell is preferred over all others,
         * even one with a weaker or missing RSRP; otherwise the strongest registered cell wins,
         * and a null RSRP ranks lowest. With no registered cell, serving is null.
         */
        val registeredCells = parsed.filter { it.isRegistered }
        val serving = registeredCells.firstOrNull { it.radioTech == RadioTech.NR_SA || it.radioTech == RadioTech.NR_NSA }
            ?: registeredCells.maxByOrNull { it.rsrp ?: Int.MIN_VALUE }

        /**
         * The age window is fed only when the serving cell has an RSRP value, so serving cells
         * without one do not affect the median.
         */
        if (serving?.rsrp != null) {
            withRsrp++
            // Maintain rolling history of serving-cell ages for the median.
            serving.cellAgeMs?.let { age ->
                if (recentAgesMs.size >= 30) recentAgesMs.removeFirst()
                // Keeps at most 30 ages by dropping the oldest first.
                recentAgesMs.addLast(age)
            }
        } else {
            // Counted both when serving is null and when it merely lacks RSRP.
            withoutRsrp++
            if (rawCells.isEmpty()) decisionReason = "NO_SERVICE"
        }

        /**
         * Neighbours are every other kept cell, registered or not, strongest first.
         * sortedByDescending places null RSRP values last because null compares lowest.
         */
        val neighbors = parsed.filter { it != serving }
            .sortedByDescending { it.rsrp }

        // A serving cell without RSRP is still accepted; only a missing
        // serving cell is reported as NO_SERVICE.
        val finalDecision = when {
            // Precedence: a missing serving cell beats everything, then a missing location, then
            // the loop's reason. A stale-cell rejection is therefore reported only when both a
            // serving cell and a location exist.
            serving == null -> "NO_SERVICE"
            location == null -> "ACCEPTED_NO_GPS"
            else -> decisionReason
        }

        /**
         * errorNote is null on this path even when no serving cell was found.
         */
        CaptureOutcome(
            snapshot = LiveTelemetrySnapshot(
                timestamp = System.currentTimeMillis(),
                simSlots = simStates,
                selectedSimSlot = selectedSimSlot,
                servingCell = serving,
                neighborCells = neighbors,
                localCellularIp = localIp,
                publicCellularIp = publicIp,
                location = location,
                gnssStatus = gnssStatus ?: GnssStatusSummary(),
                debugStats = buildDebugStats(
                    testsRun, testsSkipped, dataUsedTodayMb, dailyLimitMb
                ),
                lastThroughput = lastThroughput,
                errorNote = null
            ),
            decisionReason = finalDecision
        )
    }

    /** Build two SIM slot cards. */
    private fun readSimSlots(tm: TelephonyManager?): List<SimSlotState> {
        // Every branch returns exactly two cards, slot 1 then slot 2.
        if (tm == null) {
            return listOf(
                SimSlotState(1, -1, "No service", "---", "NO_SERVICE", false),
                SimSlotState(2, -1, "No service", "---", "NO_SERVICE", false)
            )
        }

        val sm = subscriptionManager
        // Listing subscriptions needs phone-state permission. When the permission is missing, the
        // list is empty or the query throws, control falls through to the single-SIM view below.
        if (hasPhoneStatePermission() && sm != null) {
            val activeSubscriptions = runCatching {
                sm.activeSubscriptionInfoList
            }.getOrNull().orEmpty()

            if (activeSubscriptions.isNotEmpty()) {
                // Card 1 maps to simSlotIndex 0 and card 2 to index 1. A missing index gives
                // subscription id -1, which buildSlotState turns into a no-service card.
                val slot0SubscriptionId = activeSubscriptions.firstOrNull { it.simSlotIndex == 0 }?.subscriptionId ?: -1
                val slot0CarrierName = activeSubscriptions.firstOrNull { it.simSlotIndex == 0 }?.carrierName?.toString()
                val slot1SubscriptionId = activeSubscriptions.firstOrNull { it.simSlotIndex == 1 }?.subscriptionId ?: -1
                val slot1CarrierName = activeSubscriptions.firstOrNull { it.simSlotIndex == 1 }?.carrierName?.toString()

                return listOf(
                    buildSlotState(1, slot0SubscriptionId, slot0CarrierName, tm),
                    buildSlotState(2, slot1SubscriptionId, slot1CarrierName, tm)
                )
            }
        }

        // Fallback when subscriptions cannot be listed: only card 1 is filled, from the default
        // manager, and card 2 is always no-service.
        val opName = runCatching { tm.networkOperatorName }.getOrNull().orEmpty()
            .takeIf { it.isNotBlank() } ?: "SIM 1"
        val operator = normalizeOperatorName(opName)
        val plmn = runCatching { tm.networkOperator }.getOrNull().orEmpty()
        // E.g. "310260" becomes "310-260"; a value of three characters or fewer becomes "---".
        val mccMnc = if (plmn.length > 3) "${plmn.substring(0, 3)}-${plmn.substring(3)}" else "---"
        // Card 1's network type is the fixed label "LTE" here. hasService is false only when the
        // normalized name is "No Service".
        return listOf(
            SimSlotState(1, -1, operator, mccMnc, "LTE", operator != "No Service"),
            SimSlotState(2, -1, "No Service", "---", "NO_SERVICE", false)
        )
    }

    /**
     * Fills one card from the manager for subscriptionId. The name chain is network operator name,
     * then the subscription's carrier name, then "SIM n"; hasService depends only on whether a
     * network operator code was read.
     */
    private fun buildSlotState(
        slotNumber: Int,
        subscriptionId: Int,
        fallbackLabel: String?,
        parentTm: TelephonyManager
    ): SimSlotState {
        // A negative id means no active subscription in that slot.
        if (subscriptionId < 0) {
            return SimSlotState(
                slotNumber = slotNumber,
                subscriptionId = -1,
                operatorName = "No Service",
                mccMnc = "---",
                networkType = "NO_SERVICE",
                hasService = false
            )
        }
        // If creating the per-subscription manager throws, the parent is used, so the card may
        // show the default subscription's network.
        val perSub = runCatching {
            parentTm.createForSubscriptionId(subscriptionId)
        }.getOrNull() ?: parentTm

        val rawName = runCatching { perSub.networkOperatorName }.getOrNull()
            .orEmpty()
            .takeIf { it.isNotBlank() }
            ?: fallbackLabel?.takeIf { it.isNotBlank() }
            ?: "SIM $slotNumber"
        val operatorName = normalizeOperatorName(rawName)

        val plmn = runCatching { perSub.networkOperator }.getOrNull().orEmpty()
        val mccMnc = if (plmn.length > 3) "${plmn.substring(0, 3)}-${plmn.substring(3)}" else "---"

        // Only the data network types listed here get a generation label; any other, including
        // unknown, shows "Standby". Without permission the label is the fixed "LTE".
        val networkType = if (hasPhoneStatePermission()) {
            val dataNetType = runCatching { perSub.dataNetworkType }.getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)
            when (dataNetType) {
                TelephonyManager.NETWORK_TYPE_NR      -> "5G NR"
                TelephonyManager.NETWORK_TYPE_LTE     -> "LTE"
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_UMTS    -> "3G"
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_GSM     -> "2G"
                else                                  -> "Standby"
            }
        } else {
            "LTE"
        }

        // An empty operator code marks the card as without service even when a name was found
        // through the fallbacks.
        return SimSlotState(
            slotNumber = slotNumber,
            subscriptionId = subscriptionId,
            operatorName = operatorName,
            mccMnc = mccMnc,
            networkType = networkType,
            hasService = plmn.isNotBlank()
        )
    }

    /**
     * Requests fresh cell info on API 29+ (1.6 s timeout) and falls back to
     * the cached list when that yields nothing.
     */
    @SuppressLint("MissingPermission")
    private suspend fun fetchAllCellInfo(tm: TelephonyManager): List<CellInfo> {
        // On API 29+ a fresh request is tried first. A null result after 1.6 s or an empty list
        // both fall through to allCellInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val fresh = withTimeoutOrNull(1_600) { requestFreshCellInfo(tm) }
            if (!fresh.isNullOrEmpty()) return fresh
        }
        // allCellInfo returning null or throwing both give an empty list.
        return runCatching { tm.allCellInfo }.getOrNull().orEmpty()
    }

    /**
     * Returns service-state channel bandwidths in kHz for the effective subscription. It returns
     * an empty list below API 28 or unless both permissions are held.
     */
    @SuppressLint("MissingPermission")
    private fun readServiceStateBandwidthsKhz(
        baseTm: TelephonyManager?,
        effectiveTm: TelephonyManager,
        simStates: List<SimSlotState>
    ): List<Int> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptyList()
        if (!hasPhoneStatePermission() || !hasLocationPermission()) return emptyList()

        val primary = extractBandwidths(effectiveTm)
        if (primary.isNotEmpty()) return primary

        // The base manager is tried only when it differs from the effective one and at most one
        // card has service. On a device with two active SIMs, another subscription's bandwidths
        // are therefore never borrowed.
        if (effectiveTm != baseTm) {
            val activeSims = simStates.count { it.hasService }
            if (activeSims <= 1 && baseTm != null) return extractBandwidths(baseTm)
        }
        return emptyList()
    }

    @SuppressLint("MissingPermission")
    private fun extractBandwidths(tm: TelephonyManager): List<Int> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptyList()
        // A null service state, a null array or an exception all give an empty list; invalid
        // entries are then dropped by normalizeLteNrBandwidthKhz.
        val raw = runCatching { tm.serviceState?.cellBandwidths }.getOrNull() ?: return emptyList()
        return raw.asList().mapNotNull { normalizeLteNrBandwidthKhz(it) }
    }

    /**
     * Parses one [CellInfo] into a [CellMeasurement].
     * Returns null for cell types it cannot interpret.
     * Does NOT drop cells with missing RSRP (returns null signal level fields).
     */
    private fun parseCellInfo(
        info: CellInfo,
        simSlot: Int,
        operatorFallback: String,
        plmnFallback: String,
        dataNetType: Int,
        ageMs: Long,
        serviceStateBandwidthsKhz: List<Int>
    ): CellMeasurement? {
        // plmnFallback is digits without a dash, e.g. "310260" gives MCC "310" and MNC "260". A
        // value shorter than three characters gives two empty parts.
        val (defaultMcc, defaultMnc) = if (plmnFallback.length >= 3) {
            plmnFallback.substring(0, 3) to plmnFallback.substring(3)
        } else "" to ""
        // Becomes "---" when either part is blank, e.g. "310" alone has an empty MNC.
        val defaultMccMnc = if (defaultMcc.isNotBlank() && defaultMnc.isNotBlank())
            "$defaultMcc-$defaultMnc" else "---"

        // ── 5G NR ────────────────────────────────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr) {
            // A failed cast returns null, so the cell is skipped like an unsupported type.
            val id = info.cellIdentity as? CellIdentityNr ?: return null
            val sig = info.cellSignalStrength as? CellSignalStrengthNr ?: return null

            // bands is read only on API 30+; otherwise ArfcnBandMapper receives null and works
            // from the channel number alone.
            val nrarfcn = id.nrarfcn.validInt()
            val bands = if (Build.VERSION.SDK_INT >= 30) id.bands else null
            val bandInfo = ArfcnBandMapper.resolveNrArfcn(nrarfcn, bands)

            // Prefer SS level over channel-state; fall back to dBm only as last resort.
            val rsrp = sig.ssRsrp.validInt() ?: sig.csiRsrp.validInt() ?: sig.dbm.validInt()
            // Like RSRP, quality and SINR prefer the SS values and fall back to CSI, but they have
            // no dBm fallback.
            val rsrq = sig.ssRsrq.validInt() ?: sig.csiRsrq.validInt()
            val sinr = sig.ssSinr.validInt() ?: sig.csiSinr.validInt()

            // Standalone mode is inferred from the subscription's data network type, not from the
            // cell itself.
            val isStandalone = dataNetType == TelephonyManager.NETWORK_TYPE_NR
            val tech = if (isStandalone) RadioTech.NR_SA else RadioTech.NR_NSA

            // Splits the NCI: the low 14 bits are the local cell id and the rest is the gNB id.
            // E.g. 81937 gives gNB 5 and local cell 17.
            val nci = id.nci.validLong()
            val gnb = nci?.let { it shr 14 }
            val localId = nci?.let { (it and 0x3FFFL).toInt() }

            val mccString = id.mccString
            val mncString = id.mncString
            // The cell's own MCC and MNC win when both are present; otherwise the subscription
            // fallback is used.
            val mccMnc = if (!mccString.isNullOrBlank() && !mncString.isNullOrBlank())
                "$mccString-$mncString" else defaultMccMnc

            // Service-state bandwidth is applied to registered NR cells only. SA uses the first
            // entry; NSA uses the widest entry after the first, falling back to the widest
            // overall. E.g. [20000, 100000] gives SA 20000 and NSA 100000, while [20000] gives
            // 20000 for both.
            val svcBwKhz = if (info.isRegistered && serviceStateBandwidthsKhz.isNotEmpty()) {
                if (tech == RadioTech.NR_SA) serviceStateBandwidthsKhz.firstOrNull() ?: serviceStateBandwidthsKhz.maxOrNull()
                else serviceStateBandwidthsKhz.drop(1).maxOrNull() ?: serviceStateBandwidthsKhz.maxOrNull()
            } else null

            val operator = normalizeOperatorName(
                id.operatorAlphaShort?.toString()?.takeIf { it.isNotBlank() }
                    ?: operatorFallback.ifBlank { "Carrier" }
            )

            // The platform's coarse 0–4 bar level; sentinel values become null.
            val signalLevel = sig.level.validInt()

            // NR cells carry no RSSI, CQI or timing advance. asu is derived from RSRP and clamped
            // to 0..97, e.g. -100 dBm gives 40.
            return CellMeasurement(
                simSlot = simSlot,
                radioTech = tech,
                isRegistered = info.isRegistered,
                mccMnc = mccMnc,
                operatorName = operator,
                cellId = nci,
                enbId = gnb,
                localCellId = localId,
                pci = id.pci.validInt(),
                tac = id.tac.validInt(),
                arfcn = nrarfcn,
                band = bandInfo.bandLabel,
                duplex = bandInfo.duplexMode,
                dlFrequencyMhz = bandInfo.downlinkMhz,
                ulFrequencyMhz = bandInfo.uplinkMhz,
                bandwidthKhz = svcBwKhz,
                rsrp = rsrp,
                rsrq = rsrq,
                sinr = sinr,
                rssi = null,
                asu = rsrp?.let { (it + 140).coerceIn(0, 97) },
                signalLevel = signalLevel,
                cqi = null,
                timingAdvance = null,
                taDistanceMeters = null,
                cellAgeMs = ageMs
            )
        }

        // ── 4G LTE ──────────────────────────────────────────────────────────
        if (info is CellInfoLte) {
            val id = info.cellIdentity
            val sig = info.cellSignalStrength

            val earfcn = id.earfcn.validInt()
            val bands = if (Build.VERSION.SDK_INT >= 30) id.bands else null
            val bandInfo = ArfcnBandMapper.resolveLteEarfcn(earfcn, bands)

            // The 28-bit ECI holds a 20-bit eNB id above an 8-bit local cell id. E.g. 2560003
            // gives eNB 10000 and cell 3.
            val eci = id.ci.validInt()?.toLong()
            val enb = eci?.let { it shr 8 }
            val localId = eci?.let { (it and 0xFF).toInt() }

            // The identity's bandwidth exists only on API 28+ and is normalized to kHz, with
            // invalid values becoming null.
            val idBwKhz = if (Build.VERSION.SDK_INT >= 28)
                normalizeLteNrBandwidthKhz(id.bandwidth) else null
            val svcBwKhz = if (info.isRegistered) serviceStateBandwidthsKhz.firstOrNull() else null
            // The identity's own bandwidth wins; the first service-state entry is used only for
            // registered cells that lack it.
            val bwKhz = idBwKhz ?: svcBwKhz

            // Below API 26 the generic dBm reading stands in for RSRP, and RSRQ, SNR and CQI are
            // null.
            val rsrp = (if (Build.VERSION.SDK_INT >= 26) sig.rsrp else sig.dbm).validInt()
            val rsrq = if (Build.VERSION.SDK_INT >= 26) sig.rsrq.validInt() else null
            val sinr = if (Build.VERSION.SDK_INT >= 26) sig.rssnr.validInt() else null
            val rssi = if (Build.VERSION.SDK_INT >= 29) sig.rssi.validInt() else null
            val cqi = if (Build.VERSION.SDK_INT >= 26) sig.cqi.validInt() else null
            // The range is derived only for TA values 0..1282, e.g. TA 10 gives 781 m. A TA
            // outside that range leaves the distance null, but the TA itself is still reported.
            val ta = sig.timingAdvance.validInt()
            // Each LTE timing-advance step corresponds to about 78.12 m.
            val rangeM = ta?.takeIf { it in 0..1282 }?.let { (it * 78.12).roundToInt() }

            // The cell's own MCC and MNC strings are available only on API 28+.
            val mccMnc = if (Build.VERSION.SDK_INT >= 28) {
                val mccString = id.mccString
                val mncString = id.mncString
                if (!mccString.isNullOrBlank() && !mncString.isNullOrBlank())
                    "$mccString-$mncString" else defaultMccMnc
            } else defaultMccMnc

            val operatorName = if (Build.VERSION.SDK_INT >= 28) {
                id.operatorAlphaShort?.toString()?.takeIf { it.isNotBlank() } ?: operatorFallback
            } else operatorFallback

            // asu takes the platform ASU level first and otherwise derives it from RSRP as in the
            // NR branch; signalLevel holds the 0–4 bar.
            val signalLevel = sig.asuLevel.validInt() ?: rsrp?.let { (it + 140).coerceIn(0, 97) }
            val normalizedSignal = sig.level.validInt()

            return CellMeasurement(
                simSlot = simSlot,
                radioTech = RadioTech.LTE,
                isRegistered = info.isRegistered,
                mccMnc = mccMnc,
                operatorName = operatorName.ifBlank { "Carrier" }.let { normalizeOperatorName(it) },
                cellId = eci,
                enbId = enb,
                localCellId = localId,
                pci = id.pci.validInt(),
                tac = id.tac.validInt(),
                arfcn = earfcn,
                band = bandInfo.bandLabel,
                duplex = bandInfo.duplexMode,
                dlFrequencyMhz = bandInfo.downlinkMhz,
                ulFrequencyMhz = bandInfo.uplinkMhz,
                bandwidthKhz = bwKhz,
                rsrp = rsrp,
                rsrq = rsrq,
                sinr = sinr,
                rssi = rssi,
                asu = signalLevel,
                signalLevel = normalizedSignal,
                cqi = cqi,
                timingAdvance = ta,
                taDistanceMeters = rangeM,
                cellAgeMs = ageMs
            )
        }

        // ── 3G UMTS ─────────────────────────────────────────────────────────
        if (info is CellInfoWcdma) {
            // For 3G, operator and MCC-MNC come only from the fallbacks. The dBm value fills both
            // rsrp and rssi, the scrambling code goes into pci and the LAC into tac.
            val id = info.cellIdentity
            val sig = info.cellSignalStrength
            val dbm = sig.dbm.validInt()
            val operator = normalizeOperatorName(operatorFallback.ifBlank { "Carrier" })
            // Band, duplex and bandwidth are fixed as "UMTS", FDD and 5,000 kHz, and no
            // frequencies are derived.
            return CellMeasurement(
                simSlot = simSlot,
                radioTech = RadioTech.WCDMA,
                isRegistered = info.isRegistered,
                mccMnc = defaultMccMnc,
                operatorName = operator,
                cellId = id.cid.validInt()?.toLong(),
                enbId = null,
                localCellId = null,
                pci = id.psc.validInt(),
                tac = id.lac.validInt(),
                arfcn = id.uarfcn.validInt(),
                band = "UMTS",
                duplex = "FDD",
                dlFrequencyMhz = null,
                ulFrequencyMhz = null,
                bandwidthKhz = 5_000,
                rsrp = dbm,
                rsrq = null,
                sinr = null,
                rssi = dbm,
                asu = sig.asuLevel.validInt(),
                signalLevel = sig.level.validInt(),
                cqi = null,
                timingAdvance = null,
                taDistanceMeters = null,
                cellAgeMs = ageMs
            )
        }

        // ── 2G GSM ──────────────────────────────────────────────────────────
        if (info is CellInfoGsm) {
            // GSM mirrors the 3G branch: BSIC is stored as pci, LAC as tac, and bandwidth is a
            // fixed 200 kHz.
            val id = info.cellIdentity
            val sig = info.cellSignalStrength
            val dbm = sig.dbm.validInt()
            // Timing advance is read only on API 26+, and no distance is derived from it for GSM.
            val ta = if (Build.VERSION.SDK_INT >= 26) sig.timingAdvance.validInt() else null
            val operator = normalizeOperatorName(operatorFallback.ifBlank { "Carrier" })
            return CellMeasurement(
                simSlot = simSlot,
                radioTech = RadioTech.GSM,
                isRegistered = info.isRegistered,
                mccMnc = defaultMccMnc,
                operatorName = operator,
                cellId = id.cid.validInt()?.toLong(),
                enbId = null,
                localCellId = null,
                pci = id.bsic.validInt(),
                tac = id.lac.validInt(),
                arfcn = id.arfcn.validInt(),
                band = "GSM",
                duplex = "FDD",
                dlFrequencyMhz = null,
                ulFrequencyMhz = null,
                bandwidthKhz = 200,
                rsrp = dbm,
                rsrq = null,
                sinr = null,
                rssi = dbm,
                asu = sig.asuLevel.validInt(),
                signalLevel = sig.level.validInt(),
                cqi = null,
                timingAdvance = ta,
                taDistanceMeters = null,
                cellAgeMs = ageMs
            )
        }

        // Any other CellInfo subtype ends here and is skipped by the caller.
        return null
    }

    /**
     * Reads LOCAL mobile/cellular IP from LinkProperties of any
     * TRANSPORT_CELLULAR network.
     */
    private fun readLocalCellularIp(): String? {
        val cm = connectivityManager ?: return null
        @Suppress("DEPRECATION")
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue
            val link = cm.getLinkProperties(net) ?: continue
            // A routable address is preferred; otherwise the first listed one is used, even if it
            // is loopback or link-local.
            val address = link.linkAddresses
                .asSequence()
                .map { it.address }
                .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                ?: link.linkAddresses.firstOrNull()?.address
            if (address != null) {
                return address.hostAddress
            }
        }
        return null
    }

    /** Public IP resolver — cached for 90 seconds. */
    private fun resolvePublicIpIfDue(): String? {
        val now = System.currentTimeMillis()
        // The cache is used only when a value exists. While no lookup has succeeded, every call
        // tries the network again.
        if (cachedPublicIp != null && now - lastPublicIpLookupMs < 90_000) {
            return cachedPublicIp
        }
        lastPublicIpLookupMs = now
        // On an exception, a non-2xx response or a blank body, the previously cached IP is
        // returned, which may be null. The call blocks for up to the client's timeouts.
        return runCatching {
            val request = Request.Builder().url("https://api64.ipify.org?format=text").build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.trim()?.takeIf { it.isNotBlank() }
                } else null
            }
        }.getOrNull()?.also { cachedPublicIp = it }
            ?: cachedPublicIp
    }

    // ── Throughput test ─────────────────────────────────────────────────────
    suspend fun runThroughputTest(targetHost: String, targetUrl: String): ThroughputTestResult =
        withContext(Dispatchers.IO) {
            // Passing null keeps the probe's zero throughput fields. A probe less than 5 s old is
            // reused instead of run again.
            val latencyResult = measureLatencyIfDue(targetUrl, null)
            var downloadMbps = 0.0
            var bytesTransferred = 0L
            var note = "Completed"

            // Any exception, including a timeout mid-download, leaves downloadMbps at 0 and stores
            // the exception message in the note.
            runCatching {
                val startMs = System.currentTimeMillis()
                val request = Request.Builder().url(targetUrl).build()
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body
                        if (body != null) {
                            // The whole body is read into memory, and bytesTransferred counts all
                            // of it.
                            val bytes = body.bytes()
                            bytesTransferred += bytes.size.toLong()
                            // The duration includes connection setup and response headers, not
                            // only the body transfer.
                            val durationSec = (System.currentTimeMillis() - startMs) / 1000.0
                            // A duration of 50 ms or less, or an empty body, leaves speed at 0.
                            // E.g. 2,500,000 bytes in 2.0 s gives 20,000,000 bits / 2,000,000 = 10
                            // Mbps.
                            if (durationSec > 0.05 && bytes.isNotEmpty()) {
                                downloadMbps = (bytes.size * 8.0) / (durationSec * 1_000_000.0)
                            }
                        }
                    } else note = "HTTP ${response.code}"
                }
            }.onFailure { note = it.message ?: "Network unreachable" }

            // A failed download still returns a result, and the latency fields come from the probe
            // either way.
            ThroughputTestResult(
                timestamp = System.currentTimeMillis(),
                downloadMbps = downloadMbps,
                uploadMbps = null, // Upload is not measured by this test.
                latencyMs = latencyResult.latencyMs,
                jitterMs = latencyResult.jitterMs,
                packetLossPct = latencyResult.packetLossPct,
                targetHost = targetHost,
                testMethod = "OkHttp Active Test",
                bytesTransferred = bytesTransferred,
                statusNote = note
            )
        }

    /**
     * Lightweight latency-only probe against [syncEndpointUrl] that returns
     * RTT, jitter and packet loss. Throughput fields are taken from
     * [previousResult] when one is given.
     *
     * Each ping uses [pingClient] (1.5 s connect/read/write timeout, no retry)
     * and the whole probe is bounded by a 4.5 s timeout. A result is returned
     * even after total failure (100% packet loss). Probe results are reused
     * for 5 seconds unless [force] is set.
     */
    suspend fun measureLatencyIfDue(
        syncEndpointUrl: String,
        previousResult: ThroughputTestResult?,
        force: Boolean = false
    ): ThroughputTestResult = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Within 5 s of the last probe attempt, the cached result is reused unless force is set.
        if (!force && cachedLatencyProbe != null && now - lastLatencyProbeMs < 5_000L) {
            return@withContext mergeLatencyWithThroughput(cachedLatencyProbe!!, previousResult)
        }
        lastLatencyProbeMs = now

        // samples holds each reachable round trip in ms; failed counts attempts that threw or
        // returned false.
        val samples = mutableListOf<Double>()
        var failed = 0
        // Hard ceiling on the whole 4-sample loop. The calls block and do not see the coroutine's
        // cancellation, so the same ceiling is also each call's deadline.
        val deadlineNanos = System.nanoTime() + 4_500_000_000L
        // The four attempts run one after another and share one 4.5 s budget.
        withTimeoutOrNull(4_500L) {
            repeat(4) {
                val startMs = System.currentTimeMillis()
                val ok = runCatching {
                    // OPTIONS with no body, so reaching the endpoint does not download content.
                    val request = Request.Builder().url(syncEndpointUrl).method("OPTIONS", null).build()
                    // Any status from 200 to 599 counts as reachable, since only the round trip
                    // matters. Exceptions, including the deadline, count as failures.
                    pingClient.newCall(request).apply { timeout().deadlineNanoTime(deadlineNanos) }
                        .execute().use { it.isSuccessful || it.code in 200..599 }
                }.getOrDefault(false)
                // RTT is wall-clock ms around the whole call, so it includes connection setup when
                // a connection is opened.
                if (ok) samples.add((System.currentTimeMillis() - startMs).toDouble())
                else failed++
            }
        }

        val stats = computePingStats(samples, totalAttempts = 4, failedCount = failed)
        // When every attempt fails, latency and jitter are reported as 0 with 100% loss and the
        // note "Unreachable".
        val rtt = stats.avgMs ?: 0.0

        cachedLatencyProbe = ThroughputTestResult(
            timestamp = now,
            downloadMbps = 0.0,
            uploadMbps = 0.0,
            latencyMs = rtt.roundToLong(),
            jitterMs = stats.jitterMs ?: 0.0,
            packetLossPct = stats.lossPct,
            targetHost = runCatching {
                // A URL that cannot be parsed gives the host "api".
                java.net.URL(syncEndpointUrl).host
            }.getOrDefault("api"),
            testMethod = "Latency Probe",
            bytesTransferred = 0L,
            statusNote = if (stats.avgMs != null) "Probe OK" else "Unreachable"
        )
        mergeLatencyWithThroughput(cachedLatencyProbe!!, previousResult)
    }

    /**
     * RTT, jitter, loss, host and note come from latencyResult; only download, upload and byte
     * count come from previousResult. With no previous result, the latency result is returned
     * unchanged.
     */
    internal fun mergeLatencyWithThroughput(
        latencyResult: ThroughputTestResult,
        previousResult: ThroughputTestResult?
    ): ThroughputTestResult {
        if (previousResult == null) return latencyResult
        return latencyResult.copy(
            downloadMbps = previousResult.downloadMbps,
            uploadMbps = previousResult.uploadMbps,
            bytesTransferred = previousResult.bytesTransferred
        )
    }

    private fun buildDebugStats(
        testsRun: Int,
        testsSkipped: Int,
        dataUsedTodayMb: Double,
        dailyLimitMb: Int
    ): RadioDebugStats {
        val sorted = recentAgesMs.sorted()
        // Index size/2 picks the upper middle for even sizes, e.g. [100, 200, 300, 400] gives 300.
        // An empty window gives null.
        val medianAge: Long? = if (sorted.isNotEmpty()) sorted[sorted.size / 2] else null
        return RadioDebugStats(
            withRsrp = withRsrp,
            withoutRsrp = withoutRsrp,
            oldCellRejected = oldCellRejected,
            staleNrRejected = staleNrRejected,
            bandMismatch = bandMismatch,
            medianCellAgeMs = medianAge,
            medianSignalAgeMs = medianAge, // equals observed median
            testsRun = testsRun,
            testsSkipped = testsSkipped,
            dataUsedTodayMb = dataUsedTodayMb,
            dailyLimitMb = dailyLimitMb
        )
    }

    /**
     * Maps several carrier name spellings, matched case-insensitively, to fixed labels, and blank
     * or no-service variants to "No Service". Rules are checked in order, so the first match wins;
     * anything else is returned trimmed with its original case.
     */
    private fun normalizeOperatorName(raw: String): String {
        val t = raw.trim()
        val lower = t.lowercase(Locale.US)
        return when {
            lower.contains("airtel")                         -> "Airtel"
            lower.startsWith("jio") || "| jio" in lower      -> "Jio"
            lower.startsWith("bsnl")                         -> "BSNL"
            lower.startsWith("vi ") || lower in setOf("vi", "vodafone in", "idea") -> "Vi"
            lower.isEmpty() || lower == "no service" || lower == "no_service" -> "No Service"
            else -> t
        }
    }

    // Values up to 400 are treated as MHz and converted to kHz.
    private fun normalizeLteNrBandwidthKhz(raw: Int): Int? {
        // Zero, negative and sentinel values give null. Values up to 400 are scaled, e.g. 20
        // becomes 20000 kHz, while 15000 stays 15000.
        if (raw <= 0 || raw == Int.MAX_VALUE || raw == Int.MIN_VALUE) return null
        return if (raw <= 400) raw * 1000 else raw
    }

    /**
     * Int.MAX_VALUE is the platform's unavailable marker for cell fields, and MIN_VALUE is treated
     * the same way.
     */
    private fun Int.validInt(): Int? = if (this == Int.MIN_VALUE || this == Int.MAX_VALUE) null else this
    private fun Long.validLong(): Long? = if (this == Long.MAX_VALUE || this == Long.MIN_VALUE) null else this

    companion object {
        /**
         * Aggregates a ping burst into summary metrics:
         *
         *  - minMs    ← lowest reachable RTT (best case)
         *  - avgMs    ← arithmetic mean
         *  - maxMs    ← worst-case spike
         *  - jitterMs ← mean inter-sample absolute delta
         *  - lossPct  ← failed / total × 100
         *
         * If [rttsMs] is empty (100% loss) every RTT field is null and
         * lossPct == 100. Jitter requires ≥2 successful samples; with a
         * single sample it collapses to 0 rather than nulling out.
         */
        fun computePingStats(
            rttsMs: List<Double>,
            totalAttempts: Int,
            failedCount: Int
        ): PingSummaryStats {
            // A total below 1 is treated as 1 and failures are clamped to 0..total, so loss stays
            // within 0..100.
            val safeTotal = totalAttempts.coerceAtLeast(1)
            val safeFailed = failedCount.coerceIn(0, safeTotal)
            val loss = (safeFailed * 100.0) / safeTotal
            // An empty sample list forces 100% loss whatever failedCount says.
            if (rttsMs.isEmpty()) {
                return PingSummaryStats(
                    minMs = null, avgMs = null, maxMs = null, jitterMs = null,
                    lossPct = 100.0
                )
            }
            val min = rttsMs.min()
            val max = rttsMs.max()
            // E.g. [40, 60, 50] with 4 attempts and 1 failure gives min 40, max 60, avg 50, jitter
            // (20 + 10) / 2 = 15 and loss 25%.
            val avg = rttsMs.sum() / rttsMs.size
            // Jitter follows sample order, so the same values in another order can give a
            // different result.
            val jitter = if (rttsMs.size >= 2) {
                var diffSum = 0.0
                for (i in 1 until rttsMs.size) {
                    diffSum += kotlin.math.abs(rttsMs[i] - rttsMs[i - 1])
                }
                diffSum / (rttsMs.size - 1)
            } else 0.0
            return PingSummaryStats(
                minMs = min, avgMs = avg, maxMs = max,
                jitterMs = jitter, lossPct = loss
            )
        }
    }

    /**
     * The RTT fields are null only when no sample succeeded, and lossPct is then 100.
     */
    data class PingSummaryStats(
        val minMs: Double?,
        val avgMs: Double?,
        val maxMs: Double?,
        val jitterMs: Double?,
        val lossPct: Double
    )
}

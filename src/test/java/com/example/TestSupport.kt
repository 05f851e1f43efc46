package com.example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.GeoSigDatabase
import com.example.data.local.SurveyDao
import com.example.data.local.TelemetryReadingEntity
import com.example.data.local.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

// Shared test set-up: the app as the manifest starts it, and telephony and location input fed
// through Robolectric's shadows.

val app: GeoSigApplication get() = ApplicationProvider.getApplicationContext()

fun grantAppPermissions() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_BASIC_PHONE_STATE,
)

fun lteCell(
    rsrp: Int,
    operator: String = "Airtel",
    earfcn: Int = 1300,
    ci: Int = 256_003,
    registered: Boolean = true,
    ageMs: Long = 0,
): CellInfoLte = CellInfoLteBuilder.newBuilder()
    .setRegistered(registered)
    .setTimeStampNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000)
    .setCellIdentity(
        CellIdentityLteBuilder.newBuilder().setMcc("404").setMnc("45").setCi(ci).setPci(101).setTac(7)
            .setEarfcn(earfcn).setShortOperatorName(operator).build()
    )
    .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(12).build())
    .build()

fun feedCells(vararg cells: CellInfo) {
    val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    telephony.setAllCellInfo(cells.toList())
    telephony.setCallbackCellInfos(cells.toList())
}

fun feedLocation(lat: Double, lon: Double) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 4f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
}

/**
 * Room and DataStore are process-wide singletons that outlive one Robolectric test: empty both so
 * each test starts as a fresh install.
 */
fun resetAppState(): Unit = runBlocking {
    withContext(Dispatchers.IO) { GeoSigDatabase.getInstance(app).clearAllTables() }
    app.dataStore.edit { it.clear() }
    Unit
}

/**
 * Runs what is posted to the main looper, such as telephony callbacks on the main executor, and
 * moves its clock on a little so that delays on the main thread elapse; Compose's waitUntil does
 * neither by itself.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))

val dao: SurveyDao get() = GeoSigDatabase.getInstance(app).surveyDao()

/** A stored reading as the repository writes it; each test sets what it looks at. */
fun reading(
    rsrp: Int? = -95,
    operator: String = "Airtel",
    timestamp: Long = System.currentTimeMillis(),
    lat: Double? = 16.5,
    lon: Double? = 80.6,
    synced: Boolean = false,
    syncedAt: Long? = null,
) = TelemetryReadingEntity(
    clientId = "1234567890", timestamp = timestamp, simSlot = 1, operatorName = operator, mccMnc = "404-45",
    networkType = "LTE", rsrp = rsrp, rsrq = -10, sinr = 12, rssi = null, asu = null, signalLevel = null, cqi = null,
    timingAdvance = null, taDistanceMeters = null, pci = 101, tac = 7, cellId = 256_003, enbId = 1000, localCellId = 3,
    band = "B3", arfcn = 1300, duplex = "FDD", bandwidthKhz = null, dlFreqMhz = 1815.0, ulFreqMhz = 1720.0,
    latitude = lat, longitude = lon, altitude = null, gpsAccuracyMeters = 4f, speedMps = null, bearingDeg = null,
    locationProvider = "gps", gnssUsedSats = 7, gnssTotalSats = 12, localIp = null, publicIp = null, neighborCount = 0,
    status = "LIVE", isSynced = synced, syncedAt = syncedAt,
)

/**
 * A stand-in for the sync server that answers by path: /health for the latency probe, POSTs with
 * [syncResponse], GETs of readings with [readingsBody].
 */
fun syncServer(syncResponse: MockResponse, readingsBody: String = """{"readings":[]}""") = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when {
            request.path == "/health" -> MockResponse().setBody("ok")
            request.method == "POST" -> syncResponse
            else -> MockResponse().setBody(readingsBody)
        }
    }
    start()
}

/** The requests that [server] received, health probes left out. */
fun MockWebServer.appRequests(): List<RecordedRequest> =
    generateSequence { takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.filter { it.path != "/health" }.toList()

/**
 * Resets the app's stores (and grants its permissions) before the activity rule starts the app.
 * Robolectric makes a new Application for each test, but lifecycle's AndroidViewModelFactory keeps
 * the first one in a static, and FileProvider caches the first one's cache folder: dropping both
 * gives each test's view model and exports that test's application.
 */
class FreshAppRule(private val grant: Boolean = true) : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        resetAppState()
        if (grant) grantAppPermissions()
    }
}

/**
 * Scrolls to the node and runs its click action. A tap at its place could miss: the live snapshot
 * can lay the screen out anew between the scroll and the tap.
 */
fun SemanticsNodeInteraction.scrollToAndClick() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

/** Waits for [text] on screen, running the main looper meanwhile. */
fun AndroidComposeTestRule<*, *>.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { idleMainLooper(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], running the main looper meanwhile. */
fun AndroidComposeTestRule<*, *>.await(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { idleMainLooper(); condition() }

/** Waits for the snackbar with [text], then dismisses it as a user would so the next can show. */
fun AndroidComposeTestRule<*, *>.awaitSnackbar(text: String) {
    awaitText(text)
    onNodeWithContentDescription("Dismiss").performClick()
    await { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}

/**
 * Runs [block] off the main thread and keeps the main looper running until it ends. DataStore runs
 * an edit's transform in its caller's context, so a runBlocking on the main thread can wait forever
 * behind an edit that the app's own view model started there.
 */
fun <T> offMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) idleMainLooper()
    return runBlocking { result.await() }
}

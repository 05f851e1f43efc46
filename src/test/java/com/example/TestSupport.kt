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
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.GeoSigDatabase
import com.example.data.local.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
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
 * Runs what is posted to the main looper, such as telephony callbacks on the main executor, which
 * Compose's waitUntil does not run by itself.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

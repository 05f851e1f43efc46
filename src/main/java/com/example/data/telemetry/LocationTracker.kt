/*
 * Keeps the latest platform location fix and a GNSS used/seen satellite count in memory. Both are
 * fed by listeners that run on the main looper. ensureGnssListening must be called before lastFix
 * or gnssStatus change. getCurrentLocation then picks the newest of that fix and each enabled
 * provider's cached location and converts it to a LocationPoint, leaving optional fields null when
 * the platform marks them absent. lastFix and listening are volatile because the listener writes
 * on the main thread, while callers may read from another thread.
 */
package com.example.data.telemetry

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.example.domain.model.GnssStatusSummary
import com.example.domain.model.LocationPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Location fixes and GNSS satellite counts from the platform LocationManager. Without location
 * permission nothing is registered and no fix is returned; nothing here throws.
 */
@SuppressLint("MissingPermission")
class LocationTracker(private val context: Context) {

    /**
     * `as?` yields null when the service is missing, and each method then returns early.
     */
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Holds the default summary until the first satellite callback arrives.
     */
    private val _gnssStatus = MutableStateFlow(GnssStatusSummary())
    val gnssStatus: StateFlow<GnssStatusSummary> = _gnssStatus.asStateFlow()

    @Volatile private var lastFix: Location? = null
    @Volatile private var listening = false

    /**
     * This only stores the raw fix; conversion waits until getCurrentLocation.
     */
    private val locationListener = LocationListener { location -> lastFix = location }

    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // Counts satellites flagged as used out of all reported. For example, 12 seen with 7
            // flagged gives used = 7 and total = 12.
            val used = (0 until status.satelliteCount).count { status.usedInFix(it) }
            _gnssStatus.value = GnssStatusSummary(usedSatellites = used, totalSatellites = status.satelliteCount)
        }
    }

    /**
     * Either fine or coarse permission is enough to register and to read fixes.
     */
    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Registers once, for updates from every enabled provider and for GNSS status. Until the
     * permission is granted each call tries again.
     */
    @Synchronized
    fun ensureGnssListening() {
        val manager = locationManager ?: return
        // Because of @Synchronized, this check and the write below run under one lock, so
        // concurrent callers register at most once.
        if (listening || !hasLocationPermission()) return
        // If a registration throws, listening stays false and the next call tries again.
        runCatching {
            val looper = Looper.getMainLooper()
            // Only enabled providers are listed, and the passive one is skipped. Each is asked for
            // updates every 1000 ms with no minimum distance, delivered on the main looper.
            manager.getProviders(true)
                .filter { it != LocationManager.PASSIVE_PROVIDER }
                .forEach { manager.requestLocationUpdates(it, 1_000L, 0f, locationListener, looper) }
            // The Handler on the same looper delivers GNSS callbacks on the main thread, as with
            // location updates.
            manager.registerGnssStatusCallback(gnssCallback, Handler(looper))
            listening = true
        }
    }

    /** The freshest fix among the last update and each provider's last known location. */
    fun getCurrentLocation(): LocationPoint? {
        val manager = locationManager ?: return null
        if (!hasLocationPermission()) return null
        // A failed lookup gives an empty list, so lastFix alone can still answer.
        val known = runCatching {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
        }.getOrDefault(emptyList())
        // The latest time wins, whatever the provider or accuracy. The result is null when neither
        // a cached location nor lastFix exists.
        val freshest = (known + listOfNotNull(lastFix)).maxByOrNull { it.time } ?: return null
        // The has-checks turn absent altitude, accuracy, speed and bearing into null rather than
        // the platform's 0.
        return LocationPoint(
            latitude = freshest.latitude,
            longitude = freshest.longitude,
            altitude = freshest.altitude.takeIf { freshest.hasAltitude() },
            accuracyMeters = freshest.accuracy.takeIf { freshest.hasAccuracy() },
            speedMps = freshest.speed.takeIf { freshest.hasSpeed() },
            bearingDeg = freshest.bearing.takeIf { freshest.hasBearing() },
            provider = freshest.provider ?: "FUSED",
            timestamp = freshest.time,
        )
    }
}

/*
 * Uploads locally stored telemetry readings to a sync server as one JSON batch and reads readings
 * back from the same server. Both suspend methods switch to the IO dispatcher and return a Result,
 * so validation errors, HTTP failures and thrown exceptions come back as failures instead of
 * propagating. The JSON setup, HTTP client and Retrofit service are built once per instance and
 * shared by both calls. Uploads filter the readings, map each one to a transfer object with a UTC
 * ISO timestamp, and report how many the server took.
 */
package com.example.data.network

import android.os.Build
import com.example.data.local.TelemetryReadingEntity
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class TelemetryUploader {
    /**
     * KotlinJsonAdapterFactory is added last, so any adapters registered earlier on the builder
     * take precedence over reflection.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * A slow server fails a call after these limits, and the exception ends up inside the returned
     * Result.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    /**
     * Retrofit needs a base URL, but each call here also passes a full URL string built from its
     * own arguments.
     */
    private val api = Retrofit.Builder()
        .baseUrl("https://telemetry.example/")
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(TelemetryApiService::class.java)

    suspend fun uploadBatch(
        endpointUrl: String,
        clientId: String,
        readings: List<TelemetryReadingEntity>
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Every exception thrown below, including the two explicit ones, becomes Result.failure.
        runCatching {
            val url = endpointUrl.trim()
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                throw IllegalArgumentException("Server sync URL must start with http:// or https://")
            }

            // A new formatter is built on each call, so concurrent uploads never share one; for
            // example, timestamp 0 formats as 1970-01-01T00:00:00.000Z.
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // Only readings with RSRP, excluding the emulator operator and T-Mobile
            val filteredReadings = readings.filter { reading ->
                val op = reading.operatorName.trim().lowercase(Locale.US)
                // Operator names are trimmed and lowercased first, so " Android Virtual Operator "
                // is excluded as well.
                reading.rsrp != null &&
                    op != "android virtual operator" &&
                    !op.startsWith("t-mobile")
            }
            // When nothing passes the filter, no request is sent and the call succeeds with 0.
            if (filteredReadings.isEmpty()) return@runCatching 0

            // The manufacturer and model are joined with a space.
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val payload = SyncBatchPayload(
                client_id = clientId,
                app_version = "42.0",
                device_model = deviceName,
                readings = filteredReadings.map { r ->
                    ReadingSyncDto(
                        recorded_at_ms = r.timestamp,
                        recorded_at_iso = isoFormat.format(Date(r.timestamp)),
                        sim_slot = r.simSlot,
                        operator_name = r.operatorName,
                        mcc_mnc = r.mccMnc,
                        network_type = r.networkType,
                        rsrp = r.rsrp,
                        rsrq = r.rsrq,
                        sinr = r.sinr,
                        rssi = r.rssi,
                        asu = r.asu,
                        signal_level = r.signalLevel,
                        cqi = r.cqi,
                        timing_advance = r.timingAdvance,
                        ta_distance_m = r.taDistanceMeters,
                        pci = r.pci,
                        tac = r.tac,
                        cell_id = r.cellId,
                        enb_id = r.enbId,
                        local_cell_id = r.localCellId,
                        band = r.band,
                        arfcn = r.arfcn,
                        duplex = r.duplex,
                        bandwidth_khz = r.bandwidthKhz,
                        dl_freq_mhz = r.dlFreqMhz,
                        ul_freq_mhz = r.ulFreqMhz,
                        latitude = r.latitude,
                        longitude = r.longitude,
                        altitude = r.altitude,
                        gps_accuracy_m = r.gpsAccuracyMeters,
                        speed_mps = r.speedMps,
                        bearing_deg = r.bearingDeg,
                        location_provider = r.locationProvider,
                        gnss_sats_used = r.gnssUsedSats,
                        gnss_sats_total = r.gnssTotalSats,
                        local_ip = r.localIp,
                        public_ip = r.publicIp,
                        neighbor_count = r.neighborCount,
                        status = r.status,
                        cell_age_ms = r.cellAgeMs,
                        latency_ms = r.latencyMs,
                        ping_min_ms = r.pingMinMs,
                        ping_avg_ms = r.pingAvgMs,
                        ping_max_ms = r.pingMaxMs,
                        jitter_ms = r.jitterMs,
                        packet_loss_pct = r.packetLossPct,
                        latency_test_method = r.latencyTestMethod,
                        download_mbps = r.downloadMbps,
                        throughput_host = r.throughputHost
                    )
                }
            )

            // The trimmed URL is sent, not the raw endpointUrl argument.
            val response = api.syncBatch(url, payload)
            if (!response.isSuccessful) {
                // Any non-2xx status becomes a failure carrying the status code and message.
                throw IllegalStateException("Server HTTP ${response.code()}: ${response.message()}")
            }
            // Prefers the server's inserted count, then accepted, and otherwise returns the number
            // of readings sent.
            response.body()?.inserted ?: response.body()?.accepted ?: filteredReadings.size
        }
    }

    suspend fun fetchServerReadings(
        syncEndpointUrl: String,
        sinceMs: Long? = null,
        limit: Int = 2000
    ): Result<List<ReadingSyncDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val base = syncEndpointUrl.trim().removeSuffix("/sync").removeSuffix("/")
            val query = buildString {
                // The limit is clamped, so 0 becomes 1 and 20000 becomes 15000.
                append("?limit=${limit.coerceIn(1, 15_000)}")
                // A null, zero or negative sinceMs leaves since_ms out, so the server applies no
                // lower time bound.
                if (sinceMs != null && sinceMs > 0) {
                    append("&since_ms=$sinceMs")
                }
            }
            val readUrl = when {
                base.endsWith("/api/v1") -> "$base/readings$query"
                else -> "$base/api/v1/readings$query"
            }
            val response = api.fetchReadings(readUrl)
            if (!response.isSuccessful) {
                throw IllegalStateException("Server HTTP ${response.code()}: ${response.message()}")
            }
            // A successful response with no body, or a body without readings, yields an empty list
            // rather than a failure.
            response.body()?.readings ?: emptyList()
        }
    }
}

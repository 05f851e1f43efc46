/*
 * Downloads the target URL once, reporting the time to headers as latency and the body read rate
 * as download speed. Every failure is caught and written to the note, so a result is always
 * returned. The single latency sample fills min, avg and max with zero jitter, and loss is 0 or
 * 100 percent depending on whether headers arrived.
 */
package com.example.data.telemetry

import android.os.SystemClock
import com.example.domain.model.ThroughputTestResult
import okhttp3.Request

internal suspend fun CellTelemetryReader.runThroughput(
    targetHost: String,
    targetUrl: String
): ThroughputTestResult {
    var downloadMbps: Double? = null
    var bytesTransferred = 0L
    var latencyMs: Long? = null
    var note: String = "Completed"

    runCatching {
        val start = SystemClock.elapsedRealtime()
        val request = Request.Builder()
            .url(targetUrl)
            .build()
        httpClient.newCall(request).execute().use { response ->
            val afterHeaders = SystemClock.elapsedRealtime()
            // Floored at 1 ms, so a latency that is present is never zero.
            latencyMs = (afterHeaders - start).coerceAtLeast(1L)

            response.body?.let { body ->
                val buffer = ByteArray(16 * 1024)
                val stream = body.byteStream()
                val downloadStart = SystemClock.elapsedRealtime()
                var read: Int
                while (stream.read(buffer).also { read = it } > 0) {
                    bytesTransferred += read.toLong()
                }
                val downloadEnd = SystemClock.elapsedRealtime()
                // The duration is floored at 1 ms to avoid division by zero; e.g. 2,000,000 bytes
                // in 500 ms gives 16,000,000 bits / 0.5 s = 32 Mbps.
                val durationSeconds = ((downloadEnd - downloadStart).coerceAtLeast(1L)) / 1000.0
                if (bytesTransferred > 0) {
                    downloadMbps = (bytesTransferred.toDouble() * 8.0) / (durationSeconds * 1_000_000.0)
                }
            }

            // Non-2xx responses still report their measured figures; only the note records the
            // status code.
            if (!response.isSuccessful) {
                note = "HTTP ${response.code}"
            }
        }
    }.onFailure { throwable ->
        note = throwable.message ?: "Network unreachable"
    }

    return ThroughputTestResult(
        targetHost = targetHost,
        latencyMs = latencyMs,
        downloadMbps = downloadMbps,
        uploadMbps = null,
        bytesTransferred = bytesTransferred,
        timestamp = System.currentTimeMillis(),
        statusNote = note,
        pingMinMs = latencyMs?.toDouble(),
        pingAvgMs = latencyMs?.toDouble(),
        pingMaxMs = latencyMs?.toDouble(),
        jitterMs = 0.0,
        packetLossPct = if (latencyMs != null) 0.0 else 100.0,
        testMethod = "HTTPS_DOWNLINK"
    )
}

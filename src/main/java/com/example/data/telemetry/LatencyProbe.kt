/*
 * Measures round-trip latency to the configured sync host's health endpoint with four sequential
 * GET requests, throttled to once every 10 seconds unless forced. The newest probe is cached on
 * the reader through cachedLatencyProbe and lastLatencyProbeMs, and it is merged with earlier
 * throughput figures through mergeLatencyWithThroughput.
 */
package com.example.data.telemetry

import com.example.domain.model.ThroughputTestResult
import okhttp3.Request
import java.net.URI
import kotlin.math.roundToInt

internal suspend fun CellTelemetryReader.measureLatency(
    force: Boolean,
    previousResult: ThroughputTestResult?,
    syncEndpointUrl: String
): ThroughputTestResult? {
    val now = System.currentTimeMillis()
    // Inside the 10 s window the cached probe is reused, and null is returned if no probe has been
    // cached yet.
    if (!force && now - lastLatencyProbeMs < 10000) {
        return cachedLatencyProbe?.let { mergeLatencyWithThroughput(it, previousResult) }
    }
    // The timestamp is set before probing, so a probe that fails still throttles the next call.
    lastLatencyProbeMs = now

    val cleanUrl = syncEndpointUrl.trim()
    val uri = runCatching { URI(cleanUrl) }.getOrNull()
    
    // Unparsable or non-http(s) URLs fall back to https and a default host; authority keeps any
    // port, while hostOnly drops it.
    val protocol = uri?.scheme?.takeIf { it == "http" || it == "https" } ?: "https"
    val host = uri?.authority?.takeIf { it.isNotBlank() } ?: "telemetry.example"
    val hostOnly = uri?.host ?: host

    val pingUrl = "$protocol://$host/health"
    val connLabel = if (protocol == "https") "HTTPS_KEEPALIVE" else "HTTP_KEEPALIVE"

    val numSamples = 4
    val rttsMs = mutableListOf<Double>()
    var failures = 0

    for (i in 0 until numSamples) {
        val request = Request.Builder().url(pingUrl).get().build()
        val t0 = System.nanoTime()
        val success = runCatching {
            pingClient.newCall(request).execute().use { response ->
                response.body?.close()
                // Any status below 500 counts as reachable, because only the round trip is being
                // timed.
                response.isSuccessful || (response.code in 200..499)
            }
        }.getOrDefault(false)
        val t1 = System.nanoTime()
        val rttMs = (t1 - t0) / 1e6
        if (success) {
            rttsMs.add(rttMs)
        } else {
            failures++
        }
    }

    // Only when all four samples succeed is the first RTT discarded and the sample count lowered
    // to 3; with any failure, all 4 attempts count toward loss.
    val stableRtts = if (rttsMs.size >= 4) rttsMs.drop(1) else rttsMs
    val totalSamples = if (rttsMs.size >= 4) numSamples - 1 else numSamples

    val stats = CellTelemetryReader.computePingStats(stableRtts, totalSamples, failures)
    val newLatencyResult = ThroughputTestResult(
        targetHost = hostOnly,
        latencyMs = stats.avgMs?.roundToInt()?.toLong(),
        downloadMbps = previousResult?.downloadMbps,
        uploadMbps = previousResult?.uploadMbps,
        bytesTransferred = previousResult?.bytesTransferred ?: 0L,
        timestamp = System.currentTimeMillis(),
        statusNote = if (stats.avgMs != null) "Probe OK" else "Unreachable",
        pingMinMs = stats.minMs,
        pingAvgMs = stats.avgMs,
        pingMaxMs = stats.maxMs,
        jitterMs = stats.jitterMs,
        packetLossPct = stats.lossPct,
        testMethod = connLabel
    )
    cachedLatencyProbe = newLatencyResult
    return mergeLatencyWithThroughput(newLatencyResult, previousResult)
}

/*
 * Holds one throughput test outcome: host, byte count, timestamp and note are required, while
 * latency, speeds, ping statistics, jitter, loss and method may be null.
 */
package com.example.domain.model

data class ThroughputTestResult(
    val targetHost: String,
    val latencyMs: Long?,
    val downloadMbps: Double?,
    val uploadMbps: Double?,
    val bytesTransferred: Long,
    val timestamp: Long,
    val statusNote: String,
    val pingMinMs: Double? = null,
    val pingAvgMs: Double? = null,
    val pingMaxMs: Double? = null,
    val jitterMs: Double? = null,
    val packetLossPct: Double? = null,
    val testMethod: String? = null
)

/*
 * Holds user settings and per-day usage counters as one immutable value, so an update means making
 * a new copy.
 */
package com.example.data.local

/**
 * The defaults are a blank client ID, a 500 MB daily limit and one-second sampling.
 */
data class AppPreferences(
    val clientId: String = "",
    val syncEndpointUrl: String = "https://sync.example/api/v1/sync",
    val throughputTarget: ThroughputTarget = ThroughputTarget.CLOUDFLARE,
    val dailyLimitMb: Int = 500,
    val dataUsedTodayMb: Double = 0.0,
    val testsRunToday: Int = 0,
    val testsSkippedToday: Int = 0,
    val samplingIntervalSeconds: Int = 1,
    val continuousRecordingEnabled: Boolean = true,
    val autoResumeOnBoot: Boolean = true
)

package com.example.domain.model

/**
 * Debug counters.
 */
data class RadioDebugStats(
    val withRsrp: Int = 0,
    val withoutRsrp: Int = 0,
    val oldCellRejected: Int = 0,
    val staleNrRejected: Int = 0,
    val bandMismatch: Int = 0,
    val medianSignalAgeMs: Long? = null,
    val medianCellAgeMs: Long? = null,
    val testsRun: Int = 0,
    val testsSkipped: Int = 0,
    val dataUsedTodayMb: Double = 0.0,
    val dailyLimitMb: Int = 500,
)

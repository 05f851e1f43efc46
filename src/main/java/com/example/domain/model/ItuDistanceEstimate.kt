package com.example.domain.model

/**
 * Labeled result for display (values in meters / dBm / dB).
 */
data class ItuDistanceEstimate(
    val scenario: ItuScenario,
    val measuredRsrpDbm: Int?,
    val eirpPerReDbm: Double,
    val freqGhz: Double,
    val pathLossDb: Double?,
    val estimatedDistanceM: Double?,
    val distanceLowSigmaM: Double?,
    val distanceHighSigmaM: Double?,
    val pathLossExponent: Double,
    val isWithinValidRange: Boolean,
)

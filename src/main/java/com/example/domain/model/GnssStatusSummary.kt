/*
 * Counts satellites in use and in total, both zero when built without arguments.
 */
package com.example.domain.model

data class GnssStatusSummary(
    val usedSatellites: Int = 0,
    val totalSatellites: Int = 0
)

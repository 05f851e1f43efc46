/*
 * Holds one position fix, where only latitude and longitude are required.
 */
package com.example.domain.model

/**
 * timestamp defaults to the wall-clock time in milliseconds at construction.
 */
data class LocationPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    val accuracyMeters: Float? = null,
    val speedMps: Float? = null,
    val bearingDeg: Float? = null,
    val provider: String = "FUSED",
    val timestamp: Long = System.currentTimeMillis(),
)

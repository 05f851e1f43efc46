/*
 * Holds one moment's SIM, cell, IP, location, GNSS, debug and throughput readings as an immutable
 * value; the nullable fields may be absent.
 */
package com.example.domain.model

/**
 * Only errorNote has a default, so every other field must be passed.
 */
data class LiveTelemetrySnapshot(
    val timestamp: Long,

    // SIM
    val simSlots: List<SimSlotState>,
    val selectedSimSlot: Int,

    // Radio
    val servingCell: CellMeasurement?,
    val neighborCells: List<CellMeasurement>,

    // IP
    val localCellularIp: String?,
    val publicCellularIp: String?,

    // GNSS
    val location: LocationPoint?,
    val gnssStatus: GnssStatusSummary,

    // Debug stats
    val debugStats: RadioDebugStats,

    // Throughput
    val lastThroughput: ThroughputTestResult?,

    val errorNote: String? = null,
)

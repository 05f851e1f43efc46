/*
 * Room entity for the telemetry_readings table. Each row holds one sample: the SIM and operator,
 * signal and cell measurements, location and satellite counts, IP addresses, latency and
 * throughput results, and a sync flag with its time.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The unique index on clientId means a second row with a clientId already stored violates the
 * index. Lookups by clientId can use it rather than scanning the table.
 */
@Entity(
    tableName = "telemetry_readings",
    indices = [androidx.room.Index(value = ["clientId"], unique = true)]
)
/**
 * Leaving id at 0 lets Room generate the key on insert. Nullable columns store NULL when a value
 * is missing. Later fields default to null, and isSynced to false, so rows start unsynced.
 */
data class TelemetryReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientId: String,
    val timestamp: Long,
    val simSlot: Int,
    val operatorName: String,
    val mccMnc: String,
    val networkType: String,

    // Signal KPIs
    val rsrp: Int?,
    val rsrq: Int?,
    val sinr: Int?,
    val rssi: Int?,
    val asu: Int?,
    val signalLevel: Int?,
    val cqi: Int?,
    val timingAdvance: Int?,
    val taDistanceMeters: Int?,

    // Cell Info
    val pci: Int?,
    val tac: Int?,
    val cellId: Long?,
    val enbId: Long?,
    val localCellId: Int?,
    val band: String,
    val arfcn: Int?,
    val duplex: String,
    val bandwidthKhz: Int?,
    val dlFreqMhz: Double?,
    val ulFreqMhz: Double?,

    // GPS Location
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val gpsAccuracyMeters: Float?,
    val speedMps: Float?,
    val bearingDeg: Float?,
    val locationProvider: String?,
    val gnssUsedSats: Int,
    val gnssTotalSats: Int,

    // IP Info
    val localIp: String?,
    val publicIp: String?,

    // Neighbors count
    val neighborCount: Int,

    // Status
    val status: String,

    // Cell age
    val cellAgeMs: Long? = null,

    // Latency
    val latencyMs: Long? = null,
    val pingMinMs: Double? = null,
    val pingAvgMs: Double? = null,
    val pingMaxMs: Double? = null,
    val jitterMs: Double? = null,
    val packetLossPct: Double? = null,
    val latencyTestMethod: String? = null,

    // Throughput
    val downloadMbps: Double? = null,
    val throughputHost: String? = null,

    val isSynced: Boolean = false,
    val syncedAt: Long? = null
)

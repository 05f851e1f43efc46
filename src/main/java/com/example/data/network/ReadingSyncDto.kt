/*
 * Holds one signal reading as a flat JSON record for syncing: SIM and operator identity, radio
 * metrics, cell identity and frequencies, GNSS location, IP addresses, neighbor count and optional
 * latency and download test results. Because no per-field JSON names are set, the snake_case
 * property names are used as the JSON keys.
 */
package com.example.data.network

import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter for this class at build time. Properties with a null default may be
 * absent from incoming JSON and then take that default.
 */
@JsonClass(generateAdapter = true)
data class ReadingSyncDto(
    val recorded_at_ms: Long,
    val recorded_at_iso: String,
    val sim_slot: Int,
    val operator_name: String,
    val mcc_mnc: String,
    val network_type: String,
    val rsrp: Int?, val rsrq: Int?, val sinr: Int?, val rssi: Int?, val asu: Int?, val signal_level: Int?,
    val cqi: Int?, val timing_advance: Int?, val ta_distance_m: Int?,
    val pci: Int?, val tac: Int?, val cell_id: Long?, val enb_id: Long?, val local_cell_id: Int?,
    val band: String, val arfcn: Int?, val duplex: String, val bandwidth_khz: Int?,
    val dl_freq_mhz: Double?, val ul_freq_mhz: Double?,
    val latitude: Double?, val longitude: Double?, val altitude: Double?,
    val gps_accuracy_m: Float?, val speed_mps: Float?, val bearing_deg: Float?,
    val location_provider: String?, val gnss_sats_used: Int, val gnss_sats_total: Int,
    val local_ip: String?, val public_ip: String?,
    val neighbor_count: Int,
    val status: String,
    val cell_age_ms: Long? = null,
    val latency_ms: Long? = null,
    val ping_min_ms: Double? = null, val ping_avg_ms: Double? = null, val ping_max_ms: Double? = null,
    val jitter_ms: Double? = null, val packet_loss_pct: Double? = null, val latency_test_method: String? = null,
    val download_mbps: Double? = null,
    val throughput_host: String? = null
)

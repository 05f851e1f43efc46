/*
 * Carries one cell's identity, radio frequency and signal readings for a single SIM slot as an
 * immutable value with structural equality.
 */
package com.example.domain.model

/**
 * Numeric readings are nullable, but the band, duplex, operator and code strings are never null.
 */
data class CellMeasurement(
    val simSlot: Int,
    val radioTech: RadioTech,
    val isRegistered: Boolean,
    val mccMnc: String,
    val operatorName: String,
    val cellId: Long?,
    val enbId: Long?,
    val localCellId: Int?,
    val pci: Int?,
    val tac: Int?,
    val arfcn: Int?,
    val band: String,
    val duplex: String,
    val dlFrequencyMhz: Double?,
    val ulFrequencyMhz: Double?,
    val bandwidthKhz: Int?,
    val rsrp: Int?,
    val rsrq: Int?,
    val sinr: Int?,
    val rssi: Int?,
    val asu: Int?,
    val signalLevel: Int?,
    val cqi: Int?,
    val timingAdvance: Int?,
    val taDistanceMeters: Int?,
    val cellAgeMs: Long?
)

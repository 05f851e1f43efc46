package com.example.domain.model

/**
 * Single RSRP sample captured during a shadow-fading measurement run.
 */
data class ShadowSample(
    val index: Int,
    val timestampMs: Long,
    val rsrpDbm: Int,
    val radioTech: RadioTech,
    val band: String,
    val pci: Int?,
    val operatorName: String,
)

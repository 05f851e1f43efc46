/*
 * Defines one Room row in decision_logs that records a decision for a SIM slot, together with its
 * network, cell and location context.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "decision_logs")
data class DecisionLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val simSlot: Int,
    val decision: String,
    val networkType: String,
    val pci: Int?,
    val rsrp: Int?,
    val latitude: Double?,
    val longitude: Double?,
    val gpsAccuracyMeters: Float?,
    val gnssUsedSats: Int,
    val gnssTotalSats: Int,
    val details: String
)

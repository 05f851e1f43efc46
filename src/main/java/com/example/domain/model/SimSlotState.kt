/*
 * Holds one SIM slot's subscription, operator, network type and service flag.
 */
package com.example.domain.model

data class SimSlotState(
    val slotNumber: Int,
    val subscriptionId: Int,
    val operatorName: String,
    val mccMnc: String,
    val networkType: String,
    val hasService: Boolean,
)

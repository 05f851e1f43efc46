package com.example.domain.model

/**
 * User-selectable ITU inputs: scenario + optional EIRP/RE override.
 * If no EIRP override is set, the scenario default EIRP/RE is used.
 */
data class ItuChannelUiState(
    val selectedScenario: ItuScenario = ItuScenario.UMA,
    /** If null, use [ItuScenario.defaultEirpPerReDbm]. */
    val customEirpPerReDbm: Double? = null,
    /** Manual frequency fallback (GHz) when carrier freq is unknown. */
    val fallbackFreqGhz: Double = 1.8,
) {
    /**
     * Only null falls back to the scenario default; an explicit 0.0 override is kept as 0.0 dBm.
     */
    fun effectiveEirpDbm(): Double = customEirpPerReDbm ?: selectedScenario.defaultEirpPerReDbm
}

package com.example.domain.model

/**
 * UI state of a shadow-fading capture run.
 */
data class ShadowLabUiState(
    val samples: List<ShadowSample> = emptyList(),
    val stats: ShadowFadingStats = ShadowFadingStats(),
    val targetCount: Int = TARGET_SHADOW_SAMPLES,
    val isCapturing: Boolean = false,
    val isCompleted: Boolean = false,
    val skippedNoRsrp: Int = 0,
    val intervalMs: Long = 250L,
    val lastCapturedSample: ShadowSample? = null,
)

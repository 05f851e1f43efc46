package com.example.domain.model

/** Aggregated shadow-fading statistics (RSRP dBm). */
data class ShadowFadingStats(
    val sampleCount: Int = 0,
    val skippedNoRsrp: Int = 0,
    val targetCount: Int = TARGET_SHADOW_SAMPLES,
    val meanDbm: Double = 0.0,
    val stdDevDb: Double = 0.0,
    val varianceDb2: Double = 0.0,
    val medianDbm: Double = 0.0,
    val minDbm: Int = 0,
    val maxDbm: Int = 0,
    val p10Dbm: Double = 0.0,
    val p90Dbm: Double = 0.0,
    val fadeMarginDb: Double = 0.0,
    val within1SigmaPct: Double = 0.0,
    val within2SigmaPct: Double = 0.0,
    val binWidthDb: Int = 2,
    val bins: List<HistogramBin> = emptyList(),
    val regimeLabel: String = "Awaiting samples"
)

/*
 * Turns a batch of RSRP samples into summary statistics, a histogram and a shadowing-regime label,
 * and provides normal-curve helpers for overlaying a fitted Gaussian on that histogram.
 * computeStats sorts the readings once and reuses that list for the percentiles, min and max. The
 * mean and sample standard deviation drive the sigma-coverage percentages and the regime label,
 * while the range sets the bin width. The object keeps no state, so its functions can be called in
 * any order.
 */
package com.example.domain.model

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pure shadow-fading statistics for RSRP (dBm).
 */
object ShadowFadingCalculator {

    /**
     * Empty input returns a stats object of defaults that still carries the skip count and target,
     * so callers can show progress before any sample arrives.
     */
    fun computeStats(
        samples: List<ShadowSample>,
        skippedNoRsrp: Int = 0,
        targetCount: Int = TARGET_SHADOW_SAMPLES
    ): ShadowFadingStats {
        if (samples.isEmpty()) {
            return ShadowFadingStats(
                sampleCount = 0,
                skippedNoRsrp = skippedNoRsrp,
                targetCount = targetCount
            )
        }

        // Sorting here is required because percentileSorted, first and last all assume ascending
        // order.
        val rsrp = samples.map { it.rsrpDbm }.sorted()
        val n = rsrp.size
        val mean = rsrp.sumOf { it.toDouble() } / n
        val variance =
            if (n > 1) {
                // Sample variance divides by n - 1, and a single sample has no spread, so its
                // variance is set to 0.
                rsrp.sumOf { (it - mean) * (it - mean) } / (n - 1)
            } else {
                0.0
            }
        val stdDev = sqrt(variance)
        val median = percentileSorted(rsrp, 0.5)
        val p10 = percentileSorted(rsrp, 0.10)
        val p90 = percentileSorted(rsrp, 0.90)
        val minD = rsrp.first()
        val maxD = rsrp.last()
        // Fade margin is how far the mean sits above the 10th percentile, clamped so it is never
        // negative.
        val fadeMargin = max(0.0, mean - p10)

        val within1 =
            if (stdDev > 1e-6) {
                rsrp.count { abs(it - mean) <= stdDev }.toDouble() * 100.0 / n
            } else {
                // With near-zero spread every sample equals the mean, so all of them count as
                // within one sigma.
                100.0
            }
        val within2 =
            if (stdDev > 1e-6) {
                rsrp.count { abs(it - mean) <= 2.0 * stdDev }.toDouble() * 100.0 / n
            } else {
                100.0
            }

        val range = maxD - minD
        val binWidthDb = when {
            range <= 10 -> 1
            range <= 32 -> 2
            else -> 3
        }

        // Bin edges are aligned to multiples of the bin width, padded by one bin on each side,
        // with at least five bins in total.
        val lo = floor((minD - binWidthDb).toDouble() / binWidthDb).toInt() * binWidthDb
        var hi = ceil((maxD + binWidthDb).toDouble() / binWidthDb).toInt() * binWidthDb
        // Example: min = max = -90 gives width 1, lo -91 and hi -89; since -89 ≤ -87, hi becomes
        // -86, giving five bins.
        if (hi <= lo + binWidthDb * 4) {
            hi = lo + binWidthDb * 5
        }

        val bins = mutableListOf<HistogramBin>()
        var binStart = lo
        while (binStart < hi) {
            val binEnd = binStart + binWidthDb
            val count = rsrp.count { v -> v >= binStart && v < binEnd }
            // Density is the count divided by n times the width, so bar areas sum to 1 and share
            // normalPdf's scale.
            val density = count.toDouble() / (n.toDouble() * binWidthDb.toDouble())
            bins.add(HistogramBin(binStart, binEnd, count, density))
            binStart = binEnd
        }

        return ShadowFadingStats(
            sampleCount = n,
            skippedNoRsrp = skippedNoRsrp,
            targetCount = targetCount,
            meanDbm = mean,
            stdDevDb = stdDev,
            varianceDb2 = variance,
            medianDbm = median,
            minDbm = minD,
            maxDbm = maxD,
            p10Dbm = p10,
            p90Dbm = p90,
            fadeMarginDb = fadeMargin,
            within1SigmaPct = within1,
            within2SigmaPct = within2,
            binWidthDb = binWidthDb,
            bins = bins,
            regimeLabel = classifyShadowingRegime(n, stdDev)
        )
    }

    /** Normal PDF at `x` with mean/σ (for overlay curve). */
    fun normalPdf(x: Double, mean: Double, stdDev: Double): Double {
        if (stdDev <= 1e-6) return 0.0
        val z = (x - mean) / stdDev
        return exp(-0.5 * z * z) / (sqrt(2.0 * PI) * stdDev)
    }

    fun expectedBinCount(
        x: Double,
        mean: Double,
        stdDev: Double,
        sampleCount: Int,
        binWidthDb: Int
    ): Double {
        if (sampleCount <= 0 || stdDev <= 1e-6 || binWidthDb <= 0) return 0.0
        // Scaling by sample count and bin width turns the density into samples per bin, the same
        // unit as HistogramBin counts.
        return normalPdf(x, mean, stdDev) * sampleCount * binWidthDb
    }

    private fun percentileSorted(sorted: List<Int>, fraction: Double): Double {
        if (sorted.isEmpty()) return 0.0
        if (sorted.size == 1) return sorted[0].toDouble()
        // Interpolates linearly between neighbours: with five samples and 0.10, pos is 0.4, giving
        // 0.6 of the first value plus 0.4 of the second.
        val pos = fraction.coerceIn(0.0, 1.0) * (sorted.size - 1)
        val lo = floor(pos).toInt()
        val hi = ceil(pos).toInt()
        if (lo == hi) return sorted[lo].toDouble()
        val w = pos - lo
        return sorted[lo] * (1.0 - w) + sorted[hi] * w
    }

    private fun classifyShadowingRegime(sampleCount: Int, stdDevDb: Double): String {
        // Fewer than ten samples are labelled as still collecting, whatever their spread.
        if (sampleCount < 10) return "Collecting baseline"
        return when {
            stdDevDb < 1.5 -> "Static / LOS channel (σ < 1.5 dB)"
            stdDevDb < 4.0 -> "Light clutter shadowing (1.5–4 dB)"
            stdDevDb < 8.0 -> "Typical urban/suburban shadow fading (4–8 dB)"
            else -> "Heavy NLOS / deep shadow fading (σ ≥ 8 dB)"
        }
    }

    fun formatSignedDbm(value: Double): String =
        String.format(Locale.US, "%.1f dBm", value)

    fun roundNearestDbm(value: Double): Int = value.roundToInt()
}

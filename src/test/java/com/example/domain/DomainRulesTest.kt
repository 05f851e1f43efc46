/*
 * Checks the pure calculators against hand-worked numbers: shadow-fading statistics over RSRP
 * samples, ITU path loss and its inversion to distance, channel-to-band mapping and ping
 * statistics. Each test calls one calculator object directly with plain inputs, so no Android
 * runtime or running app is involved.
 */
package com.example.domain

import com.example.data.telemetry.ArfcnBandMapper
import com.example.data.telemetry.CellTelemetryReader
import com.example.domain.model.ItuPathLossCalculator
import com.example.domain.model.ItuScenario
import com.example.domain.model.RadioTech
import com.example.domain.model.ShadowFadingCalculator
import com.example.domain.model.ShadowSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.log10

// The pure rules behind the Shadow Lab, the ITU channel and the cell reader.
class DomainRulesTest {
    /**
     * Builds one sample per RSRP value, passing i + 1 and i as a Long as the first two arguments
     * and fixed values for the rest, so only the RSRP differs between samples.
     */
    private fun samples(vararg rsrp: Int) =
        rsrp.mapIndexed { i, v -> ShadowSample(i + 1, i.toLong(), v, RadioTech.LTE, "B3", 1, "Airtel") }

    @Test fun shadowStatsUseSampleVarianceAndInterpolatedPercentiles() {
        // Sorted, the samples are -100, -95, -90, -85, -80; the 10th and 90th percentiles sit 0.4
        // and 3.6 positions into that list (0.1 and 0.9 of n - 1) and are interpolated between
        // neighbours.
        val stats = ShadowFadingCalculator.computeStats(samples(-100, -90, -95, -85, -80))
        assertEquals(-90.0, stats.meanDbm, 1e-9)
        assertEquals(62.5, stats.varianceDb2, 1e-9) // 250 / (5 - 1)
        assertEquals(-90.0, stats.medianDbm, 1e-9)
        assertEquals(-98.0, stats.p10Dbm, 1e-9) // 0.6·(-100) + 0.4·(-95)
        assertEquals(-82.0, stats.p90Dbm, 1e-9)
        // Median minus p10: -90 - (-98) = 8.
        assertEquals(8.0, stats.fadeMarginDb, 1e-9)
        // Sigma is sqrt(62.5) ≈ 7.91, so only -95, -90 and -85 lie within one sigma of -90, giving
        // 3 of 5.
        assertEquals(60.0, stats.within1SigmaPct, 1e-9)
        assertEquals("Collecting baseline", stats.regimeLabel)
    }

    @Test fun histogramBinWidthFollowsTheRangeAndKeepsFiveBins() {
        // Zero range still gives 1 dB bins, five of them starting one bin below the value, and
        // zero spread counts every sample as within two sigma.
        val flat = ShadowFadingCalculator.computeStats(samples(-90, -90))
        assertEquals(1, flat.binWidthDb)
        assertEquals(listOf(-91, -90, -89, -88, -87), flat.bins.map { it.binStartDbm })
        assertEquals(2, flat.bins.single { it.binStartDbm == -90 }.count)
        assertEquals(100.0, flat.within2SigmaPct, 1e-9)

        // Ranges of 40, 20 and 0 dB give widths 3, 2 and 1; bin starts align to the width, and
        // density times width sums to one over the bins.
        val wide = ShadowFadingCalculator.computeStats(samples(-120, -100, -80))
        assertEquals(3, wide.binWidthDb)
        assertEquals(0, wide.bins.first().binStartDbm % 3)
        assertEquals(1.0, wide.bins.sumOf { it.density * wide.binWidthDb }, 1e-9)
        assertEquals(2, ShadowFadingCalculator.computeStats(samples(-100, -80)).binWidthDb)
    }

    @Test fun regimeThresholdsAndExpectedCounts() {
        // Ten samples alternating between -90 - spread and -90 + spread have mean -90 and sample
        // sigma spread·sqrt(10/9): about 0, 2.1, 5.3 and 9.5 dB for the four calls.
        fun regime(spread: Int) = ShadowFadingCalculator.computeStats(
            samples(*IntArray(10) { if (it % 2 == 0) -90 - spread else -90 + spread })
        ).regimeLabel
        assertTrue(regime(0).startsWith("Static"))
        assertTrue(regime(2).startsWith("Light"))
        assertTrue(regime(5).startsWith("Typical"))
        assertTrue(regime(9).startsWith("Heavy"))
        // A zero sigma yields 0 instead of dividing by zero; with the first two arguments equal,
        // the count is n · width · 1/sqrt(2πσ²).
        assertEquals(0.0, ShadowFadingCalculator.expectedBinCount(-90.0, -90.0, 0.0, 10, 1), 0.0)
        assertEquals(10 * 2 / kotlin.math.sqrt(2 * Math.PI * 4.0), ShadowFadingCalculator.expectedBinCount(-90.0, -90.0, 2.0, 10, 2), 1e-9)
    }

    @Test fun ituUmiAndMacroModelsInvertTheirOwnPathLoss() {
        val umiPl = ItuPathLossCalculator.pathLossDb(ItuScenario.UMI, 100.0, 1.8)
        // At 100 m the distance term is 36.7·log10(100); the UMi exponent is that slope divided by
        // ten.
        assertEquals(22.7 + 26 * log10(1.8) + 36.7 * 2, umiPl, 1e-9)
        assertEquals(3.67, ItuPathLossCalculator.pathLossExponent(ItuScenario.UMI), 0.0)
        assertEquals((43.42 - 3.1 * log10(25.0)) / 10, ItuPathLossCalculator.pathLossExponent(ItuScenario.UMA), 1e-9)
        for (scenario in ItuScenario.entries) {
            val pl = ItuPathLossCalculator.pathLossDb(scenario, 500.0, 2.1)
            assertEquals(500.0, ItuPathLossCalculator.invertDistanceMeters(scenario, pl, 2.1), 1e-6)
        }
        assertTrue(ItuPathLossCalculator.pathLossDb(ItuScenario.UMA, 500.0, 2.1) > ItuPathLossCalculator.pathLossDb(ItuScenario.RMA, 500.0, 2.1))
    }

    @Test fun ituInversionClampsAndEstimateSpreadsBySigma() {
        // Inversion is clamped at both ends: zero loss gives 1 m, and an impossible 500 dB gives
        // 10^5.5 m.
        assertEquals(1.0, ItuPathLossCalculator.invertDistanceMeters(ItuScenario.UMA, 0.0, 1.8), 0.0)
        assertEquals(Math.pow(10.0, 5.5), ItuPathLossCalculator.invertDistanceMeters(ItuScenario.UMA, 500.0, 1.8), 1e-6)

        // Without an EIRP argument, -100 dBm means a 132 dB loss (32 + 100); the spread bounds
        // invert 132 ∓ 6 dB, so the low distance comes from the smaller loss.
        val estimate = ItuPathLossCalculator.estimate(ItuScenario.UMA, -100, 1.8)
        assertEquals(132.0, estimate.pathLossDb!!, 0.0)
        val low = ItuPathLossCalculator.invertDistanceMeters(ItuScenario.UMA, 126.0, 1.8)
        val high = ItuPathLossCalculator.invertDistanceMeters(ItuScenario.UMA, 138.0, 1.8)
        assertEquals(low, estimate.distanceLowSigmaM!!, 1e-9)
        assertEquals(high, estimate.distanceHighSigmaM!!, 1e-9)
        assertTrue(estimate.isWithinValidRange)
        assertFalse(ItuPathLossCalculator.estimate(ItuScenario.UMI, -40, 1.8).isWithinValidRange)
        assertNull(ItuPathLossCalculator.estimate(ItuScenario.UMA, null, 1.8).estimatedDistanceM)

        assertEquals("--", ItuPathLossCalculator.formatDistance(null))
        // 999.6 m stays in metres and rounds to 1000, so the switch to kilometres is decided on
        // the unrounded value.
        assertEquals("1000 m", ItuPathLossCalculator.formatDistance(999.6))
        assertEquals("1.50 km", ItuPathLossCalculator.formatDistance(1500.0))
    }

    @Test fun lteAndNrChannelsMapToBands() {
        val b3 = ArfcnBandMapper.resolveLteEarfcn(1300)
        assertEquals("B3", b3.bandLabel)
        assertEquals(1815.0, b3.downlinkMhz!!, 1e-9)
        assertEquals(1720.0, b3.uplinkMhz!!, 1e-9)
        assertEquals("FDD", b3.duplexMode)
        assertEquals("TDD", ArfcnBandMapper.resolveLteEarfcn(39700).duplexMode)
        // 2700 resolves only with a band hint; the hint also names a channel far out of range, and
        // a null channel falls back to the technology name.
        assertEquals("B66", ArfcnBandMapper.resolveLteEarfcn(2700, intArrayOf(66)).bandLabel)
        assertEquals("B?", ArfcnBandMapper.resolveLteEarfcn(2700).bandLabel)
        assertEquals("LTE", ArfcnBandMapper.resolveLteEarfcn(null).bandLabel)
        assertEquals("B7", ArfcnBandMapper.resolveLteEarfcn(Int.MAX_VALUE, intArrayOf(7)).bandLabel)

        // 3000 + 0.015·(636666 - 600000) = 3549.99 MHz; below, 363000 gives 0.005·363000 = 1815
        // MHz down in n3.
        val n78 = ArfcnBandMapper.resolveNrArfcn(636_666)
        assertEquals("n78", n78.bandLabel)
        assertEquals(3549.99, n78.downlinkMhz!!, 1e-6)
        assertEquals("TDD", n78.duplexMode)
        val n3 = ArfcnBandMapper.resolveNrArfcn(363_000)
        assertEquals("n3", n3.bandLabel)
        assertEquals(1720.0, n3.uplinkMhz!!, 1e-9)
        assertEquals("n41", ArfcnBandMapper.resolveNrArfcn(null, intArrayOf(41)).bandLabel)
        assertEquals("NR", ArfcnBandMapper.resolveNrArfcn(null).bandLabel)
        assertNull(ArfcnBandMapper.nrArfcnToMhz(3_300_000))
    }

    @Test fun pingStatsAverageJitterAndLoss() {
        // Jitter averages the gaps between consecutive replies: |50 - 40| and |45 - 50| give 7.5;
        // loss is 1 of 4 attempts.
        val stats = CellTelemetryReader.computePingStats(listOf(40.0, 50.0, 45.0), totalAttempts = 4, failedCount = 1)
        assertEquals(40.0, stats.minMs!!, 0.0)
        assertEquals(45.0, stats.avgMs!!, 1e-9)
        assertEquals(50.0, stats.maxMs!!, 0.0)
        assertEquals(7.5, stats.jitterMs!!, 1e-9)
        assertEquals(25.0, stats.lossPct, 0.0)
        assertEquals(0.0, CellTelemetryReader.computePingStats(listOf(30.0), 1, 0).jitterMs!!, 0.0)
        // Loss counts attempts without a reply, not only reported failures, so 0 replies out of 4
        // is 100 % with no average.
        val lost = CellTelemetryReader.computePingStats(emptyList(), totalAttempts = 4, failedCount = 0)
        assertNull(lost.avgMs)
        assertEquals(100.0, lost.lossPct, 0.0)
    }
}

package com.example.domain.model

import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * ITU-R M.2135 NLoS path-loss model (linear approximation) + simple inversion.
 *
 * Path loss is expressed as a closed-form linear function of log10(d), anchored at d0 = 1 m,
 * for quick distance estimation.
 *
 * **Caveat:** Real propagation depends on environment (indoor loss, foliage, street canyon).
 * Distances are **rough**, dominated by path-loss uncertainty and unknown EIRP/h_UT.
 */
object ItuPathLossCalculator {

    private data class LinearLogCoefficients(
        val interceptAt1mDb: Double,
        val slopePerDecade: Double,
    )

    /**
     * Path loss (dB) as linear in log10(d[m]).
     * Uses M.2135 RMa/UMa/UMi NLoS approximated into a single affine law in log10(d).
     */
    private fun coefficients(
        scenario: ItuScenario,
        freqGhz: Double,
        hBsM: Double = scenario.hBsDefaultM,
    ): LinearLogCoefficients {
        /**
         * Keeps log10(fc) finite and positive for zero, negative or very large inputs.
         */
        val safeFc = freqGhz.coerceIn(0.45, 100.0)
        /**
         * UMi returns before the height clamp, so hBsM, street width and building height never
         * affect it. At 1.8 GHz the intercept is 22.7 + 26·0.255 ≈ 29.3 dB.
         */
        if (scenario == ItuScenario.UMI) {
            // UMi NLoS: 36.7*log10(d) + 22.7 + 26*log10(fc)
            val intercept = 22.7 + 26.0 * log10(safeFc)
            val slope = 36.7
            return LinearLogCoefficients(intercept, slope)
        }

        val safeHbs = hBsM.coerceIn(5.0, 150.0)
        val w = scenario.streetWidthM
        val h = scenario.avgBuildingHeightM
        val hUt = scenario.hUtM

        // NLoS level at d = 1000 m in M.2135 log10 form, with slope B per decade of distance.
        val logHUt = log10(11.75 * hUt)
        /**
         * For hUt = 1.5 m this is 3.2·log10(17.625)² − 4.97 ≈ 0 dB, so the default user height
         * barely shifts the level.
         */
        val cUt = 3.2 * (logHUt * logHUt) - 4.97
        /**
         * For hBs = 25 m, B = 43.42 − 3.1·1.398 ≈ 39.09 dB per decade; for 35 m it is about 38.63.
         */
        val slopeB = 43.42 - 3.1 * log10(safeHbs)
        val heightRatio = h / safeHbs
        val interceptAt1000m = 161.04 - 7.1 * log10(w) + 7.5 * log10(h) -
            (24.37 - 3.7 * (heightRatio * heightRatio)) * log10(safeHbs) +
            20.0 * log10(safeFc) - cUt

        /**
         * The M.2135 form is anchored at 1000 m; log10(1000) = 3, so moving the anchor to 1 m
         * subtracts 3·B.
         */
        val interceptAt1m = interceptAt1000m - 3.0 * slopeB
        return LinearLogCoefficients(interceptAt1mDb = interceptAt1m, slopePerDecade = slopeB)
    }

    /** Path loss (dB) at the given distance, clamped to d >= 1 m. */
    fun pathLossDb(
        scenario: ItuScenario,
        distanceM: Double,
        freqGhz: Double,
        hBsM: Double = scenario.hBsDefaultM,
    ): Double {
        val safeD = distanceM.coerceAtLeast(1.0)
        val coeff = coefficients(scenario, freqGhz, hBsM)
        return coeff.interceptAt1mDb + coeff.slopePerDecade * log10(safeD)
    }

    /**
     * Omni-ish path loss exponent n such that PL ≈ L(1m) + 10*n*log10(d).
     */
    fun pathLossExponent(scenario: ItuScenario, hBsM: Double = scenario.hBsDefaultM): Double {
        // Matches the UMi slope of 36.7 / 10; neither branch depends on frequency.
        if (scenario == ItuScenario.UMI) return 3.67
        val slopeB = 43.42 - 3.1 * log10(hBsM.coerceIn(5.0, 150.0))
        return slopeB / 10.0
    }

    /** Invert path loss to distance (meters), clamped to [1 m, ~316 km]. */
    fun invertDistanceMeters(
        scenario: ItuScenario,
        pathLossDb: Double,
        freqGhz: Double,
        hBsM: Double = scenario.hBsDefaultM,
    ): Double {
        val coeff = coefficients(scenario, freqGhz, hBsM)
        // Path loss below the 1 m intercept gives a negative exponent, which is clamped to 0 so
        // the result is 1 m; the upper cap is 10^5.5 ≈ 316 km.
        val log10d = ((pathLossDb - coeff.interceptAt1mDb) / coeff.slopePerDecade)
            .coerceIn(0.0, 5.5) // ~316 km cap
        return 10.0.pow(log10d)
    }

    fun estimate(
        scenario: ItuScenario,
        rsrpDbm: Int?,
        freqGhz: Double,
        eirpPerReDbm: Double = scenario.defaultEirpPerReDbm,
    ): ItuDistanceEstimate {
        val safeFc = freqGhz.coerceIn(0.45, 100.0)
        val n = pathLossExponent(scenario)

        if (rsrpDbm == null) {
            return ItuDistanceEstimate(
                scenario = scenario,
                measuredRsrpDbm = null,
                eirpPerReDbm = eirpPerReDbm,
                freqGhz = safeFc,
                pathLossDb = null,
                estimatedDistanceM = null,
                distanceLowSigmaM = null,
                distanceHighSigmaM = null,
                pathLossExponent = n,
                isWithinValidRange = false,
            )
        }

        // EIRP per RE minus RSRP, e.g. 32 − (−100) = 132 dB.
        val pl = eirpPerReDbm - rsrpDbm
        // Uses the scenario's default base-station height, because hBsM is not passed.
        val dMed = invertDistanceMeters(scenario, pl, safeFc)

        // Shadowing ±σ in dB → distance spread (rough):
        val dLow = invertDistanceMeters(scenario, (pl - scenario.sigmaSfDb).coerceAtLeast(10.0), safeFc)
        val dHigh = invertDistanceMeters(scenario, pl + scenario.sigmaSfDb, safeFc)

        // Only the median is checked; the σ bounds may fall outside the scenario range.
        val inRange = dMed in scenario.minDistM..scenario.maxDistM

        return ItuDistanceEstimate(
            scenario = scenario,
            measuredRsrpDbm = rsrpDbm,
            eirpPerReDbm = eirpPerReDbm,
            freqGhz = safeFc,
            pathLossDb = pl,
            estimatedDistanceM = dMed,
            distanceLowSigmaM = dLow,
            distanceHighSigmaM = dHigh,
            pathLossExponent = n,
            isWithinValidRange = inRange,
        )
    }

    fun formatDistance(distanceM: Double?): String =
        when {
            distanceM == null || distanceM.isNaN() -> "--"
            // Locale.US keeps the decimal point; 999.6 m still prints "1000 m" because only values
            // ≥ 1000 switch to km.
            distanceM >= 1000.0 -> "%.2f km".format(Locale.US, distanceM / 1000.0)
            else -> "%.0f m".format(Locale.US, distanceM)
        }
}

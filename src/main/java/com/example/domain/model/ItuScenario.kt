/*
 * Fixed parameter sets read by ItuPathLossCalculator. Heights, street width and building height
 * set each scenario's path-loss line, sigmaSfDb widens the low/high distance spread, and
 * minDistM..maxDistM decides isWithinValidRange. defaultEirpPerReDbm applies when
 * ItuChannelUiState has no custom EIRP.
 */
package com.example.domain.model

/**
 * ITU-R M.2135 linearized NLoS path-loss scenarios.
 *
 * Each scenario defines: hBS, hUT, h (building), W (street), σ_SF (shadowing),
 * a default EIRP/RE and the distance range in which the estimate is considered valid.
 */
enum class ItuScenario(
    val shortCode: String,
    val title: String,
    val subtitle: String,
    val hBsDefaultM: Double,
    val hUtM: Double,
    val avgBuildingHeightM: Double,
    val streetWidthM: Double,
    val sigmaSfDb: Double,
    /** Typical EIRP/RE fallback (dBm) when carrier EIRP is unknown. */
    val defaultEirpPerReDbm: Double,
    val minDistM: Double,
    val maxDistM: Double,
    val formulaSummary: String,
) {
    /**
     * The calculator gives UMI fixed coefficients, so changing its height, building or street
     * values does not change its path loss.
     */
    UMI(
        shortCode = "UMi",
        title = "UMi NLoS",
        subtitle = "Urban Microcell",
        hBsDefaultM = 10.0,
        hUtM = 1.5,
        avgBuildingHeightM = 20.0,
        streetWidthM = 20.0,
        sigmaSfDb = 4.0,
        defaultEirpPerReDbm = 18.0,
        minDistM = 10.0,
        maxDistM = 2000.0,
        formulaSummary = "PL = 36.7·log10(d) + 22.7 + 26·log10(fc)",
    ),
    /**
     * hBsDefaultM 25 gives a slope of 43.42 - 3.1·log10(25) ≈ 39.09 dB per decade, so
     * pathLossExponent returns about 3.91.
     */
    UMA(
        shortCode = "UMa",
        title = "UMa NLoS",
        subtitle = "Urban Macrocell",
        hBsDefaultM = 25.0,
        hUtM = 1.5,
        avgBuildingHeightM = 20.0,
        streetWidthM = 20.0,
        sigmaSfDb = 6.0,
        defaultEirpPerReDbm = 32.0,
        minDistM = 10.0,
        maxDistM = 5000.0,
        formulaSummary = "ITU-R M.2135 UMa NLoS (hBS=25m, h=20m, W=20m)",
    ),
    SUMA(
        shortCode = "SUMa",
        title = "SUMa NLoS",
        subtitle = "Suburban Macro (SMa)",
        hBsDefaultM = 35.0,
        hUtM = 1.5,
        avgBuildingHeightM = 10.0,
        streetWidthM = 20.0,
        sigmaSfDb = 8.0,
        defaultEirpPerReDbm = 32.0,
        minDistM = 10.0,
        maxDistM = 5000.0,
        formulaSummary = "ITU-R M.2135 SMa/SUMa NLoS (hBS=35m, h=10m, W=20m)",
    ),
    /**
     * Shares hBsDefaultM 35 with SUMA, so both slopes are about 38.63 dB per decade. Only the
     * building-height terms move the intercept.
     */
    RMA(
        shortCode = "RMa",
        title = "RMa NLoS",
        subtitle = "Rural Macrocell",
        hBsDefaultM = 35.0,
        hUtM = 1.5,
        avgBuildingHeightM = 5.0,
        streetWidthM = 20.0,
        sigmaSfDb = 8.0,
        defaultEirpPerReDbm = 32.0,
        minDistM = 10.0,
        maxDistM = 10000.0,
        formulaSummary = "ITU-R M.2135 RMa NLoS (hBS=35m, h=5m, W=20m)",
    );
}

/*
 * A dBm histogram bin with its count and density.
 */
package com.example.domain.model

data class HistogramBin(
    val binStartDbm: Int,
    val binEndDbm: Int,
    val count: Int,
    val density: Double
) {
    /**
     * Dividing by 2.0 keeps the half on odd spans, so -101 and -90 give -95.5.
     */
    val midpointDbm: Double
        get() = (binStartDbm + binEndDbm) / 2.0
}

/*
 * Resolves a cellular channel number to a BandInfo holding band label, downlink and uplink
 * frequency in MHz, and duplex mode. The LTE path looks the EARFCN up in a fixed table of channel
 * ranges, each with a start frequency, a 0.1 MHz step and an uplink offset. The NR path first
 * converts the NR-ARFCN to a frequency with nrArfcnToMhz, then takes a label from the first
 * explicit band or a frequency range, then sets the uplink from that label. Only the first element
 * of an explicit band array is read, and only when it is positive; nothing is stored between
 * calls.
 */
package com.example.data.telemetry

/**
 * Maps LTE and 5G-NR channel numbers to band labels and frequencies.
 */
object ArfcnBandMapper {

    /**
     * Frequencies stay null when the band is known only from an explicit band number; TDD entries
     * carry the same value in both frequency fields.
     */
    data class BandInfo(
        val bandLabel: String,
        val downlinkMhz: Double?,
        val uplinkMhz: Double?,
        val duplexMode: String // "FDD", "TDD" or "--" when unknown
    )

    /**
     * Converts an LTE channel index (EARFCN) to its corresponding band metadata.
     * Computes the downlink frequency from each band's channel offset.
     * Falls back to the first explicit band number if the channel index is undefined or unmapped.
     */
    fun resolveLteEarfcn(earfcn: Int?, explicitBands: IntArray? = null): BandInfo {
        /**
         * Null, negative and Int.MAX_VALUE all mean no usable channel, so only a label is
         * returned: "B" plus the first explicit band, or "LTE" when that is missing, empty or not
         * positive.
         */
        if (earfcn == null || earfcn < 0 || earfcn == Int.MAX_VALUE) {
            val primaryBand = explicitBands?.firstOrNull()
            if (primaryBand != null && primaryBand > 0) {
                return BandInfo("B$primaryBand", null, null, "--")
            } else {
                return BandInfo("LTE", null, null, "--")
            }
        }

        /**
         * Each range computes start + (earfcn - first channel) * 0.1; for example 1300 falls in
         * B3, giving 1805 + 100 * 0.1 = 1815.0 MHz downlink and 1815.0 - 95.0 = 1720.0 MHz uplink.
         * Channels in the gaps between ranges, such as 2650..2749, reach the else branch.
         */
        val result = when (earfcn) {
            in 0..599 -> {
                val dl = 2110.0 + (earfcn - 0) * 0.1
                BandInfo("B1", dl, dl - 190.0, "FDD")
            }
            in 600..1199 -> {
                val dl = 1930.0 + (earfcn - 600) * 0.1
                BandInfo("B2", dl, dl - 80.0, "FDD")
            }
            in 1200..1949 -> {
                val dl = 1805.0 + (earfcn - 1200) * 0.1
                BandInfo("B3", dl, dl - 95.0, "FDD")
            }
            in 1950..2399 -> {
                val dl = 2110.0 + (earfcn - 1950) * 0.1
                BandInfo("B4", dl, dl - 400.0, "FDD")
            }
            in 2400..2649 -> {
                val dl = 869.0 + (earfcn - 2400) * 0.1
                BandInfo("B5", dl, dl - 45.0, "FDD")
            }
            in 2750..3449 -> {
                val dl = 2620.0 + (earfcn - 2750) * 0.1
                BandInfo("B7", dl, dl - 120.0, "FDD")
            }
            in 3450..3799 -> {
                val dl = 925.0 + (earfcn - 3450) * 0.1
                BandInfo("B8", dl, dl - 45.0, "FDD")
            }
            in 5010..5179 -> {
                val dl = 729.0 + (earfcn - 5010) * 0.1
                BandInfo("B12", dl, dl - 30.0, "FDD")
            }
            in 5180..5279 -> {
                val dl = 746.0 + (earfcn - 5180) * 0.1
                // B13, B14, B20 and B71 add their offset, so uplink lies above downlink; earfcn
                // 6300 gives 791 + 15 = 806.0 MHz downlink and 847.0 MHz uplink.
                BandInfo("B13", dl, dl + 31.0, "FDD")
            }
            in 5280..5379 -> {
                val dl = 758.0 + (earfcn - 5280) * 0.1
                BandInfo("B14", dl, dl + 30.0, "FDD")
            }
            in 6150..6449 -> {
                val dl = 791.0 + (earfcn - 6150) * 0.1
                BandInfo("B20", dl, dl + 41.0, "FDD")
            }
            in 9210..9659 -> {
                val dl = 758.0 + (earfcn - 9210) * 0.1
                BandInfo("B28", dl, dl - 55.0, "FDD")
            }
            in 37750..38249 -> {
                // TDD bands send and receive on one frequency, so the value fills both fields.
                val f = 2570.0 + (earfcn - 37750) * 0.1
                BandInfo("B38", f, f, "TDD")
            }
            in 38650..39649 -> {
                val f = 2300.0 + (earfcn - 38650) * 0.1
                BandInfo("B40", f, f, "TDD")
            }
            in 39650..41589 -> {
                val f = 2496.0 + (earfcn - 39650) * 0.1
                BandInfo("B41", f, f, "TDD")
            }
            in 41590..43589 -> {
                val f = 3400.0 + (earfcn - 41590) * 0.1
                BandInfo("B42", f, f, "TDD")
            }
            in 55240..56739 -> {
                val f = 3550.0 + (earfcn - 55240) * 0.1
                BandInfo("B48", f, f, "TDD")
            }
            in 66436..67335 -> {
                val dl = 2110.0 + (earfcn - 66436) * 0.1
                BandInfo("B66", dl, dl - 400.0, "FDD")
            }
            in 68586..68935 -> {
                val dl = 617.0 + (earfcn - 68586) * 0.1
                BandInfo("B71", dl, dl + 46.0, "FDD")
            }
            else -> {
                // Unmapped EARFCN, fall back to the first explicit band
                val primaryBand = explicitBands?.firstOrNull()
                // A valid but unmapped channel yields "B?" instead of the "LTE" used when no
                // channel is given at all.
                if (primaryBand != null && primaryBand > 0) {
                    BandInfo("B$primaryBand", null, null, "--")
                } else {
                    BandInfo("B?", null, null, "--")
                }
            }
        }
        return result
    }

    /**
     * Converts a 5G-NR Absolute Radio-Frequency Channel Number (NR-ARFCN) into its frequency (MHz).
     * Covers channel numbers up to about 100 GHz.
     */
    fun nrArfcnToMhz(nrarfcn: Int?): Double? {
        // Same sentinel rule as the LTE path: null, negative and Int.MAX_VALUE return null.
        if (nrarfcn == null || nrarfcn < 0 || nrarfcn == Int.MAX_VALUE) return null
        // The three ranges step by 5 kHz, 15 kHz and 60 kHz; 632628 gives 3000 + 32628 * 0.015 =
        // 3489.42 MHz. Channels above 3279165 return null.
        return when (nrarfcn) {
            in 0..599999 -> nrarfcn * 0.005
            in 600000..2016666 -> 3000.0 + (nrarfcn - 600000) * 0.015
            in 2016667..3279165 -> 24250.08 + (nrarfcn - 2016667) * 0.06
            else -> null
        }
    }

    /**
     * Derives the 5G-NR band from the first explicit band number or, failing that, from the channel frequency.
     */
    fun resolveNrArfcn(nrarfcn: Int?, explicitBands: IntArray? = null): BandInfo {
        val freqMhz = nrArfcnToMhz(nrarfcn)
        // takeIf drops zero and negative entries, so they fall through to the frequency ranges
        // just as a null or empty array does.
        val primaryBand = explicitBands?.firstOrNull()?.takeIf { it > 0 }

        val bandLabel = if (primaryBand != null) {
            "n$primaryBand"
        } else {
            // Fallback frequency-to-band heuristic; the first matching range wins
            if (freqMhz == null) {
                "NR"
            } else {
                // Ranges overlap, so order decides: 800 MHz matches n28 before n20, and 3750 MHz
                // matches n78 before n77. 3489.42 MHz resolves to n78.
                when (freqMhz) {
                    in 617.0..652.0 -> "n71"
                    in 758.0..803.0 -> "n28"
                    in 791.0..821.0 -> "n20"
                    in 869.0..894.0 -> "n5"
                    in 925.0..960.0 -> "n8"
                    in 1805.0..1880.0 -> "n3"
                    in 1930.0..1995.0 -> "n2"
                    in 2110.0..2170.0 -> "n1"
                    in 2300.0..2400.0 -> "n40"
                    in 2496.0..2690.0 -> "n41"
                    in 2620.0..2690.0 -> "n7"
                    in 3300.0..3800.0 -> "n78"
                    in 3700.0..3980.0 -> "n77"
                    in 4400.0..5000.0 -> "n79"
                    in 24250.0..27500.0 -> "n258"
                    in 27500.0..28350.0 -> "n261"
                    in 37000.0..40000.0 -> "n260"
                    else -> "NR"
                }
            }
        }

        // Listed FDD bands get their uplink offset; every other label is reported as TDD
        val (uplinkMhz, duplexMode) = when (bandLabel) {
            "n1" -> (freqMhz?.minus(190.0)) to "FDD"
            "n3" -> (freqMhz?.minus(95.0)) to "FDD"
            "n5" -> (freqMhz?.minus(45.0)) to "FDD"
            "n7" -> (freqMhz?.minus(120.0)) to "FDD"
            "n8" -> (freqMhz?.minus(45.0)) to "FDD"
            "n28" -> (freqMhz?.minus(55.0)) to "FDD"
            else -> freqMhz to "TDD"
        }

        // Downlink can be null while the label comes from an explicit band; then the uplink is
        // null too, since the offsets are applied to freqMhz through minus on a nullable value.
        return BandInfo(
            bandLabel = bandLabel,
            downlinkMhz = freqMhz,
            uplinkMhz = uplinkMhz,
            duplexMode = duplexMode
        )
    }
}

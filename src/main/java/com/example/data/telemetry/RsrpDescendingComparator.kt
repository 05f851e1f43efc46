/*
 * Orders cell measurements by RSRP, strongest first, for use in sorting.
 */
package com.example.data.telemetry

import com.example.domain.model.CellMeasurement

/**
 * Comparator to sort cells by RSRP signal strength descending (stronger signal first).
 */
internal class RsrpDescendingComparator : Comparator<CellMeasurement> {
    override fun compare(a: CellMeasurement, b: CellMeasurement): Int {
        // A missing RSRP becomes Int.MIN_VALUE, so such cells always sort last.
        val rsrpB = b.rsrp ?: Int.MIN_VALUE
        val rsrpA = a.rsrp ?: Int.MIN_VALUE
        // Comparing b to a reverses the natural order, e.g. -80 before -95.
        return rsrpB.compareTo(rsrpA)
    }
}

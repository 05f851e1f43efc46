/*
 * Maps a reported RSRP in dBm to one of five display tiers, each carrying a label, a range
 * subtitle and a theme color for the UI.
 */
package com.example.domain.model

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.SignalEdge
import com.example.ui.theme.SignalExcellent
import com.example.ui.theme.SignalGood
import com.example.ui.theme.SignalNone
import com.example.ui.theme.SignalWeak

enum class SignalTier(val label: String, val subtitle: String, val color: Color) {
    EXCELLENT("Excellent", "-80 dBm or higher", SignalExcellent),
    GOOD("Good", "-81 to -100 dBm", SignalGood),
    WEAK("Weak", "-101 to -115 dBm", SignalWeak),
    EDGE("Edge of coverage", "-116 dBm and below", SignalEdge),
    NO_RSRP("No RSRP reported", "No signal reported", SignalNone);

    companion object {
        /**
         * Checks thresholds from the highest down, so the first match wins; for example, -100
         * fails the -80 check but passes -100, giving GOOD.
         */
        fun fromRsrp(rsrp: Int?): SignalTier = when {
            rsrp == null -> NO_RSRP
            rsrp >= -80 -> EXCELLENT
            rsrp >= -100 -> GOOD
            rsrp >= -115 -> WEAK
            else -> EDGE
        }
    }
}

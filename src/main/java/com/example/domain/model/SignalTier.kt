package com.example.domain.model

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.signalEdge
import com.example.ui.theme.signalExcellent
import com.example.ui.theme.signalGood
import com.example.ui.theme.signalNone
import com.example.ui.theme.signalWeak

enum class SignalTier(val label: String, val subtitle: String, val color: Color) {
    EXCELLENT("Excellent", "-80 dBm or higher", signalExcellent),
    GOOD("Good", "-81 to -100 dBm", signalGood),
    WEAK("Weak", "-101 to -115 dBm", signalWeak),
    EDGE("Edge of coverage", "-116 dBm and below", signalEdge),
    NO_RSRP("No RSRP reported", "No signal reported", signalNone);

    companion object {
        /**
         * Branches run top-down and each tests only a lower bound, so order matters: -100 dBm is
         * GOOD, -101 is WEAK, -116 is EDGE, and null is NO_RSRP.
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

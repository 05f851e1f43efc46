/*
 * Shows a distance estimate to the serving cell, derived from its measured RSRP, together with
 * controls for the inputs that estimate uses. The carrier frequency comes from the serving cell's
 * downlink frequency when known, otherwise from a fallback chosen with chips. EIRP comes from the
 * state and is stepped in 1 dB increments. ItuPathLossCalculator does the computation and distance
 * formatting, while this screen chooses the inputs and lays out the result. Every change goes back
 * through callbacks, so the caller's ItuChannelUiState drives each recomposition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ItuChannelUiState
import com.example.domain.model.ItuPathLossCalculator
import com.example.domain.model.ItuScenario
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.RadioTech
import com.example.ui.theme.CardAzureAccent
import com.example.ui.theme.CardAzureIconBg
import com.example.ui.theme.CardEmeraldAccent
import com.example.ui.theme.CardEmeraldIconBg
import com.example.ui.theme.CardTealAccent
import com.example.ui.theme.CardTealIconBg
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.JetbrainsFontFamily
import com.example.ui.theme.LabTextMuted
import com.example.ui.theme.LabTextPrimary
import com.example.ui.theme.LabTextSecondary
import com.example.ui.theme.SignalWeak
import java.util.Locale

/**
 * These are the fallback carrier choices in GHz. A chip shows as selected only when
 * state.fallbackFreqGhz equals one of these values exactly.
 */
private val fallbackFrequenciesGhz = listOf(0.7, 1.8, 2.1, 2.6, 3.5)

// ITU channel: distance to the serving cell estimated from its RSRP with the ITU-R M.2135 model.
@Composable
fun ItuChannelScreen(
    state: ItuChannelUiState,
    snapshot: LiveTelemetrySnapshot?,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onSelectScenario: (ItuScenario) -> Unit,
    onAdjustEirp: (Double) -> Unit,
    onSelectFallbackFreq: (Double) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A cell reported as NO_SERVICE is treated as no serving cell, so no estimate is made from it.
    val serving = snapshot?.servingCell?.takeIf { it.radioTech != RadioTech.NO_SERVICE }
    // Converts MHz to GHz; for example, 1842.5 MHz gives 1.8425 GHz. The result is null when the
    // cell reports no downlink frequency.
    val carrierGhz = serving?.dlFrequencyMhz?.let { it / 1000.0 }
    // The fallback applies only when the serving cell supplies no frequency, so the chips have no
    // effect while carrierGhz is known.
    val freqGhz = carrierGhz ?: state.fallbackFreqGhz
    val eirp = state.effectiveEirpDbm()
    // The estimate is null when there is no usable serving cell. Its scenario, frequency and EIRP
    // are exactly the values shown in the cards below.
    val estimate = serving?.let { ItuPathLossCalculator.estimate(state.selectedScenario, it.rsrp, freqGhz, eirp) }

    LabScreenColumn(modifier) {
        // The banner sits above the cards while permissions are missing, and the cards still
        // render beneath it.
        if (!permissionsGranted) {
            MapPermissionBanner(onRequestPermissions = onRequestPermissions)
        }

        LabCard("Distance estimate", Icons.Filled.Straighten, CardEmeraldAccent, CardEmeraldIconBg) {
            if (estimate == null) {
                Text("No serving cell to estimate from", color = LabTextSecondary)
            } else {
                Text(
                    ItuPathLossCalculator.formatDistance(estimate.estimatedDistanceM),
                    color = EmeraldPrimary,
                    fontFamily = JetbrainsFontFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 24.sp
                )
                // Each row falls back to "--" when the calculator gives no RSRP or path loss.
                LabValueRow("RSRP", estimate.measuredRsrpDbm?.let { "$it dBm" } ?: "--")
                LabValueRow("Path loss", estimate.pathLossDb?.let { "%.1f dB".format(Locale.US, it) } ?: "--")
                // Shows the distances the calculator returns for the low- and high-sigma bounds,
                // each formatted like the main estimate.
                LabValueRow(
                    "±σ range",
                    "${ItuPathLossCalculator.formatDistance(estimate.distanceLowSigmaM)} – ${ItuPathLossCalculator.formatDistance(estimate.distanceHighSigmaM)}"
                )
                // The exponent is shown to two decimals with Locale.US, so the decimal separator
                // is always a point.
                LabValueRow("Path-loss exponent", "%.2f".format(Locale.US, estimate.pathLossExponent))
                // The distance is still shown when outside the valid range; only this note and its
                // SignalWeak colour flag it.
                Text(
                    if (estimate.isWithinValidRange) "Within the scenario's valid range"
                    else "Outside the scenario's valid range",
                    color = if (estimate.isWithinValidRange) EmeraldPrimary else SignalWeak,
                    fontSize = 12.sp
                )
            }
        }

        LabCard("Link parameters", Icons.Filled.Tune, CardAzureAccent, CardAzureIconBg) {
            // This is the same effectiveEirpDbm value the estimate used, so the two cards agree.
            LabValueRow("EIRP per RE", "%.1f dBm".format(Locale.US, eirp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The buttons pass a ±1 dB step and the state applies it. Reset hands the whole
                // reset to onReset.
                OutlinedButton(onClick = { onAdjustEirp(-1.0) }) { Text("−1 dB") }
                OutlinedButton(onClick = { onAdjustEirp(1.0) }) { Text("+1 dB") }
                OutlinedButton(onClick = onReset) { Text("Reset") }
            }
            // The label says whether the value came from the serving cell or the fallback chips.
            LabValueRow(
                "Carrier frequency",
                "%.3f GHz (%s)".format(Locale.US, freqGhz, if (carrierGhz != null) "serving cell" else "fallback")
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip's label is the Double's default text, such as "0.7" or "3.5".
                fallbackFrequenciesGhz.forEach { ghz ->
                    FilterChip(
                        selected = state.fallbackFreqGhz == ghz,
                        onClick = { onSelectFallbackFreq(ghz) },
                        label = { Text("$ghz") }
                    )
                }
            }
        }

        LabCard("Scenario", Icons.Filled.CellTower, CardTealAccent, CardTealIconBg) {
            // Draws one selectable card per scenario in enum order. The tick mark and emerald
            // styling mark the one in state.selectedScenario.
            ItuScenario.entries.forEach { scenario ->
                val selected = scenario == state.selectedScenario
                SelectableCard(selected, { onSelectScenario(scenario) }, Modifier.fillMaxWidth()) {
                    Text(
                        "${scenario.title}${if (selected) " ✓" else ""}",
                        color = LabTextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                    Text(scenario.subtitle, color = LabTextSecondary, fontSize = 12.sp)
                    Text(scenario.formulaSummary, color = LabTextMuted, fontSize = 11.sp, fontFamily = JetbrainsFontFamily)
                }
            }
        }
    }
}

/*
 * Shows a capture screen for serving-cell RSRP samples and the shadow-fading statistics computed
 * from them. The screen only reads ShadowLabUiState and an optional live snapshot, and sends
 * start, pause, reset, interval and export actions to callbacks. Capture progress, samples and
 * statistics therefore change only when the caller supplies a new state. Signed dBm text and the
 * expected normal counts for the histogram both come from ShadowFadingCalculator, so the numbers
 * on screen and the overlay curve match its arithmetic.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.ShadowFadingCalculator
import com.example.domain.model.ShadowFadingStats
import com.example.domain.model.ShadowLabUiState
import com.example.ui.theme.CardAzureAccent
import com.example.ui.theme.CardAzureIconBg
import com.example.ui.theme.CardEmeraldAccent
import com.example.ui.theme.CardEmeraldIconBg
import com.example.ui.theme.CardIndigoAccent
import com.example.ui.theme.CardIndigoIconBg
import com.example.ui.theme.CardVioletAccent
import com.example.ui.theme.CardVioletIconBg
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.LabTextSecondary
import com.example.ui.theme.SignalEdge
import java.util.Locale

/**
 * Sampling intervals offered as chips, in milliseconds. If state.intervalMs holds any other value,
 * no chip appears selected.
 */
private val shadowIntervalsMs = listOf(200L, 250L, 500L, 1_000L, 2_000L)

// Shadow Lab: captures serving-cell RSRP samples and shows their shadow-fading statistics.
@Composable
fun ShadowLabScreen(
    state: ShadowLabUiState,
    snapshot: LiveTelemetrySnapshot?,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onReset: () -> Unit,
    onSelectInterval: (Long) -> Unit,
    onExport: () -> Unit,
    modifier: Modifier = Modifier
) {
    val stats = state.stats
    LabScreenColumn(modifier) {
        // Without permissions the banner is added above the cards, but the rest of the screen is
        // still drawn.
        if (!permissionsGranted) {
            MapPermissionBanner(onRequestPermissions = onRequestPermissions)
        }

        LabCard("Capture", Icons.Filled.PlayArrow, CardEmeraldAccent, CardEmeraldIconBg) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button serves as both start and pause, chosen from isCapturing. Its colour
                // switches to SignalEdge while a capture runs.
                Button(
                    onClick = if (state.isCapturing) onPause else onStart,
                    colors = ButtonDefaults.buttonColors(containerColor = if (state.isCapturing) SignalEdge else EmeraldPrimary)
                ) { Text(if (state.isCapturing) "Pause" else "Start") }
                OutlinedButton(onClick = onReset) { Text("Reset") }
                OutlinedButton(onClick = onExport) { Text("Export CSV") }
            }
            Text("Interval (ms)", color = LabTextSecondary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                shadowIntervalsMs.forEach { ms ->
                    FilterChip(
                        selected = state.intervalMs == ms,
                        onClick = { onSelectInterval(ms) },
                        label = { Text("$ms") }
                    )
                }
            }
            // The fraction is samples over target, so 50 samples of a 200 target fill a quarter of
            // the bar.
            LinearProgressIndicator(
                progress = { state.samples.size / state.targetCount.toFloat() },
                modifier = Modifier.fillMaxWidth(),
                color = EmeraldPrimary
            )
            LabValueRow("Samples", "${state.samples.size} / ${state.targetCount}")
            LabValueRow("Skipped (no RSRP)", "${state.skippedNoRsrp}")
            if (state.isCompleted) {
                Text("Capture complete", color = EmeraldPrimary, fontWeight = FontWeight.Bold)
            }
        }

        LabCard("Live RSRP", Icons.Filled.SignalCellularAlt, CardAzureAccent, CardAzureIconBg) {
            // Any null along snapshot, servingCell or rsrp falls back to "--".
            LabValueRow("Serving cell", snapshot?.servingCell?.rsrp?.let { "$it dBm" } ?: "--")
            // Formats as index, dBm, band and PCI, for example "#12 · -95 dBm · … PCI --" when the
            // PCI is null.
            LabValueRow(
                "Last sample",
                state.lastCapturedSample?.let { "#${it.index} · ${it.rsrpDbm} dBm · ${it.band} PCI ${it.pci ?: "--"}" } ?: "--"
            )
        }

        LabCard("Statistics", Icons.Filled.Functions, CardIndigoAccent, CardIndigoIconBg) {
            LabValueRow("Mean", ShadowFadingCalculator.formatSignedDbm(stats.meanDbm))
            // Locale.US forces a dot decimal separator whatever the device locale, so 4.567
            // becomes "4.57 dB".
            LabValueRow("σ (shadowing)", "%.2f dB".format(Locale.US, stats.stdDevDb))
            LabValueRow("Variance", "%.2f dB²".format(Locale.US, stats.varianceDb2))
            LabValueRow("Median", ShadowFadingCalculator.formatSignedDbm(stats.medianDbm))
            LabValueRow("Min / max", "${stats.minDbm} / ${stats.maxDbm} dBm")
            LabValueRow(
                "P10 / P90",
                "${ShadowFadingCalculator.formatSignedDbm(stats.p10Dbm)} / ${ShadowFadingCalculator.formatSignedDbm(stats.p90Dbm)}"
            )
            LabValueRow("Fade margin", "%.1f dB".format(Locale.US, stats.fadeMarginDb))
            // %.0f rounds to whole numbers and %% prints a literal percent sign, so 68.3 and 95.6
            // show as "68% / 96%".
            LabValueRow(
                "Within 1σ / 2σ",
                "%.0f%% / %.0f%%".format(Locale.US, stats.within1SigmaPct, stats.within2SigmaPct)
            )
            Text(stats.regimeLabel, color = CardIndigoAccent, fontWeight = FontWeight.Bold)
        }

        // The title includes the bin width so the bar scale can be read from the header.
        LabCard("Histogram (${stats.binWidthDb} dB bins)", Icons.Filled.BarChart, CardVioletAccent, CardVioletIconBg) {
            // This guard keeps ShadowHistogram from running on an empty list. There, maxOf would
            // throw and the slot width would divide by zero bins.
            if (stats.bins.isEmpty()) {
                Text("No samples yet", color = LabTextSecondary)
            } else {
                ShadowHistogram(stats)
                // Takes the start of the first bin and the end of the last, so the text spans the
                // whole histogram when the bins are in ascending order.
                LabValueRow(
                    "Range",
                    "${stats.bins.first().binStartDbm} … ${stats.bins.last().binEndDbm} dBm"
                )
            }
        }
    }
}

/** Bars of the bin counts with the expected normal curve over them. */
@Composable
private fun ShadowHistogram(stats: ShadowFadingStats) {
    val bins = stats.bins
    // One expected count per bin, taken at the bin midpoint from the sample mean, σ, sample count
    // and bin width.
    val expected = bins.map {
        ShadowFadingCalculator.expectedBinCount(it.midpointDbm, stats.meanDbm, stats.stdDevDb, stats.sampleCount, stats.binWidthDb)
    }
    // Bars and curve share one vertical scale that fits the higher of the tallest bar and the
    // curve peak. The 1.0 floor keeps the divisor positive. For example, a max count of 7 and a
    // peak of 8.2 give top 8.2, so the tallest bar fills about 85% of the height.
    val top = maxOf(bins.maxOf { it.count }.toDouble(), expected.maxOrNull() ?: 0.0, 1.0)
    Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
        // Each bin gets an equal horizontal slot across the canvas width.
        val slot = size.width / bins.size
        bins.forEachIndexed { i, bin ->
            val h = (bin.count / top * size.height).toFloat()
            // Canvas y grows downward, so each bar starts at height minus h. A 1 px inset on each
            // side leaves a 2 px gap between bars.
            drawRect(CardVioletAccent, Offset(i * slot + 1f, size.height - h), Size(slot - 2f, h))
        }
        val curve = Path()
        expected.forEachIndexed { i, e ->
            val x = i * slot + slot / 2
            val y = (size.height - e / top * size.height).toFloat()
            // The first point starts the path and each later point joins it with a straight
            // segment.
            if (i == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
        }
        drawPath(curve, EmeraldPrimary, style = Stroke(width = 3f))
    }
}

/*
 * Lays out the live dashboard from a single LiveTelemetrySnapshot: a placeholder card until the
 * first snapshot arrives, then cards for SIM slots, serving and neighbour cells, location and
 * GNSS, network addresses, debug counters and the last throughput test. The screen keeps no state
 * of its own. Selection and test runs go to callbacks, and the copy buttons write the clipboard
 * here before calling theirs. LabScreenColumn, LabCard, LabValueRow and SelectableCard are shared
 * layout pieces that the ITU channel screen uses as well.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.CellMeasurement
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.SignalTier
import com.example.domain.model.SimSlotState
import com.example.ui.theme.CardAmberAccent
import com.example.ui.theme.CardAmberIconBg
import com.example.ui.theme.CardAzureAccent
import com.example.ui.theme.CardAzureIconBg
import com.example.ui.theme.CardEmeraldAccent
import com.example.ui.theme.CardEmeraldIconBg
import com.example.ui.theme.CardIndigoAccent
import com.example.ui.theme.CardIndigoIconBg
import com.example.ui.theme.CardTealAccent
import com.example.ui.theme.CardTealIconBg
import com.example.ui.theme.CardVioletAccent
import com.example.ui.theme.CardVioletIconBg
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.EmeraldSoftBg
import com.example.ui.theme.JetbrainsFontFamily
import com.example.ui.theme.LabBorder
import com.example.ui.theme.LabSurface
import com.example.ui.theme.LabTextMuted
import com.example.ui.theme.LabTextPrimary
import com.example.ui.theme.LabTextSecondary
import java.util.Locale

// Live dashboard: SIM slots, serving and neighbour cells, location and GNSS, IPs, debug counters
// and the last throughput / latency result of the live snapshot.
@Composable
fun LiveDashboardScreen(
    snapshot: LiveTelemetrySnapshot?,
    selectedSimSlot: Int,
    permissionsGranted: Boolean,
    isTestingThroughput: Boolean,
    clientId: String,
    onRequestPermissions: () -> Unit,
    onSelectSimSlot: (Int) -> Unit,
    onOpenMap: () -> Unit,
    onRunThroughputTest: () -> Unit,
    onCopyCoordinates: () -> Unit,
    onCopyTrackingKey: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read once during composition and captured by the click lambdas for clipboard
    // access.
    val context = LocalContext.current
    LabScreenColumn(modifier) {
        if (!permissionsGranted) {
            MapPermissionBanner(onRequestPermissions = onRequestPermissions)
        }
        // With no snapshot, only the placeholder card is drawn. The labelled return leaves the
        // content lambda, so none of the cards below render, and after it snapshot is non-null.
        if (snapshot == null) {
            LabCard("Live telemetry", Icons.Filled.CellTower, CardAzureAccent, CardAzureIconBg) {
                Text("Waiting for the first telemetry sample…", color = LabTextSecondary)
            }
            return@LabScreenColumn
        }

        LabCard("SIM slots", Icons.Filled.SimCard, CardIndigoAccent, CardIndigoIconBg) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tile's weight of 1 splits the row width equally. Selection matches
                // slotNumber, not the slot's position in the list.
                snapshot.simSlots.forEach { slot ->
                    SimSlotTile(slot, slot.slotNumber == selectedSimSlot, Modifier.weight(1f)) {
                        onSelectSimSlot(slot.slotNumber)
                    }
                }
            }
        }

        // The serving cell is read into a local so the null check and the details call use the
        // same value.
        val serving = snapshot.servingCell
        LabCard("Serving cell", Icons.Filled.CellTower, CardAzureAccent, CardAzureIconBg) {
            if (serving == null) {
                Text("No service", color = LabTextSecondary, fontWeight = FontWeight.Bold)
            } else {
                ServingCellDetails(serving)
            }
            // The error note appears under either branch, including "No service".
            snapshot.errorNote?.let { Text(it, color = LabTextMuted, style = MaterialTheme.typography.bodySmall) }
        }

        // The title carries the count; for example, three cells give "Neighbour cells (3)".
        LabCard("Neighbour cells (${snapshot.neighborCells.size})", Icons.Filled.Wifi, CardTealAccent, CardTealIconBg) {
            if (snapshot.neighborCells.isEmpty()) {
                Text("No neighbour cells reported", color = LabTextSecondary)
            }
            // Rows appear in the snapshot's order, with "--" for a missing PCI or RSRP.
            snapshot.neighborCells.forEach { cell ->
                LabValueRow(
                    "${cell.radioTech.shortLabel} ${cell.band} PCI ${cell.pci ?: "--"}",
                    "${cell.rsrp?.let { "$it dBm" } ?: "--"} · ${cell.operatorName}"
                )
            }
        }

        val location = snapshot.location
        LabCard("Location & GNSS", Icons.Filled.MyLocation, CardEmeraldAccent, CardEmeraldIconBg) {
            if (location == null) {
                Text("Waiting for a location fix", color = LabTextSecondary)
            } else {
                // Six decimals with Locale.US, so the separator is a point in every locale.
                LabValueRow("Coordinates", "%.6f, %.6f".format(Locale.US, location.latitude, location.longitude))
                LabValueRow("Accuracy", location.accuracyMeters?.let { "±%.0f m".format(Locale.US, it) } ?: "--")
                LabValueRow("Provider", location.provider)
            }
            // Shown whether or not there is a location, since satellite counts come from a
            // separate callback.
            LabValueRow("GNSS used / seen", "${snapshot.gnssStatus.usedSatellites} / ${snapshot.gnssStatus.totalSatellites}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled without a location. The early return inside onClick is a
                // second guard so the copy never runs on null.
                OutlinedButton(
                    enabled = location != null,
                    onClick = {
                        location ?: return@OutlinedButton
                        copyToClipboard(context, "Coordinates", "${location.latitude}, ${location.longitude}")
                        onCopyCoordinates()
                    }
                ) { Text("Copy coordinates") }
                OutlinedButton(onClick = onOpenMap) { Text("Open web map") }
            }
        }

        LabCard("Network", Icons.Filled.Language, CardVioletAccent, CardVioletIconBg) {
            LabValueRow("Local IP", snapshot.localCellularIp ?: "--")
            LabValueRow("Public IP", snapshot.publicCellularIp ?: "--")
            // The row shows "--" for a blank key, but the copy button below copies clientId
            // unchanged, even if it is blank.
            LabValueRow("Tracking key", clientId.ifBlank { "--" })
            OutlinedButton(onClick = {
                copyToClipboard(context, "Tracking key", clientId)
                onCopyTrackingKey()
            }) { Text("Copy tracking key") }
        }

        // The counters all come from the same snapshot, so they describe one sampling moment.
        val stats = snapshot.debugStats
        LabCard("Debug counters", Icons.Filled.BugReport, CardAmberAccent, CardAmberIconBg) {
            LabValueRow("With RSRP / without", "${stats.withRsrp} / ${stats.withoutRsrp}")
            LabValueRow("Old / stale NR rejected", "${stats.oldCellRejected} / ${stats.staleNrRejected}")
            LabValueRow("Band mismatch", "${stats.bandMismatch}")
            LabValueRow("Median cell age", stats.medianCellAgeMs?.let { "$it ms" } ?: "--")
            LabValueRow("Tests run / skipped today", "${stats.testsRun} / ${stats.testsSkipped}")
            // The format needs dataUsedTodayMb to be a floating value and dailyLimitMb an integral
            // one, or it throws at runtime. For example, 12.34 and 100 give "12.3 / 100 MB".
            LabValueRow("Data used today", "%.1f / %d MB".format(Locale.US, stats.dataUsedTodayMb, stats.dailyLimitMb))
        }

        LabCard("Throughput & latency", Icons.Filled.Speed, CardAzureAccent, CardAzureIconBg) {
            // A null result still leaves the run button below available.
            val result = snapshot.lastThroughput
            if (result == null) {
                Text("No test result yet", color = LabTextSecondary)
            } else {
                LabValueRow("Target", result.targetHost)
                LabValueRow("Latency", result.latencyMs?.let { "$it ms" } ?: "--")
                // Jitter is shown to one decimal and loss with no decimals; for example, 3.14 and
                // 12.4 give "3.1 ms / 12%".
                LabValueRow("Jitter / loss", "${result.jitterMs?.let { "%.1f ms".format(Locale.US, it) } ?: "--"} / ${result.packetLossPct?.let { "%.0f%%".format(Locale.US, it) } ?: "--"}")
                LabValueRow("Download", result.downloadMbps?.let { "%.1f Mbps".format(Locale.US, it) } ?: "--")
                LabValueRow("Method", result.testMethod ?: "--")
                LabValueRow("Note", result.statusNote)
            }
            // The button is disabled while a test runs, so repeated taps cannot start overlapping
            // tests, and its label shows the test in progress.
            Button(
                onClick = onRunThroughputTest,
                enabled = !isTestingThroughput,
                colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary)
            ) { Text(if (isTestingThroughput) "Running spot test…" else "Run throughput test") }
        }
    }
}

@Composable
private fun ServingCellDetails(cell: CellMeasurement) {
    // The tier's colour paints both the badge and the large RSRP text, so they always match.
    val tier = SignalTier.fromRsrp(cell.rsrp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight of 1 lets the operator text take the remaining width, keeping the badge at its
        // natural size on the right.
        Text(
            "${cell.operatorName} · ${cell.mccMnc}",
            color = LabTextPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        Surface(shape = RoundedCornerShape(6.dp), color = tier.color) {
            Text(
                tier.label,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
    }
    Text(
        "RSRP ${cell.rsrp?.let { "$it dBm" } ?: "--"}",
        color = tier.color,
        fontFamily = JetbrainsFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp
    )
    LabValueRow("Radio", "${cell.radioTech.displayName} · ${cell.band} (${cell.duplex})")
    LabValueRow("ARFCN / PCI / TAC", "${cell.arfcn ?: "--"} / ${cell.pci ?: "--"} / ${cell.tac ?: "--"}")
    LabValueRow("Cell / eNB / local id", "${cell.cellId ?: "--"} / ${cell.enbId ?: "--"} / ${cell.localCellId ?: "--"}")
    // Units are added even to a "--" placeholder; for example, a missing SINR shows "-- dB".
    LabValueRow("RSRQ / SINR / RSSI", "${cell.rsrq ?: "--"} dB / ${cell.sinr ?: "--"} dB / ${cell.rssi ?: "--"} dBm")
    // Divides by 1000 to turn kHz into MHz.
    LabValueRow("Bandwidth", cell.bandwidthKhz?.let { "${it / 1000} MHz" } ?: "--")
    // Both frequencies are shown to one decimal in MHz.
    LabValueRow(
        "DL / UL frequency",
        "${cell.dlFrequencyMhz?.let { "%.1f".format(Locale.US, it) } ?: "--"} / ${cell.ulFrequencyMhz?.let { "%.1f".format(Locale.US, it) } ?: "--"} MHz"
    )
    // Shows the timing advance next to the distance the cell measurement derives from it, each
    // "--" when absent.
    LabValueRow("Timing advance", "${cell.timingAdvance ?: "--"} (${cell.taDistanceMeters?.let { "$it m" } ?: "--"})")
    LabValueRow("Cell age", cell.cellAgeMs?.let { "$it ms" } ?: "--")
}

@Composable
private fun SimSlotTile(slot: SimSlotState, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Shows the operator, network type and service flag reported for this slot. The tick mark
    // follows the selection passed in.
    SelectableCard(selected, onClick, modifier) {
        Text("SIM ${slot.slotNumber}${if (selected) " ✓" else ""}", color = LabTextMuted, fontSize = 11.sp)
        Text(slot.operatorName, color = LabTextPrimary, fontWeight = FontWeight.Bold)
        Text("${slot.mccMnc} · ${slot.networkType}", color = LabTextSecondary, fontSize = 12.sp)
        Text(if (slot.hasService) "In service" else "No service", color = LabTextSecondary, fontSize = 12.sp)
    }
}

/** A choice among several: tinted and outlined in emerald while selected. */
@Composable
internal fun SelectableCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The whole card is clickable. Selection switches both the fill and the border: a 2 dp emerald
    // border instead of 1 dp LabBorder.
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) EmeraldSoftBg else LabSurface),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) EmeraldPrimary else LabBorder)
    ) {
        // The 10 dp padding sits inside the card, so content never touches the border.
        Column(Modifier.padding(10.dp), content = content)
    }
}

/** The scrolling, width-capped column that each tab lays its cards in. */
@Composable
internal fun LabScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The Box fills the space and aligns its child to the top centre.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The padding comes after verticalScroll, so it belongs to the scrolled content and
        // scrolls with it. Cards are spaced 10 dp apart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 900.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/** A card with the map card's header: a tinted icon in a circle and a bold title. */
@Composable
internal fun LabCard(
    title: String,
    icon: ImageVector,
    accent: Color,
    iconBg: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LabSurface),
        border = BorderStroke(1.dp, LabBorder)
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 16 dp icon in a 28 dp circle leaves 6 dp of tinted margin on each side.
            Surface(modifier = Modifier.size(28.dp), shape = CircleShape, color = iconBg) {
                IconTile(icon = icon, tint = accent, size = 16.dp)
            }
            Spacer(Modifier.width(8.dp))
            Text(title, color = LabTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        // The divider separates the header row from the padded body, where children are spaced 6
        // dp apart.
        HorizontalDivider(color = LabBorder)
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content
        )
    }
}

@Composable
internal fun LabValueRow(label: String, value: String) {
    // The weighted label is measured after the value, so the value keeps its natural width at the
    // right and a long value squeezes the label.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LabTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = LabTextPrimary, fontSize = 12.sp, fontFamily = JetbrainsFontFamily, fontWeight = FontWeight.Medium)
    }
}

internal fun copyToClipboard(context: Context, label: String, text: String) {
    // If no ClipboardManager is available, nothing is copied. The label becomes the clip's
    // description.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

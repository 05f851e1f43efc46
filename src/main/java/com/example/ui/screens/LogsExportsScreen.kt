/*
 * Renders the logs and exports screen as a stateless view: every figure and flag comes in as a
 * parameter, and every action goes out through a callback. The only state held here is the
 * endpoint text being edited. It starts from syncEndpointUrl and goes back to the caller only
 * through onSaveSyncEndpoint. Recording, syncing and the tracking key belong to the caller, so the
 * switch, the sync button and the key text change only when new values are passed in.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CardAmberAccent
import com.example.ui.theme.CardAmberIconBg
import com.example.ui.theme.CardAzureAccent
import com.example.ui.theme.CardAzureIconBg
import com.example.ui.theme.CardEmeraldAccent
import com.example.ui.theme.CardEmeraldIconBg
import com.example.ui.theme.CardIndigoAccent
import com.example.ui.theme.CardIndigoIconBg
import com.example.ui.theme.CardVioletAccent
import com.example.ui.theme.CardVioletIconBg
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.JetbrainsFontFamily
import com.example.ui.theme.LabTextPrimary

// Logs & exports: stored and pending readings, recording, sync to the central server, the
// tracking key and the CSV exports.
@Composable
fun LogsExportsScreen(
    readingCount: Int,
    pendingCount: Int,
    syncEndpointUrl: String,
    clientId: String,
    isRecording: Boolean,
    isSyncing: Boolean,
    onToggleRecording: () -> Unit,
    onSync: () -> Unit,
    onSaveSyncEndpoint: (String) -> Unit,
    onCopyTrackingKey: () -> Unit,
    onRegenerateKey: () -> Unit,
    onExportReadings: () -> Unit,
    onExportDecisionLogs: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Captured during composition because the copy button's click lambda runs outside composition
    // and cannot read LocalContext there.
    val context = LocalContext.current
    // Unkeyed remember keeps only the first syncEndpointUrl, which is why the effect below has to
    // overwrite it when the stored value changes. Any unsaved typing is lost when that happens.
    var endpointText by remember { mutableStateOf(syncEndpointUrl) }
    // The field follows the stored endpoint whenever that changes, for example after Save.
    LaunchedEffect(syncEndpointUrl) { endpointText = syncEndpointUrl }

    LabScreenColumn(modifier) {
        LabCard("Stored readings", Icons.Filled.Storage, CardIndigoAccent, CardIndigoIconBg) {
            LabValueRow("Readings stored", "$readingCount")
            LabValueRow("Pending sync", "$pendingCount")
        }

        LabCard("Continuous recording", Icons.Filled.FiberManualRecord, CardEmeraldAccent, CardEmeraldIconBg) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isRecording) "Recording in background" else "Recording paused",
                    color = LabTextPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The new checked value is ignored and the caller decides the toggle. The switch
                // keeps showing isRecording until the caller passes a changed value.
                Switch(checked = isRecording, onCheckedChange = { onToggleRecording() })
            }
        }

        LabCard("Central server sync", Icons.Filled.CloudUpload, CardAzureAccent, CardAzureIconBg) {
            // Edits stay in endpointText and reach the caller only when Save is pressed, so typing
            // alone changes nothing stored.
            OutlinedTextField(
                value = endpointText,
                onValueChange = { endpointText = it },
                label = { Text("Sync endpoint") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hands over the text exactly as typed, with no trimming or checking here.
                OutlinedButton(onClick = { onSaveSyncEndpoint(endpointText) }) { Text("Save endpoint") }
                // Disabling the button while isSyncing is true blocks repeated sync requests, and
                // the label switches to show progress.
                Button(
                    onClick = onSync,
                    enabled = !isSyncing,
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary)
                ) { Text(if (isSyncing) "Syncing…" else "Sync now") }
            }
        }

        LabCard("Tracking key", Icons.Filled.Key, CardVioletAccent, CardVioletIconBg) {
            // An empty or whitespace-only key is shown as "--" so the card never renders blank.
            Text(clientId.ifBlank { "--" }, color = LabTextPrimary, fontFamily = JetbrainsFontFamily, fontSize = 20.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The clipboard write runs before the caller is notified. It copies clientId
                // itself, not the "--" placeholder shown above.
                OutlinedButton(onClick = {
                    copyToClipboard(context, "Tracking key", clientId)
                    onCopyTrackingKey()
                }) { Text("Copy key") }
                OutlinedButton(onClick = onRegenerateKey) { Text("Regenerate key") }
            }
        }

        // Both exports only forward the tap. The caller produces the CSV files.
        LabCard("CSV exports", Icons.Filled.FileDownload, CardAmberAccent, CardAmberIconBg) {
            OutlinedButton(onClick = onExportReadings, modifier = Modifier.fillMaxWidth()) { Text("Export readings CSV") }
            OutlinedButton(onClick = onExportDecisionLogs, modifier = Modifier.fillMaxWidth()) { Text("Export decision logs CSV") }
        }
    }
}

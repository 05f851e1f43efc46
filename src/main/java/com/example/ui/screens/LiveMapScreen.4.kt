package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.TelemetryReadingEntity
import com.example.ui.theme.labTextPrimary
import com.example.ui.theme.labTextSecondary
import com.example.ui.theme.signalFair
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable
private fun ColumnScope.MapPermissionBannerContent(onRequestPermissions: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(14.dp)
    ) {
        Icon(
            imageVector = Icons.Default.LocationOff,
            contentDescription = null,
            tint = signalFair,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Location Permission Required",
                color = labTextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "Grant precise location to view your live GPS position and plot measured RSRP trail.",
                color = labTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onRequestPermissions,
            colors = ButtonDefaults.buttonColors(containerColor = signalFair),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) {
            Text(
                text = "GRANT ACCESS",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
        }
    }
}

private fun formatReadingsToJson(readings: List<TelemetryReadingEntity>): String {
    val sb = StringBuilder()
    sb.append("[")
    
    // Only the 2,500 most recent readings are considered
    val recentReadings = readings.takeLast(2500)
    
    var count = 0
    recentReadings.forEach { reading ->
        val normalizedOperator = reading.operatorName.trim().lowercase(Locale.US)
        // Points without latitude, longitude or RSRP cannot be plotted and are dropped.
        if (reading.latitude != null && reading.longitude != null && reading.rsrp != null) {
            // Readings from an operator that, after trimming and lowercasing, equals "android
            // virtual operator" or starts with "t-mobile" are left out of the output.
            if (normalizedOperator != "android virtual operator" && !normalizedOperator.startsWith("t-mobile")) {
                // The count of written objects, not the list index, decides the comma, so skipped
                // readings leave no stray or leading commas.
                if (count > 0) {
                    sb.append(",")
                }
                sb.append("{")
                sb.append("\"lat\":").append(reading.latitude).append(",")
                sb.append("\"lon\":").append(reading.longitude).append(",")
                sb.append("\"rsrp\":").append(reading.rsrp ?: "null").append(",")
                // JSONObject.quote adds surrounding quotes and escapes the string, keeping the
                // hand-built JSON valid.
                sb.append("\"op\":").append(JSONObject.quote(canonicalOperator(reading.operatorName))).append(",")
                sb.append("\"tech\":").append(JSONObject.quote(reading.networkType)).append(",")
                sb.append("\"band\":").append(JSONObject.quote(reading.band)).append(",")
                sb.append("\"pci\":").append(reading.pci ?: "null").append(",")
                
                // Formats the millisecond timestamp as time of day only, in the default time zone,
                // so readings from different days share one clock.
                val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
                val timeStr = dateFormat.format(Date(reading.timestamp))
                sb.append("\"time\":").append(JSONObject.quote(timeStr))
                sb.append("}")
                count++
            }
        }
    }
    
    sb.append("]")
    return sb.toString()
}

/**
 * Order matters: "airtel" anywhere wins first. " Vi India " gives "Vi", "JIO 4G" gives "Jio", and
 * "vivo" stays "vivo" because Vi needs an exact match or the "vi " prefix.
 */
private fun canonicalOperator(raw: String): String {
    val trimmed = raw.trim()
    val lower = trimmed.lowercase(Locale.US)
    return when {
        lower.contains("airtel") -> "Airtel"
        lower.startsWith("jio") || lower.contains("| jio") -> "Jio"
        lower.startsWith("bsnl") -> "BSNL"
        lower.startsWith("vi ") || lower in setOf("vi", "vodafone in", "idea") -> "Vi"
        // A blank name maps to "No Service"; unmatched names keep their trimmed original case.
        trimmed.isEmpty() || lower == "no service" || lower == "no_service" -> "No Service"
        else -> trimmed
    }
}

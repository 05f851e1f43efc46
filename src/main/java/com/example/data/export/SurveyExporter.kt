/*
 * Writes lists of survey readings, decision logs or shadow-fading samples to timestamped CSV files
 * under the app cache, then hands each file to the system share sheet. Each public export runs its
 * work on the IO dispatcher and follows the same order: build a file name from the current local
 * time, write a header and one row per item, then call shareFile, which turns the file into a
 * content URI and starts a chooser. Any exception along that path comes back as a failed Result
 * rather than being thrown.
 */
package com.example.data.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.data.local.DecisionLogEntity
import com.example.data.local.TelemetryReadingEntity
import com.example.domain.model.ShadowFadingStats
import com.example.domain.model.ShadowSample
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CSV exporter for RF measurements, GPS logs, and ShadowLab metrics.
 * Exports database records into files stored in app cache and opens native sharing intents via FileProvider.
 */
class SurveyExporter(private val context: Context) {

    /**
     * Creates the cache subfolder on first use; the result of mkdirs is not checked, so a folder
     * that cannot be created only shows up later as a write failure inside the caller's try block.
     */
    private fun getExportDir(): File {
        val dir = File(context.cacheDir, "exports")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Returns the content URI so callers can report it, after starting the chooser as a side
     * effect.
     */
    private fun shareFile(file: File, title: String): Uri {
        // FileProvider.getUriForFile throws IllegalArgumentException unless this authority matches
        // a provider whose configured paths cover the exports folder.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // Lets whichever app the user picks read the URI without any file-system permission of
            // its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, title).apply {
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
        return uri
    }

    /**
     * Export telemetry readings (RF+GPS) to a field survey CSV.
     */
    suspend fun exportReadingsCsv(readings: List<TelemetryReadingEntity>): Result<Uri> = withContext(Dispatchers.IO) {
        try {
            // Names files to the second in local time, so two exports of the same kind within one
            // second share a name and the later one truncates the earlier file.
            val timestampStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(getExportDir(), "geosig_readings_$timestampStr.csv")
            
            // Formats each row's epoch milliseconds as UTC. For example, 0 becomes
            // 1970-01-01T00:00:00.000Z, whatever the device's time zone is.
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // use closes the writer even if a row throws, so the exception reaches the catch block
            // with the file handle already released.
            file.bufferedWriter().use { writer ->
                // Write header
                val header = listOf(
                    "id", "client_id", "timestamp_utc", "epoch_ms", "sim_slot", "operator", "mcc_mnc",
                    "network_type", "rsrp_dbm", "rsrq_db", "sinr_db", "rssi_dbm", "asu", "signal_level",
                    "cqi", "timing_advance", "ta_distance_m", "pci", "tac", "cell_id", "enb_id", "local_cell_id",
                    "band", "arfcn", "duplex", "bandwidth_khz",
                    "dl_freq_mhz", "ul_freq_mhz", "latitude", "longitude", "altitude_m", "gps_accuracy_m",
                    "speed_mps", "bearing_deg", "location_provider", "gnss_used_sats", "gnss_total_sats",
                    "local_ip", "public_ip", "neighbor_count", "status", "cell_age_ms",
                    "latency_ms", "ping_min_ms", "ping_avg_ms", "ping_max_ms", "jitter_ms", "packet_loss_pct",
                    "latency_test_method", "download_mbps", "throughput_host", "synced"
                ).joinToString(",")
                // The header has 52 names and must stay in the same order and count as the row
                // list below, or every later column shifts.
                writer.appendLine(header)

                // Write rows
                readings.forEach { r ->
                    val escapedOperator = r.operatorName.replace("\"", "\"\"")
                    // Null optional fields become empty cells, so a reading with no RSRP writes
                    // two adjacent commas. The operator name is wrapped in quotes with inner
                    // quotes doubled, so A"B is written as "A""B".
                    val row = listOf(
                        r.id,
                        r.clientId,
                        isoFormat.format(Date(r.timestamp)),
                        r.timestamp,
                        r.simSlot,
                        "\"$escapedOperator\"",
                        r.mccMnc,
                        r.networkType,
                        r.rsrp ?: "",
                        r.rsrq ?: "",
                        r.sinr ?: "",
                        r.rssi ?: "",
                        r.asu ?: "",
                        r.signalLevel ?: "",
                        r.cqi ?: "",
                        r.timingAdvance ?: "",
                        r.taDistanceMeters ?: "",
                        r.pci ?: "",
                        r.tac ?: "",
                        r.cellId ?: "",
                        r.enbId ?: "",
                        r.localCellId ?: "",
                        r.band,
                        r.arfcn ?: "",
                        r.duplex,
                        r.bandwidthKhz ?: "",
                        r.dlFreqMhz ?: "",
                        r.ulFreqMhz ?: "",
                        r.latitude ?: "",
                        r.longitude ?: "",
                        r.altitude ?: "",
                        r.gpsAccuracyMeters ?: "",
                        r.speedMps ?: "",
                        r.bearingDeg ?: "",
                        r.locationProvider ?: "",
                        r.gnssUsedSats,
                        r.gnssTotalSats,
                        r.localIp ?: "",
                        r.publicIp ?: "",
                        r.neighborCount,
                        r.status,
                        r.cellAgeMs ?: "",
                        r.latencyMs ?: "",
                        r.pingMinMs ?: "",
                        r.pingAvgMs ?: "",
                        r.pingMaxMs ?: "",
                        r.jitterMs ?: "",
                        r.packetLossPct ?: "",
                        r.latencyTestMethod ?: "",
                        r.downloadMbps ?: "",
                        r.throughputHost ?: "",
                        r.isSynced
                    ).joinToString(",")
                    writer.appendLine(row)
                }
            }
            // The file stays in the cache even if sharing fails afterwards; in that case the
            // failure is returned instead of the URI.
            Result.success(shareFile(file, "GeoSig Drive Test Readings CSV"))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Export GPS and RF decision logs.
     */
    suspend fun exportDecisionLogsCsv(logs: List<DecisionLogEntity>): Result<Uri> = withContext(Dispatchers.IO) {
        // Uses the same steps as the readings export, with a 14-column layout.
        try {
            val timestampStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(getExportDir(), "geosig_decisions_$timestampStr.csv")
            
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            file.bufferedWriter().use { writer ->
                val header = listOf(
                    "id", "timestamp_utc", "epoch_ms", "sim_slot", "decision", "network_type",
                    "pci", "rsrp_dbm", "latitude", "longitude", "gps_accuracy_m", "gnss_used_sats", "gnss_total_sats", "details"
                ).joinToString(",")
                writer.appendLine(header)

                logs.forEach { l ->
                    val escapedDetails = l.details.replace("\"", "\"\"")
                    // Only details is quoted and escaped, so a comma or quote inside it stays
                    // within its own cell; the other fields are written as they are.
                    val row = listOf(
                        l.id,
                        isoFormat.format(Date(l.timestamp)),
                        l.timestamp,
                        l.simSlot,
                        l.decision,
                        l.networkType,
                        l.pci ?: "",
                        l.rsrp ?: "",
                        l.latitude ?: "",
                        l.longitude ?: "",
                        l.gpsAccuracyMeters ?: "",
                        l.gnssUsedSats,
                        l.gnssTotalSats,
                        "\"$escapedDetails\""
                    ).joinToString(",")
                    writer.appendLine(row)
                }
            }
            // The returned URI points at the same file the chooser was given.
            Result.success(shareFile(file, "GeoSig GPS & RF Decision Logs CSV"))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Export ShadowLab summary statistics and the RSRP sample distribution.
     */
    suspend fun exportShadowLabCsv(samples: List<ShadowSample>, stats: ShadowFadingStats): Result<Uri> = withContext(Dispatchers.IO) {
        try {
            val timestampStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(getExportDir(), "geosig_shadowlab_$timestampStr.csv")
            
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // A single `#` summary line sits above the header, so a CSV reader must skip that line
            // before it reaches the column names.
            file.bufferedWriter().use { writer ->
                // Summary block as a comment line at the head
                writer.appendLine("# GeoSig ShadowLab Summary,samples=${stats.sampleCount},mean_dbm=${String.format(Locale.US, "%.2f", stats.meanDbm)},sigma_sf_db=${String.format(Locale.US, "%.3f", stats.stdDevDb)},fade_margin_db=${String.format(Locale.US, "%.2f", stats.fadeMarginDb)}")
                
                val header = listOf(
                    "sample_index", "timestamp_utc", "epoch_ms", "rsrp_dbm", "delta_from_mean_db", "radio_tech", "band", "pci", "operator"
                ).joinToString(",")
                writer.appendLine(header)

                samples.forEach { s ->
                    val escapedOperator = s.operatorName.replace("\"", "\"\"")
                    // The deviation of each sample from the summary mean. For example, an RSRP of
                    // -97 against a mean of -100.25 gives 3.25, written with two decimals.
                    val deltaDb = s.rsrpDbm - stats.meanDbm
                    val row = listOf(
                        s.index,
                        isoFormat.format(Date(s.timestampMs)),
                        s.timestampMs,
                        s.rsrpDbm,
                        String.format(Locale.US, "%.2f", deltaDb),
                        s.radioTech.name,
                        s.band,
                        s.pci ?: "",
                        "\"$escapedOperator\""
                    ).joinToString(",")
                    writer.appendLine(row)
                }
            }
            // Returns the URI of the shared file; an empty sample list still yields a file with
            // the summary line and the header.
            Result.success(shareFile(file, "GeoSig ShadowLab RSRP Distribution CSV"))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}

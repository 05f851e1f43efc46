/*
 * Runs a foreground service of location type whose single coroutine loop samples telemetry through
 * the application's repository, asks it to record each sample to the database, and then sleeps for
 * an interval read fresh from preferences. onStartCommand promotes the service, flags the
 * repository as active and starts the loop only if none is running. onDestroy cancels the loop and
 * clears the flag. The companion's startService and stopService wrap the Intents that start and
 * stop it.
 */
package com.example.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.example.GeoSigApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that samples and records telemetry every samplingIntervalSeconds while it
 * runs. The repository is told it is active, so the view model's UI loop stands down meanwhile.
 */
class TelemetryLoggingService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope, and Dispatchers.Default
     * keeps the loop off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Kept so that a repeated onStartCommand, from another start call or a sticky restart, does
     * not launch a second loop.
     */
    private var samplingJob: Job? = null

    /**
     * This is a getter rather than a stored field, because the Service's application is not yet
     * attached while fields initialise.
     */
    private val repository get() = (application as GeoSigApplication).repository

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start, since a service started through startForegroundService must
        // promote itself promptly.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        repository.setRecordingServiceActive(true)
        // The check `!= true` covers both a job that was never started (null) and one that has
        // finished.
        if (samplingJob?.isActive != true) {
            samplingJob = scope.launch {
                while (isActive) {
                    // runCatching drops a failed sample, so one error does not end the loop.
                    runCatching { repository.sampleAndOptionallyRecord(recordToDb = true) }
                    // The interval is re-read on each pass, so a changed preference applies from
                    // the next wait.
                    val seconds = repository.getPreferencesSnapshot().samplingIntervalSeconds
                    // A zero or negative setting becomes 1 s: for example, 0 gives a 1000 ms delay
                    // and 5 gives 5000 ms.
                    delay(seconds.coerceAtLeast(1) * 1000L)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The null Intent
        // it then receives is ignored here.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancellation stops the loop at its next suspension point. Clearing the flag afterwards
        // lets the UI loop take over again.
        scope.cancel()
        repository.setRecordingServiceActive(false)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Creating a channel that already exists leaves it as it is, so this may run on every
        // start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Telemetry recording", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("GeoSig is recording")
            .setContentText("Sampling cell and GNSS telemetry")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "telemetry_recording"
        private const val NOTIFICATION_ID = 1001

        fun startService(context: Context) {
            // Starting this way obliges the service to call startForeground soon, which
            // onStartCommand does first.
            ContextCompat.startForegroundService(context, Intent(context, TelemetryLoggingService::class.java))
        }

        fun stopService(context: Context) {
            // Stopping the service leads to onDestroy, which ends sampling and clears the
            // repository flag.
            context.stopService(Intent(context, TelemetryLoggingService::class.java))
        }
    }
}

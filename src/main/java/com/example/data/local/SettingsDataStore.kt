/*
 * Persists the app's settings and daily usage counters in one Preferences DataStore and exposes
 * them as a Flow of AppPreferences. Reads go through preferencesFlow, which fills in defaults,
 * blanks malformed client ids and zeroes daily counters whose stored date is not today.
 * getSnapshot takes the first value of that flow and creates a client id if none is valid. Each
 * write is its own DataStore edit transaction, so read-modify-write steps such as id creation and
 * usage recording are atomic against other edits. Nothing clears counters at midnight; the date
 * stamp makes stale values read as zero until the next recorded usage overwrites them.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's one preferences file, shared by every SettingsDataStore in the process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "geosig_settings")

class SettingsDataStore(
    private val context: Context,
) {
    // These strings are the stored key names, so renaming one orphans the value already saved
    // under it.
    private object Keys {
        val CLIENT_ID = stringPreferencesKey("client_id")
        val SYNC_URL = stringPreferencesKey("sync_endpoint_url")
        val THROUGHPUT_TARGET = stringPreferencesKey("throughput_target")
        val DAILY_LIMIT_MB = intPreferencesKey("daily_limit_mb")
        val DATA_USED_TODAY_MB = doublePreferencesKey("data_used_today_mb")
        val TESTS_RUN_TODAY = intPreferencesKey("tests_run_today")
        val TESTS_SKIPPED_TODAY = intPreferencesKey("tests_skipped_today")
        val USAGE_DATE = stringPreferencesKey("usage_date")
        val SAMPLING_INTERVAL = intPreferencesKey("sampling_interval_seconds")
        val CONTINUOUS_RECORDING = booleanPreferencesKey("continuous_recording_enabled")
        val AUTO_RESUME_BOOT = booleanPreferencesKey("auto_resume_on_boot")
    }

    private val secureRandom = SecureRandom()

    // SimpleDateFormat uses the device's default time zone, so the day rolls over at local
    // midnight; the fixed locale keeps the output a plain zero-padded year-month-day string.
    private fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun isTenDigitKey(value: String?): Boolean =
        value != null && value.length == 10 && value.all { c -> c.isDigit() }

    // nextInt(9) yields 0..8, so the first digit is 1..9 and the id never has a leading zero; nine
    // more digits of 0..9 make exactly ten characters.
    private fun generateRandomClientId(): String {
        val first = 1 + secureRandom.nextInt(9)
        return buildString(10) {
            append(first)
            repeat(9) {
                append(secureRandom.nextInt(10))
            }
        }
    }

    // The check and the write share one edit transaction, so concurrent callers cannot each store
    // a different new id. out is set inside the transform and read only after edit returns.
    suspend fun ensureClientId(): String {
        var out = ""
        context.dataStore.edit { prefs ->
            val current = prefs[Keys.CLIENT_ID]
            out = if (isTenDigitKey(current)) {
                current!!
            } else {
                generateRandomClientId().also { prefs[Keys.CLIENT_ID] = it }
            }
        }
        return out
    }

    // Overwrites unconditionally, so an id read earlier by any caller is no longer the stored one.
    suspend fun regenerateClientId(): String {
        val newId = generateRandomClientId()
        context.dataStore.edit { prefs ->
            prefs[Keys.CLIENT_ID] = newId
        }
        return newId
    }

    // The date is computed on each emission, so a collector that stays subscribed past midnight
    // keeps seeing yesterday's counters until some write triggers a new emission.
    val preferencesFlow: Flow<AppPreferences> =
        context.dataStore.data.map { preferences ->
            val today = todayKey()
            val usageDate = preferences[Keys.USAGE_DATE]
            val isToday = usageDate == today

            // A missing or unknown target name makes valueOf throw, which runCatching turns into
            // the default. Other defaults: 500 MB daily limit, 1-second sampling, recording and
            // boot auto-resume on.
            AppPreferences(
                clientId = preferences[Keys.CLIENT_ID].takeIf(::isTenDigitKey).orEmpty(),
                // A blank value or the retired endpoint falls back to the current one
                syncEndpointUrl =
                    preferences[Keys.SYNC_URL]
                        ?.takeIf(String::isNotBlank)
                        ?.takeIf { it != "https://old-sync.example/api/v1/sync" }
                        ?: "https://sync.example/api/v1/sync",
                throughputTarget =
                    runCatching { ThroughputTarget.valueOf(preferences[Keys.THROUGHPUT_TARGET] ?: "CLOUDFLARE") }
                        .getOrDefault(ThroughputTarget.CLOUDFLARE),
                dailyLimitMb = preferences[Keys.DAILY_LIMIT_MB] ?: 500,
                dataUsedTodayMb = if (isToday) preferences[Keys.DATA_USED_TODAY_MB] ?: 0.0 else 0.0,
                testsRunToday = if (isToday) preferences[Keys.TESTS_RUN_TODAY] ?: 0 else 0,
                testsSkippedToday = if (isToday) preferences[Keys.TESTS_SKIPPED_TODAY] ?: 0 else 0,
                samplingIntervalSeconds = preferences[Keys.SAMPLING_INTERVAL] ?: 1,
                continuousRecordingEnabled = preferences[Keys.CONTINUOUS_RECORDING] ?: true,
                autoResumeOnBoot = preferences[Keys.AUTO_RESUME_BOOT] ?: true,
            )
        }

    /** One-shot snapshot; ensures [AppPreferences.clientId] is 10 digits on first use. */
    suspend fun getSnapshot(): AppPreferences {
        val p = preferencesFlow.first()
        // The flow maps an invalid stored id to an empty string, so this fails exactly when no
        // valid id is stored yet.
        if (isTenDigitKey(p.clientId)) return p
        val cid = ensureClientId()
        // p was read before the id was written, so the new id is copied in rather than re-reading
        // the flow.
        return p.copy(clientId = cid)
    }

    suspend fun setSyncEndpointUrl(url: String) {
        // Trimming means an all-space input is stored blank, which the flow reads back as the
        // default endpoint.
        context.dataStore.edit { prefs -> prefs[Keys.SYNC_URL] = url.trim() }
    }

    suspend fun setThroughputTarget(target: ThroughputTarget) {
        context.dataStore.edit { prefs -> prefs[Keys.THROUGHPUT_TARGET] = target.name }
    }

    suspend fun setDailyLimitMb(limitMb: Int) {
        context.dataStore.edit { prefs -> prefs[Keys.DAILY_LIMIT_MB] = limitMb }
    }

    suspend fun recordThroughputUsage(
        addedMb: Double,
        skipped: Boolean,
    ) {
        // The date is taken once, before the edit, and used both to compare and to stamp.
        val today = todayKey()
        context.dataStore.edit { prefs ->
            val usageDate = prefs[Keys.USAGE_DATE]
            val isToday = usageDate == today
            // Restamping on every call is what resets the counters. Example: stored with
            // yesterday's date, 120.5 MB and 3 runs; a run adding 10 MB writes 10.0 MB, 1 run and
            // 0 skipped.
            prefs[Keys.USAGE_DATE] = today

            val currentUsage = if (isToday) prefs[Keys.DATA_USED_TODAY_MB] ?: 0.0 else 0.0
            val currentRun = if (isToday) prefs[Keys.TESTS_RUN_TODAY] ?: 0 else 0
            val currentSkipped = if (isToday) prefs[Keys.TESTS_SKIPPED_TODAY] ?: 0 else 0

            // A skip bumps only the skip count and a run only data used and tests run; the other
            // counters are written back too, so a new day's stamp never carries yesterday's values.
            if (skipped) {
                prefs[Keys.TESTS_SKIPPED_TODAY] = currentSkipped + 1
                prefs[Keys.DATA_USED_TODAY_MB] = currentUsage
                prefs[Keys.TESTS_RUN_TODAY] = currentRun
            } else {
                prefs[Keys.DATA_USED_TODAY_MB] = addedMb + currentUsage
                prefs[Keys.TESTS_RUN_TODAY] = currentRun + 1
                prefs[Keys.TESTS_SKIPPED_TODAY] = currentSkipped
            }
        }
    }

    suspend fun setContinuousRecordingEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.CONTINUOUS_RECORDING] = enabled }
    }

    suspend fun setAutoResumeOnBoot(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.AUTO_RESUME_BOOT] = enabled }
    }
}

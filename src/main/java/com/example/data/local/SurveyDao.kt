/*
 * Declares every read and write the app makes against telemetry_readings and decision_logs.
 * insertReading adds readings, getUnsyncedBatch picks them up oldest-first in batches, and
 * markReadingsSynced flags them. pruneOldSyncedReadings then deletes only flagged rows older than
 * a cutoff, so unsent readings are never pruned. The Flow methods re-emit whenever the tables
 * change, while the suspend methods return a single snapshot.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SurveyDao {
    // ─── Inserts ───
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReading(reading: TelemetryReadingEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDecisionLog(log: DecisionLogEntity): Long

    // ─── Queries on telemetry_readings ───
    @Query("SELECT * FROM telemetry_readings ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecentReadings(limit: Int = 50): Flow<List<TelemetryReadingEntity>>

    /**
     * Oldest-first ordering means a sync pass that stops partway leaves the newest rows for the
     * next batch. Pass the ids of the returned rows to markReadingsSynced.
     */
    @Query("SELECT * FROM telemetry_readings WHERE isSynced = 0 ORDER BY timestamp ASC LIMIT :batchSize")
    suspend fun getUnsyncedBatch(batchSize: Int = 50): List<TelemetryReadingEntity>

    @Query("SELECT COUNT(*) FROM telemetry_readings WHERE isSynced = 0")
    fun observePendingSyncCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM telemetry_readings WHERE isSynced = 0")
    suspend fun getPendingSyncCount(): Int

    @Query("SELECT * FROM telemetry_readings ORDER BY timestamp DESC")
    suspend fun getAllReadings(): List<TelemetryReadingEntity>

    /**
     * Sets both columns in one statement. An empty ids list matches no rows.
     */
    @Query("UPDATE telemetry_readings SET isSynced = 1, syncedAt = :syncedAt WHERE id IN (:ids)")
    suspend fun markReadingsSynced(ids: List<Long>, syncedAt: Long)

    @Query("SELECT COUNT(*) FROM telemetry_readings")
    fun observeTotalReadingsCount(): Flow<Int>

    // Purge readings older than N ms that are already synced
    @Query("DELETE FROM telemetry_readings WHERE isSynced = 1 AND timestamp < :cutoffMs")
    suspend fun pruneOldSyncedReadings(cutoffMs: Long): Int

    // Data hygiene: remove records with impossible frequencies or out-of-bounds RSRP
    @Query("DELETE FROM telemetry_readings WHERE (ulFreqMhz IS NOT NULL AND (ulFreqMhz <= 0 OR ulFreqMhz > 6000)) OR (dlFreqMhz IS NOT NULL AND (dlFreqMhz <= 0 OR dlFreqMhz > 6000)) OR (rsrp IS NOT NULL AND (rsrp > -40 OR rsrp < -145))")
    suspend fun deleteInvalidReadings(): Int

    @Query("SELECT * FROM telemetry_readings ORDER BY timestamp DESC")
    fun observeAllReadingsForMap(): kotlinx.coroutines.flow.Flow<List<TelemetryReadingEntity>>

    // ─── Queries on decision_logs ───
    @Query("SELECT * FROM decision_logs ORDER BY timestamp DESC")
    suspend fun getAllDecisionLogs(): List<DecisionLogEntity>

    /**
     * Deletes old logs whatever their content, since decision_logs has no sync flag.
     */
    @Query("DELETE FROM decision_logs WHERE timestamp < :cutoffMs")
    suspend fun pruneOldDecisionLogs(cutoffMs: Long): Int
}

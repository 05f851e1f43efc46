/*
 * Stores and reads two kinds of rows, telemetry readings and decision logs, in a Room database
 * through SQL held as string literals. Inserts go through two EntityInsertAdapter objects built in
 * the init block, and each adapter binds every entity property to a numbered parameter of an
 * INSERT OR REPLACE statement. Each read prepares a statement, finds column indexes by name, walks
 * rows with step() and rebuilds entities field by field, then closes the statement in a finally
 * block. The telemetry queries share one filter that keeps rows with a signal value and drops two
 * operator-name patterns; for rows with a non-null operatorName, deleteInvalidReadings deletes
 * exactly the rows that filter drops. Flow-returning methods rerun their query whenever
 * telemetry_readings changes, while suspend methods run once through performSuspending.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Suppresses three Kotlin warning categories across the whole class and changes nothing at
 * runtime. The class implements SurveyDao by holding the database handle and two insert adapters;
 * the init block at the bottom sets all three once, and nothing reassigns them.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION"])
class SurveyDao_Impl(db: RoomDatabase) : SurveyDao {
    /**
     * Database handle shared by every method. performSuspending and createFlow take it to obtain a
     * connection, and createFlow also uses it to watch named tables for invalidation. The init
     * block assigns it from the constructor parameter of the same name.
     */
    private val db: RoomDatabase

    /**
     * Binds a TelemetryReadingEntity to the 52-parameter INSERT OR REPLACE built in init. bind()
     * addresses parameters by number, so its order has to match the column list in that SQL
     * exactly.
     */
    private val insertAdapterOfTelemetryReadingEntity: EntityInsertAdapter<TelemetryReadingEntity>

    /**
     * Does the same for DecisionLogEntity with a 13-parameter statement, and every
     * insertDecisionLog call reuses it.
     */
    private val insertAdapterOfDecisionLogEntity: EntityInsertAdapter<DecisionLogEntity>
    /**
     * Runs on a writable connection inside a transaction (the false, true arguments) and returns
     * the row id that insertAndReturnId reports. The statement is INSERT OR REPLACE, so a reading
     * whose key matches an existing row replaces that row instead of failing. An id of 0 is sent
     * as NULL through nullif, so 0 itself is never written as the id. Every write here also makes
     * each Flow in this class rerun, because they all watch telemetry_readings.
     */
    public override suspend fun insertReading(reading: TelemetryReadingEntity): Long = performSuspending(db,
        false, true) { _connection ->
        val _result: Long = insertAdapterOfTelemetryReadingEntity.insertAndReturnId(_connection, reading)
        // The block's last expression becomes the suspend function's result, so the id comes out
        // of the transaction unchanged.
        _result
    }

    /**
     * Follows the same pattern as insertReading, but for decision_logs: writable, transactional,
     * replace on key conflict, and returning the inserted row id. No Flow in this class watches
     * decision_logs, so inserting a log causes no re-query here.
     */
    public override suspend fun insertDecisionLog(log: DecisionLogEntity): Long = performSuspending(db, false,
        true) { _connection ->
        val _result: Long = insertAdapterOfDecisionLogEntity.insertAndReturnId(_connection, log)
        _result
    }

    /**
     * Emits the newest filtered readings, newest first, up to limit rows, and emits again each
     * time telemetry_readings is invalidated. With limit 20 and 50 matching rows, the list holds
     * the 20 with the largest timestamps. A limit of 0 gives an empty list, and a negative limit
     * removes the cap, because SQLite treats a negative LIMIT as no limit.
     */
    public override fun observeRecentReadings(limit: Int): Flow<List<TelemetryReadingEntity>> {
        // This is the shared filter. rsrp must be present, and operatorName, lowercased after
        // trimming surrounding spaces, must differ from one fixed name and must not start with one
        // fixed prefix. Trimming first means a stored name with extra spaces is still caught. The
        // other telemetry queries repeat this filter word for word, so a change here also means
        // changing every copy and the inverse condition in deleteInvalidReadings.
        val _sql: String =
                "SELECT * FROM telemetry_readings WHERE rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%' ORDER BY timestamp DESC LIMIT ?"
        // createFlow gets false for in-transaction and the one table to watch. The lambda runs
        // when collection starts and again after each change to telemetry_readings, each time with
        // a fresh statement, so every emission is a full re-read rather than a patch.
        return createFlow(db, false, arrayOf("telemetry_readings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // SQLite numbers parameters from 1, and this query binds only one.
            var _argIndex: Int = 1
            // The try begins after prepare(); if prepare() throws, there is no statement to close.
            try {
                // The limit has to be bound before the first step(). Widening the Int to Long
                // leaves the value unchanged.
                _stmt.bindLong(_argIndex, limit.toLong())
                // Each index is looked up by name rather than by position, so the mapping stays
                // correct whatever column order SELECT * returns. If a column is missing,
                // getColumnIndexOrThrow throws and the Flow fails with that exception.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
                val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
                val _columnIndexOfMccMnc: Int = getColumnIndexOrThrow(_stmt, "mccMnc")
                val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
                val _columnIndexOfRsrp: Int = getColumnIndexOrThrow(_stmt, "rsrp")
                val _columnIndexOfRsrq: Int = getColumnIndexOrThrow(_stmt, "rsrq")
                val _columnIndexOfSinr: Int = getColumnIndexOrThrow(_stmt, "sinr")
                val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
                val _columnIndexOfAsu: Int = getColumnIndexOrThrow(_stmt, "asu")
                val _columnIndexOfSignalLevel: Int = getColumnIndexOrThrow(_stmt, "signalLevel")
                val _columnIndexOfCqi: Int = getColumnIndexOrThrow(_stmt, "cqi")
                val _columnIndexOfTimingAdvance: Int = getColumnIndexOrThrow(_stmt, "timingAdvance")
                val _columnIndexOfTaDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "taDistanceMeters")
                val _columnIndexOfPci: Int = getColumnIndexOrThrow(_stmt, "pci")
                val _columnIndexOfTac: Int = getColumnIndexOrThrow(_stmt, "tac")
                val _columnIndexOfCellId: Int = getColumnIndexOrThrow(_stmt, "cellId")
                val _columnIndexOfEnbId: Int = getColumnIndexOrThrow(_stmt, "enbId")
                val _columnIndexOfLocalCellId: Int = getColumnIndexOrThrow(_stmt, "localCellId")
                val _columnIndexOfBand: Int = getColumnIndexOrThrow(_stmt, "band")
                val _columnIndexOfArfcn: Int = getColumnIndexOrThrow(_stmt, "arfcn")
                val _columnIndexOfDuplex: Int = getColumnIndexOrThrow(_stmt, "duplex")
                val _columnIndexOfBandwidthKhz: Int = getColumnIndexOrThrow(_stmt, "bandwidthKhz")
                val _columnIndexOfDlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "dlFreqMhz")
                val _columnIndexOfUlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "ulFreqMhz")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
                val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
                val _columnIndexOfBearingDeg: Int = getColumnIndexOrThrow(_stmt, "bearingDeg")
                val _columnIndexOfLocationProvider: Int = getColumnIndexOrThrow(_stmt, "locationProvider")
                val _columnIndexOfGnssUsedSats: Int = getColumnIndexOrThrow(_stmt, "gnssUsedSats")
                val _columnIndexOfGnssTotalSats: Int = getColumnIndexOrThrow(_stmt, "gnssTotalSats")
                val _columnIndexOfLocalIp: Int = getColumnIndexOrThrow(_stmt, "localIp")
                val _columnIndexOfPublicIp: Int = getColumnIndexOrThrow(_stmt, "publicIp")
                val _columnIndexOfNeighborCount: Int = getColumnIndexOrThrow(_stmt, "neighborCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfCellAgeMs: Int = getColumnIndexOrThrow(_stmt, "cellAgeMs")
                val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latencyMs")
                val _columnIndexOfPingMinMs: Int = getColumnIndexOrThrow(_stmt, "pingMinMs")
                val _columnIndexOfPingAvgMs: Int = getColumnIndexOrThrow(_stmt, "pingAvgMs")
                val _columnIndexOfPingMaxMs: Int = getColumnIndexOrThrow(_stmt, "pingMaxMs")
                val _columnIndexOfJitterMs: Int = getColumnIndexOrThrow(_stmt, "jitterMs")
                val _columnIndexOfPacketLossPct: Int = getColumnIndexOrThrow(_stmt, "packetLossPct")
                val _columnIndexOfLatencyTestMethod: Int = getColumnIndexOrThrow(_stmt, "latencyTestMethod")
                val _columnIndexOfDownloadMbps: Int = getColumnIndexOrThrow(_stmt, "downloadMbps")
                val _columnIndexOfThroughputHost: Int = getColumnIndexOrThrow(_stmt, "throughputHost")
                val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                // A fresh list is created on each run and filled in row order, so it keeps the
                // ORDER BY of the SQL.
                val _result: MutableList<TelemetryReadingEntity> = mutableListOf()
                // step() moves to the next row and returns false after the last one, so an empty
                // result leaves the list empty instead of throwing.
                while (_stmt.step()) {
                    val _item: TelemetryReadingEntity
                    val _tmpId: Long
                    // Non-null columns are read without an isNull check. Their Kotlin types are
                    // non-nullable, so every row is expected to hold a value there.
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSimSlot: Int
                    // Integer columns come back as Long and are narrowed with toInt(). A stored
                    // value outside the Int range keeps only its low 32 bits, so 4294967297 would
                    // read as 1.
                    _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    val _tmpOperatorName: String
                    _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
                    val _tmpMccMnc: String
                    _tmpMccMnc = _stmt.getText(_columnIndexOfMccMnc)
                    val _tmpNetworkType: String
                    _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
                    // Each nullable column follows one pattern: check isNull first, and call the
                    // typed getter only when a value is present, so NULL becomes Kotlin null
                    // rather than a default number. In this query rsrp can only take the non-null
                    // branch, because the WHERE clause excludes NULL rsrp.
                    val _tmpRsrp: Int?
                    if (_stmt.isNull(_columnIndexOfRsrp)) {
                        _tmpRsrp = null
                    } else {
                        _tmpRsrp = _stmt.getLong(_columnIndexOfRsrp).toInt()
                    }
                    val _tmpRsrq: Int?
                    if (_stmt.isNull(_columnIndexOfRsrq)) {
                        _tmpRsrq = null
                    } else {
                        _tmpRsrq = _stmt.getLong(_columnIndexOfRsrq).toInt()
                    }
                    val _tmpSinr: Int?
                    if (_stmt.isNull(_columnIndexOfSinr)) {
                        _tmpSinr = null
                    } else {
                        _tmpSinr = _stmt.getLong(_columnIndexOfSinr).toInt()
                    }
                    val _tmpRssi: Int?
                    if (_stmt.isNull(_columnIndexOfRssi)) {
                        _tmpRssi = null
                    } else {
                        _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
                    }
                    val _tmpAsu: Int?
                    if (_stmt.isNull(_columnIndexOfAsu)) {
                        _tmpAsu = null
                    } else {
                        _tmpAsu = _stmt.getLong(_columnIndexOfAsu).toInt()
                    }
                    val _tmpSignalLevel: Int?
                    if (_stmt.isNull(_columnIndexOfSignalLevel)) {
                        _tmpSignalLevel = null
                    } else {
                        _tmpSignalLevel = _stmt.getLong(_columnIndexOfSignalLevel).toInt()
                    }
                    val _tmpCqi: Int?
                    if (_stmt.isNull(_columnIndexOfCqi)) {
                        _tmpCqi = null
                    } else {
                        _tmpCqi = _stmt.getLong(_columnIndexOfCqi).toInt()
                    }
                    val _tmpTimingAdvance: Int?
                    if (_stmt.isNull(_columnIndexOfTimingAdvance)) {
                        _tmpTimingAdvance = null
                    } else {
                        _tmpTimingAdvance = _stmt.getLong(_columnIndexOfTimingAdvance).toInt()
                    }
                    val _tmpTaDistanceMeters: Int?
                    if (_stmt.isNull(_columnIndexOfTaDistanceMeters)) {
                        _tmpTaDistanceMeters = null
                    } else {
                        _tmpTaDistanceMeters = _stmt.getLong(_columnIndexOfTaDistanceMeters).toInt()
                    }
                    val _tmpPci: Int?
                    if (_stmt.isNull(_columnIndexOfPci)) {
                        _tmpPci = null
                    } else {
                        _tmpPci = _stmt.getLong(_columnIndexOfPci).toInt()
                    }
                    val _tmpTac: Int?
                    if (_stmt.isNull(_columnIndexOfTac)) {
                        _tmpTac = null
                    } else {
                        _tmpTac = _stmt.getLong(_columnIndexOfTac).toInt()
                    }
                    // cellId and enbId stay Long with no narrowing, unlike the Int columns around
                    // them, so values beyond the Int range survive intact.
                    val _tmpCellId: Long?
                    if (_stmt.isNull(_columnIndexOfCellId)) {
                        _tmpCellId = null
                    } else {
                        _tmpCellId = _stmt.getLong(_columnIndexOfCellId)
                    }
                    val _tmpEnbId: Long?
                    if (_stmt.isNull(_columnIndexOfEnbId)) {
                        _tmpEnbId = null
                    } else {
                        _tmpEnbId = _stmt.getLong(_columnIndexOfEnbId)
                    }
                    val _tmpLocalCellId: Int?
                    if (_stmt.isNull(_columnIndexOfLocalCellId)) {
                        _tmpLocalCellId = null
                    } else {
                        _tmpLocalCellId = _stmt.getLong(_columnIndexOfLocalCellId).toInt()
                    }
                    // band is a non-null text column and is read directly, like operatorName.
                    val _tmpBand: String
                    _tmpBand = _stmt.getText(_columnIndexOfBand)
                    val _tmpArfcn: Int?
                    if (_stmt.isNull(_columnIndexOfArfcn)) {
                        _tmpArfcn = null
                    } else {
                        _tmpArfcn = _stmt.getLong(_columnIndexOfArfcn).toInt()
                    }
                    val _tmpDuplex: String
                    _tmpDuplex = _stmt.getText(_columnIndexOfDuplex)
                    val _tmpBandwidthKhz: Int?
                    if (_stmt.isNull(_columnIndexOfBandwidthKhz)) {
                        _tmpBandwidthKhz = null
                    } else {
                        _tmpBandwidthKhz = _stmt.getLong(_columnIndexOfBandwidthKhz).toInt()
                    }
                    // Frequency and position columns are REAL values, read as Double with no
                    // rounding.
                    val _tmpDlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfDlFreqMhz)) {
                        _tmpDlFreqMhz = null
                    } else {
                        _tmpDlFreqMhz = _stmt.getDouble(_columnIndexOfDlFreqMhz)
                    }
                    val _tmpUlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfUlFreqMhz)) {
                        _tmpUlFreqMhz = null
                    } else {
                        _tmpUlFreqMhz = _stmt.getDouble(_columnIndexOfUlFreqMhz)
                    }
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpAltitude: Double?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
                    }
                    val _tmpGpsAccuracyMeters: Float?
                    if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
                        _tmpGpsAccuracyMeters = null
                    } else {
                        _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
                    }
                    val _tmpSpeedMps: Float?
                    if (_stmt.isNull(_columnIndexOfSpeedMps)) {
                        _tmpSpeedMps = null
                    } else {
                        _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps).toFloat()
                    }
                    val _tmpBearingDeg: Float?
                    if (_stmt.isNull(_columnIndexOfBearingDeg)) {
                        _tmpBearingDeg = null
                    } else {
                        _tmpBearingDeg = _stmt.getDouble(_columnIndexOfBearingDeg).toFloat()
                    }
                    val _tmpLocationProvider: String?
                    if (_stmt.isNull(_columnIndexOfLocationProvider)) {
                        _tmpLocationProvider = null
                    } else {
                        _tmpLocationProvider = _stmt.getText(_columnIndexOfLocationProvider)
                    }
                    // Satellite counts are non-null Int columns and are read without a null check.
                    val _tmpGnssUsedSats: Int
                    _tmpGnssUsedSats = _stmt.getLong(_columnIndexOfGnssUsedSats).toInt()
                    val _tmpGnssTotalSats: Int
                    _tmpGnssTotalSats = _stmt.getLong(_columnIndexOfGnssTotalSats).toInt()
                    val _tmpLocalIp: String?
                    if (_stmt.isNull(_columnIndexOfLocalIp)) {
                        _tmpLocalIp = null
                    } else {
                        _tmpLocalIp = _stmt.getText(_columnIndexOfLocalIp)
                    }
                    val _tmpPublicIp: String?
                    if (_stmt.isNull(_columnIndexOfPublicIp)) {
                        _tmpPublicIp = null
                    } else {
                        _tmpPublicIp = _stmt.getText(_columnIndexOfPublicIp)
                    }
                    val _tmpNeighborCount: Int
                    _tmpNeighborCount = _stmt.getLong(_columnIndexOfNeighborCount).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    // cellAgeMs and latencyMs are nullable Long and need no narrowing.
                    val _tmpCellAgeMs: Long?
                    if (_stmt.isNull(_columnIndexOfCellAgeMs)) {
                        _tmpCellAgeMs = null
                    } else {
                        _tmpCellAgeMs = _stmt.getLong(_columnIndexOfCellAgeMs)
                    }
                    val _tmpLatencyMs: Long?
                    if (_stmt.isNull(_columnIndexOfLatencyMs)) {
                        _tmpLatencyMs = null
                    } else {
                        _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
                    }
                    // The ping, jitter, loss and download figures are nullable Double, and each is
                    // null whenever its column is NULL.
                    val _tmpPingMinMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMinMs)) {
                        _tmpPingMinMs = null
                    } else {
                        _tmpPingMinMs = _stmt.getDouble(_columnIndexOfPingMinMs)
                    }
                    val _tmpPingAvgMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingAvgMs)) {
                        _tmpPingAvgMs = null
                    } else {
                        _tmpPingAvgMs = _stmt.getDouble(_columnIndexOfPingAvgMs)
                    }
                    val _tmpPingMaxMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMaxMs)) {
                        _tmpPingMaxMs = null
                    } else {
                        _tmpPingMaxMs = _stmt.getDouble(_columnIndexOfPingMaxMs)
                    }
                    val _tmpJitterMs: Double?
                    if (_stmt.isNull(_columnIndexOfJitterMs)) {
                        _tmpJitterMs = null
                    } else {
                        _tmpJitterMs = _stmt.getDouble(_columnIndexOfJitterMs)
                    }
                    val _tmpPacketLossPct: Double?
                    if (_stmt.isNull(_columnIndexOfPacketLossPct)) {
                        _tmpPacketLossPct = null
                    } else {
                        _tmpPacketLossPct = _stmt.getDouble(_columnIndexOfPacketLossPct)
                    }
                    val _tmpLatencyTestMethod: String?
                    if (_stmt.isNull(_columnIndexOfLatencyTestMethod)) {
                        _tmpLatencyTestMethod = null
                    } else {
                        _tmpLatencyTestMethod = _stmt.getText(_columnIndexOfLatencyTestMethod)
                    }
                    val _tmpDownloadMbps: Double?
                    if (_stmt.isNull(_columnIndexOfDownloadMbps)) {
                        _tmpDownloadMbps = null
                    } else {
                        _tmpDownloadMbps = _stmt.getDouble(_columnIndexOfDownloadMbps)
                    }
                    val _tmpThroughputHost: String?
                    if (_stmt.isNull(_columnIndexOfThroughputHost)) {
                        _tmpThroughputHost = null
                    } else {
                        _tmpThroughputHost = _stmt.getText(_columnIndexOfThroughputHost)
                    }
                    // isSynced is stored as an integer, so it is read as an Int and compared
                    // against 0.
                    val _tmpIsSynced: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
                    // Any nonzero value counts as synced, so both 1 and 2 read as true and only 0
                    // reads as false. The insert adapter writes 1 for true and 0 for false.
                    _tmpIsSynced = _tmp != 0
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    // Constructor arguments are positional, so their order must match the
                    // TelemetryReadingEntity constructor. Swapping two neighbors of the same type,
                    // such as rsrq and sinr, would still compile but would put values in the wrong
                    // fields.
                    _item =
                            TelemetryReadingEntity(_tmpId,_tmpClientId,_tmpTimestamp,_tmpSimSlot,_tmpOperatorName,_tmpMccMnc,_tmpNetworkType,_tmpRsrp,_tmpRsrq,_tmpSinr,_tmpRssi,_tmpAsu,_tmpSignalLevel,_tmpCqi,_tmpTimingAdvance,_tmpTaDistanceMeters,_tmpPci,_tmpTac,_tmpCellId,_tmpEnbId,_tmpLocalCellId,_tmpBand,_tmpArfcn,_tmpDuplex,_tmpBandwidthKhz,_tmpDlFreqMhz,_tmpUlFreqMhz,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpGpsAccuracyMeters,_tmpSpeedMps,_tmpBearingDeg,_tmpLocationProvider,_tmpGnssUsedSats,_tmpGnssTotalSats,_tmpLocalIp,_tmpPublicIp,_tmpNeighborCount,_tmpStatus,_tmpCellAgeMs,_tmpLatencyMs,_tmpPingMinMs,_tmpPingAvgMs,_tmpPingMaxMs,_tmpJitterMs,_tmpPacketLossPct,_tmpLatencyTestMethod,_tmpDownloadMbps,_tmpThroughputHost,_tmpIsSynced,_tmpSyncedAt)
                    _result.add(_item)
                }
                // This last expression of the lambda is what the Flow emits for this run.
                _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // getter throws.
                _stmt.close()
            }
        }
    }

    /**
     * Emits every filtered reading that also has both latitude and longitude, oldest first and
     * capped at 5000 rows, and emits again on each change to telemetry_readings. Because of the
     * ascending order and the fixed cap, once more than 5000 rows match, the list holds the 5000
     * with the smallest timestamps. For 5200 matches, the 200 most recent are not emitted.
     */
    public override fun observeAllReadingsForMap(): Flow<List<TelemetryReadingEntity>> {
        // Adds two position checks to the shared filter. The cap is a literal rather than a
        // parameter, so nothing is bound before stepping.
        val _sql: String =
                "SELECT * FROM telemetry_readings WHERE latitude IS NOT NULL AND longitude IS NOT NULL AND rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%' ORDER BY timestamp ASC LIMIT 5000"
        // Watches the same single table as observeRecentReadings, so both flows refresh together
        // after an insert, update or delete there.
        return createFlow(db, false, arrayOf("telemetry_readings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // No parameter index is declared here, because this SQL has no placeholders.
            try {
                // From here on, the column lookup and row mapping match observeRecentReadings
                // field for field. A column added to the entity has to be added to all four
                // telemetry readers in this class.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
                val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
                val _columnIndexOfMccMnc: Int = getColumnIndexOrThrow(_stmt, "mccMnc")
                val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
                val _columnIndexOfRsrp: Int = getColumnIndexOrThrow(_stmt, "rsrp")
                val _columnIndexOfRsrq: Int = getColumnIndexOrThrow(_stmt, "rsrq")
                val _columnIndexOfSinr: Int = getColumnIndexOrThrow(_stmt, "sinr")
                val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
                val _columnIndexOfAsu: Int = getColumnIndexOrThrow(_stmt, "asu")
                val _columnIndexOfSignalLevel: Int = getColumnIndexOrThrow(_stmt, "signalLevel")
                val _columnIndexOfCqi: Int = getColumnIndexOrThrow(_stmt, "cqi")
                val _columnIndexOfTimingAdvance: Int = getColumnIndexOrThrow(_stmt, "timingAdvance")
                val _columnIndexOfTaDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "taDistanceMeters")
                val _columnIndexOfPci: Int = getColumnIndexOrThrow(_stmt, "pci")
                val _columnIndexOfTac: Int = getColumnIndexOrThrow(_stmt, "tac")
                val _columnIndexOfCellId: Int = getColumnIndexOrThrow(_stmt, "cellId")
                val _columnIndexOfEnbId: Int = getColumnIndexOrThrow(_stmt, "enbId")
                val _columnIndexOfLocalCellId: Int = getColumnIndexOrThrow(_stmt, "localCellId")
                val _columnIndexOfBand: Int = getColumnIndexOrThrow(_stmt, "band")
                val _columnIndexOfArfcn: Int = getColumnIndexOrThrow(_stmt, "arfcn")
                val _columnIndexOfDuplex: Int = getColumnIndexOrThrow(_stmt, "duplex")
                val _columnIndexOfBandwidthKhz: Int = getColumnIndexOrThrow(_stmt, "bandwidthKhz")
                val _columnIndexOfDlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "dlFreqMhz")
                val _columnIndexOfUlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "ulFreqMhz")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
                val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
                val _columnIndexOfBearingDeg: Int = getColumnIndexOrThrow(_stmt, "bearingDeg")
                val _columnIndexOfLocationProvider: Int = getColumnIndexOrThrow(_stmt, "locationProvider")
                val _columnIndexOfGnssUsedSats: Int = getColumnIndexOrThrow(_stmt, "gnssUsedSats")
                val _columnIndexOfGnssTotalSats: Int = getColumnIndexOrThrow(_stmt, "gnssTotalSats")
                val _columnIndexOfLocalIp: Int = getColumnIndexOrThrow(_stmt, "localIp")
                val _columnIndexOfPublicIp: Int = getColumnIndexOrThrow(_stmt, "publicIp")
                val _columnIndexOfNeighborCount: Int = getColumnIndexOrThrow(_stmt, "neighborCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfCellAgeMs: Int = getColumnIndexOrThrow(_stmt, "cellAgeMs")
                val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latencyMs")
                val _columnIndexOfPingMinMs: Int = getColumnIndexOrThrow(_stmt, "pingMinMs")
                val _columnIndexOfPingAvgMs: Int = getColumnIndexOrThrow(_stmt, "pingAvgMs")
                val _columnIndexOfPingMaxMs: Int = getColumnIndexOrThrow(_stmt, "pingMaxMs")
                val _columnIndexOfJitterMs: Int = getColumnIndexOrThrow(_stmt, "jitterMs")
                val _columnIndexOfPacketLossPct: Int = getColumnIndexOrThrow(_stmt, "packetLossPct")
                val _columnIndexOfLatencyTestMethod: Int = getColumnIndexOrThrow(_stmt, "latencyTestMethod")
                val _columnIndexOfDownloadMbps: Int = getColumnIndexOrThrow(_stmt, "downloadMbps")
                val _columnIndexOfThroughputHost: Int = getColumnIndexOrThrow(_stmt, "throughputHost")
                val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<TelemetryReadingEntity> = mutableListOf()
                // Rows arrive in ascending timestamp order, so index 0 of the list is the oldest
                // reading.
                while (_stmt.step()) {
                    val _item: TelemetryReadingEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSimSlot: Int
                    _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    val _tmpOperatorName: String
                    _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
                    val _tmpMccMnc: String
                    _tmpMccMnc = _stmt.getText(_columnIndexOfMccMnc)
                    val _tmpNetworkType: String
                    _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
                    val _tmpRsrp: Int?
                    if (_stmt.isNull(_columnIndexOfRsrp)) {
                        _tmpRsrp = null
                    } else {
                        _tmpRsrp = _stmt.getLong(_columnIndexOfRsrp).toInt()
                    }
                    val _tmpRsrq: Int?
                    if (_stmt.isNull(_columnIndexOfRsrq)) {
                        _tmpRsrq = null
                    } else {
                        _tmpRsrq = _stmt.getLong(_columnIndexOfRsrq).toInt()
                    }
                    val _tmpSinr: Int?
                    if (_stmt.isNull(_columnIndexOfSinr)) {
                        _tmpSinr = null
                    } else {
                        _tmpSinr = _stmt.getLong(_columnIndexOfSinr).toInt()
                    }
                    val _tmpRssi: Int?
                    if (_stmt.isNull(_columnIndexOfRssi)) {
                        _tmpRssi = null
                    } else {
                        _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
                    }
                    val _tmpAsu: Int?
                    if (_stmt.isNull(_columnIndexOfAsu)) {
                        _tmpAsu = null
                    } else {
                        _tmpAsu = _stmt.getLong(_columnIndexOfAsu).toInt()
                    }
                    val _tmpSignalLevel: Int?
                    if (_stmt.isNull(_columnIndexOfSignalLevel)) {
                        _tmpSignalLevel = null
                    } else {
                        _tmpSignalLevel = _stmt.getLong(_columnIndexOfSignalLevel).toInt()
                    }
                    val _tmpCqi: Int?
                    if (_stmt.isNull(_columnIndexOfCqi)) {
                        _tmpCqi = null
                    } else {
                        _tmpCqi = _stmt.getLong(_columnIndexOfCqi).toInt()
                    }
                    val _tmpTimingAdvance: Int?
                    if (_stmt.isNull(_columnIndexOfTimingAdvance)) {
                        _tmpTimingAdvance = null
                    } else {
                        _tmpTimingAdvance = _stmt.getLong(_columnIndexOfTimingAdvance).toInt()
                    }
                    val _tmpTaDistanceMeters: Int?
                    if (_stmt.isNull(_columnIndexOfTaDistanceMeters)) {
                        _tmpTaDistanceMeters = null
                    } else {
                        _tmpTaDistanceMeters = _stmt.getLong(_columnIndexOfTaDistanceMeters).toInt()
                    }
                    val _tmpPci: Int?
                    if (_stmt.isNull(_columnIndexOfPci)) {
                        _tmpPci = null
                    } else {
                        _tmpPci = _stmt.getLong(_columnIndexOfPci).toInt()
                    }
                    val _tmpTac: Int?
                    if (_stmt.isNull(_columnIndexOfTac)) {
                        _tmpTac = null
                    } else {
                        _tmpTac = _stmt.getLong(_columnIndexOfTac).toInt()
                    }
                    val _tmpCellId: Long?
                    if (_stmt.isNull(_columnIndexOfCellId)) {
                        _tmpCellId = null
                    } else {
                        _tmpCellId = _stmt.getLong(_columnIndexOfCellId)
                    }
                    val _tmpEnbId: Long?
                    if (_stmt.isNull(_columnIndexOfEnbId)) {
                        _tmpEnbId = null
                    } else {
                        _tmpEnbId = _stmt.getLong(_columnIndexOfEnbId)
                    }
                    val _tmpLocalCellId: Int?
                    if (_stmt.isNull(_columnIndexOfLocalCellId)) {
                        _tmpLocalCellId = null
                    } else {
                        _tmpLocalCellId = _stmt.getLong(_columnIndexOfLocalCellId).toInt()
                    }
                    val _tmpBand: String
                    _tmpBand = _stmt.getText(_columnIndexOfBand)
                    val _tmpArfcn: Int?
                    if (_stmt.isNull(_columnIndexOfArfcn)) {
                        _tmpArfcn = null
                    } else {
                        _tmpArfcn = _stmt.getLong(_columnIndexOfArfcn).toInt()
                    }
                    val _tmpDuplex: String
                    _tmpDuplex = _stmt.getText(_columnIndexOfDuplex)
                    val _tmpBandwidthKhz: Int?
                    if (_stmt.isNull(_columnIndexOfBandwidthKhz)) {
                        _tmpBandwidthKhz = null
                    } else {
                        _tmpBandwidthKhz = _stmt.getLong(_columnIndexOfBandwidthKhz).toInt()
                    }
                    val _tmpDlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfDlFreqMhz)) {
                        _tmpDlFreqMhz = null
                    } else {
                        _tmpDlFreqMhz = _stmt.getDouble(_columnIndexOfDlFreqMhz)
                    }
                    val _tmpUlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfUlFreqMhz)) {
                        _tmpUlFreqMhz = null
                    } else {
                        _tmpUlFreqMhz = _stmt.getDouble(_columnIndexOfUlFreqMhz)
                    }
                    // The WHERE clause guarantees a value here, so in this query _tmpLatitude and
                    // _tmpLongitude are never null even though their types allow it.
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpAltitude: Double?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
                    }
                    val _tmpGpsAccuracyMeters: Float?
                    if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
                        _tmpGpsAccuracyMeters = null
                    } else {
                        _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
                    }
                    val _tmpSpeedMps: Float?
                    if (_stmt.isNull(_columnIndexOfSpeedMps)) {
                        _tmpSpeedMps = null
                    } else {
                        _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps).toFloat()
                    }
                    val _tmpBearingDeg: Float?
                    if (_stmt.isNull(_columnIndexOfBearingDeg)) {
                        _tmpBearingDeg = null
                    } else {
                        _tmpBearingDeg = _stmt.getDouble(_columnIndexOfBearingDeg).toFloat()
                    }
                    val _tmpLocationProvider: String?
                    if (_stmt.isNull(_columnIndexOfLocationProvider)) {
                        _tmpLocationProvider = null
                    } else {
                        _tmpLocationProvider = _stmt.getText(_columnIndexOfLocationProvider)
                    }
                    val _tmpGnssUsedSats: Int
                    _tmpGnssUsedSats = _stmt.getLong(_columnIndexOfGnssUsedSats).toInt()
                    val _tmpGnssTotalSats: Int
                    _tmpGnssTotalSats = _stmt.getLong(_columnIndexOfGnssTotalSats).toInt()
                    val _tmpLocalIp: String?
                    if (_stmt.isNull(_columnIndexOfLocalIp)) {
                        _tmpLocalIp = null
                    } else {
                        _tmpLocalIp = _stmt.getText(_columnIndexOfLocalIp)
                    }
                    val _tmpPublicIp: String?
                    if (_stmt.isNull(_columnIndexOfPublicIp)) {
                        _tmpPublicIp = null
                    } else {
                        _tmpPublicIp = _stmt.getText(_columnIndexOfPublicIp)
                    }
                    val _tmpNeighborCount: Int
                    _tmpNeighborCount = _stmt.getLong(_columnIndexOfNeighborCount).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpCellAgeMs: Long?
                    if (_stmt.isNull(_columnIndexOfCellAgeMs)) {
                        _tmpCellAgeMs = null
                    } else {
                        _tmpCellAgeMs = _stmt.getLong(_columnIndexOfCellAgeMs)
                    }
                    val _tmpLatencyMs: Long?
                    if (_stmt.isNull(_columnIndexOfLatencyMs)) {
                        _tmpLatencyMs = null
                    } else {
                        _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
                    }
                    val _tmpPingMinMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMinMs)) {
                        _tmpPingMinMs = null
                    } else {
                        _tmpPingMinMs = _stmt.getDouble(_columnIndexOfPingMinMs)
                    }
                    val _tmpPingAvgMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingAvgMs)) {
                        _tmpPingAvgMs = null
                    } else {
                        _tmpPingAvgMs = _stmt.getDouble(_columnIndexOfPingAvgMs)
                    }
                    val _tmpPingMaxMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMaxMs)) {
                        _tmpPingMaxMs = null
                    } else {
                        _tmpPingMaxMs = _stmt.getDouble(_columnIndexOfPingMaxMs)
                    }
                    val _tmpJitterMs: Double?
                    if (_stmt.isNull(_columnIndexOfJitterMs)) {
                        _tmpJitterMs = null
                    } else {
                        _tmpJitterMs = _stmt.getDouble(_columnIndexOfJitterMs)
                    }
                    val _tmpPacketLossPct: Double?
                    if (_stmt.isNull(_columnIndexOfPacketLossPct)) {
                        _tmpPacketLossPct = null
                    } else {
                        _tmpPacketLossPct = _stmt.getDouble(_columnIndexOfPacketLossPct)
                    }
                    val _tmpLatencyTestMethod: String?
                    if (_stmt.isNull(_columnIndexOfLatencyTestMethod)) {
                        _tmpLatencyTestMethod = null
                    } else {
                        _tmpLatencyTestMethod = _stmt.getText(_columnIndexOfLatencyTestMethod)
                    }
                    val _tmpDownloadMbps: Double?
                    if (_stmt.isNull(_columnIndexOfDownloadMbps)) {
                        _tmpDownloadMbps = null
                    } else {
                        _tmpDownloadMbps = _stmt.getDouble(_columnIndexOfDownloadMbps)
                    }
                    val _tmpThroughputHost: String?
                    if (_stmt.isNull(_columnIndexOfThroughputHost)) {
                        _tmpThroughputHost = null
                    } else {
                        _tmpThroughputHost = _stmt.getText(_columnIndexOfThroughputHost)
                    }
                    val _tmpIsSynced: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
                    _tmpIsSynced = _tmp != 0
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    // Each entity is built only after every column of the row has been read, so if
                    // a getter fails partway through a row, no partial item is added.
                    _item =
                            TelemetryReadingEntity(_tmpId,_tmpClientId,_tmpTimestamp,_tmpSimSlot,_tmpOperatorName,_tmpMccMnc,_tmpNetworkType,_tmpRsrp,_tmpRsrq,_tmpSinr,_tmpRssi,_tmpAsu,_tmpSignalLevel,_tmpCqi,_tmpTimingAdvance,_tmpTaDistanceMeters,_tmpPci,_tmpTac,_tmpCellId,_tmpEnbId,_tmpLocalCellId,_tmpBand,_tmpArfcn,_tmpDuplex,_tmpBandwidthKhz,_tmpDlFreqMhz,_tmpUlFreqMhz,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpGpsAccuracyMeters,_tmpSpeedMps,_tmpBearingDeg,_tmpLocationProvider,_tmpGnssUsedSats,_tmpGnssTotalSats,_tmpLocalIp,_tmpPublicIp,_tmpNeighborCount,_tmpStatus,_tmpCellAgeMs,_tmpLatencyMs,_tmpPingMinMs,_tmpPingAvgMs,_tmpPingMaxMs,_tmpJitterMs,_tmpPacketLossPct,_tmpLatencyTestMethod,_tmpDownloadMbps,_tmpThroughputHost,_tmpIsSynced,_tmpSyncedAt)
                    _result.add(_item)
                }
                // Each emission is a complete new list, so collectors always get a whole snapshot.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads every filtered reading once, oldest first, with no cap. It runs on a read-only
     * connection outside a transaction (true, false), so it returns one result and does not follow
     * later changes. Every row that passes the filter is loaded into memory in one list.
     */
    public override suspend fun getAllReadings(): List<TelemetryReadingEntity> {
        // Uses the same filter as the flows but has neither a LIMIT nor a position check, so rows
        // without coordinates are included.
        val _sql: String =
                "SELECT * FROM telemetry_readings WHERE rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%' ORDER BY timestamp ASC"
        // A read-only connection is enough here, because a single SELECT sees one consistent view
        // of the table on its own.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column indexes are looked up once per query rather than once per row, and are
                // reused for every step().
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
                val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
                val _columnIndexOfMccMnc: Int = getColumnIndexOrThrow(_stmt, "mccMnc")
                val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
                val _columnIndexOfRsrp: Int = getColumnIndexOrThrow(_stmt, "rsrp")
                val _columnIndexOfRsrq: Int = getColumnIndexOrThrow(_stmt, "rsrq")
                val _columnIndexOfSinr: Int = getColumnIndexOrThrow(_stmt, "sinr")
                val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
                val _columnIndexOfAsu: Int = getColumnIndexOrThrow(_stmt, "asu")
                val _columnIndexOfSignalLevel: Int = getColumnIndexOrThrow(_stmt, "signalLevel")
                val _columnIndexOfCqi: Int = getColumnIndexOrThrow(_stmt, "cqi")
                val _columnIndexOfTimingAdvance: Int = getColumnIndexOrThrow(_stmt, "timingAdvance")
                val _columnIndexOfTaDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "taDistanceMeters")
                val _columnIndexOfPci: Int = getColumnIndexOrThrow(_stmt, "pci")
                val _columnIndexOfTac: Int = getColumnIndexOrThrow(_stmt, "tac")
                val _columnIndexOfCellId: Int = getColumnIndexOrThrow(_stmt, "cellId")
                val _columnIndexOfEnbId: Int = getColumnIndexOrThrow(_stmt, "enbId")
                val _columnIndexOfLocalCellId: Int = getColumnIndexOrThrow(_stmt, "localCellId")
                val _columnIndexOfBand: Int = getColumnIndexOrThrow(_stmt, "band")
                val _columnIndexOfArfcn: Int = getColumnIndexOrThrow(_stmt, "arfcn")
                val _columnIndexOfDuplex: Int = getColumnIndexOrThrow(_stmt, "duplex")
                val _columnIndexOfBandwidthKhz: Int = getColumnIndexOrThrow(_stmt, "bandwidthKhz")
                val _columnIndexOfDlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "dlFreqMhz")
                val _columnIndexOfUlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "ulFreqMhz")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
                val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
                val _columnIndexOfBearingDeg: Int = getColumnIndexOrThrow(_stmt, "bearingDeg")
                val _columnIndexOfLocationProvider: Int = getColumnIndexOrThrow(_stmt, "locationProvider")
                val _columnIndexOfGnssUsedSats: Int = getColumnIndexOrThrow(_stmt, "gnssUsedSats")
                val _columnIndexOfGnssTotalSats: Int = getColumnIndexOrThrow(_stmt, "gnssTotalSats")
                val _columnIndexOfLocalIp: Int = getColumnIndexOrThrow(_stmt, "localIp")
                val _columnIndexOfPublicIp: Int = getColumnIndexOrThrow(_stmt, "publicIp")
                val _columnIndexOfNeighborCount: Int = getColumnIndexOrThrow(_stmt, "neighborCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfCellAgeMs: Int = getColumnIndexOrThrow(_stmt, "cellAgeMs")
                val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latencyMs")
                val _columnIndexOfPingMinMs: Int = getColumnIndexOrThrow(_stmt, "pingMinMs")
                val _columnIndexOfPingAvgMs: Int = getColumnIndexOrThrow(_stmt, "pingAvgMs")
                val _columnIndexOfPingMaxMs: Int = getColumnIndexOrThrow(_stmt, "pingMaxMs")
                val _columnIndexOfJitterMs: Int = getColumnIndexOrThrow(_stmt, "jitterMs")
                val _columnIndexOfPacketLossPct: Int = getColumnIndexOrThrow(_stmt, "packetLossPct")
                val _columnIndexOfLatencyTestMethod: Int = getColumnIndexOrThrow(_stmt, "latencyTestMethod")
                val _columnIndexOfDownloadMbps: Int = getColumnIndexOrThrow(_stmt, "downloadMbps")
                val _columnIndexOfThroughputHost: Int = getColumnIndexOrThrow(_stmt, "throughputHost")
                val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<TelemetryReadingEntity> = mutableListOf()
                // The per-row mapping is the same as in observeRecentReadings; only the SQL and
                // the one-time execution differ.
                while (_stmt.step()) {
                    val _item: TelemetryReadingEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSimSlot: Int
                    _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    val _tmpOperatorName: String
                    _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
                    val _tmpMccMnc: String
                    _tmpMccMnc = _stmt.getText(_columnIndexOfMccMnc)
                    val _tmpNetworkType: String
                    _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
                    val _tmpRsrp: Int?
                    if (_stmt.isNull(_columnIndexOfRsrp)) {
                        _tmpRsrp = null
                    } else {
                        _tmpRsrp = _stmt.getLong(_columnIndexOfRsrp).toInt()
                    }
                    val _tmpRsrq: Int?
                    if (_stmt.isNull(_columnIndexOfRsrq)) {
                        _tmpRsrq = null
                    } else {
                        _tmpRsrq = _stmt.getLong(_columnIndexOfRsrq).toInt()
                    }
                    val _tmpSinr: Int?
                    if (_stmt.isNull(_columnIndexOfSinr)) {
                        _tmpSinr = null
                    } else {
                        _tmpSinr = _stmt.getLong(_columnIndexOfSinr).toInt()
                    }
                    val _tmpRssi: Int?
                    if (_stmt.isNull(_columnIndexOfRssi)) {
                        _tmpRssi = null
                    } else {
                        _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
                    }
                    val _tmpAsu: Int?
                    if (_stmt.isNull(_columnIndexOfAsu)) {
                        _tmpAsu = null
                    } else {
                        _tmpAsu = _stmt.getLong(_columnIndexOfAsu).toInt()
                    }
                    val _tmpSignalLevel: Int?
                    if (_stmt.isNull(_columnIndexOfSignalLevel)) {
                        _tmpSignalLevel = null
                    } else {
                        _tmpSignalLevel = _stmt.getLong(_columnIndexOfSignalLevel).toInt()
                    }
                    val _tmpCqi: Int?
                    if (_stmt.isNull(_columnIndexOfCqi)) {
                        _tmpCqi = null
                    } else {
                        _tmpCqi = _stmt.getLong(_columnIndexOfCqi).toInt()
                    }
                    val _tmpTimingAdvance: Int?
                    if (_stmt.isNull(_columnIndexOfTimingAdvance)) {
                        _tmpTimingAdvance = null
                    } else {
                        _tmpTimingAdvance = _stmt.getLong(_columnIndexOfTimingAdvance).toInt()
                    }
                    val _tmpTaDistanceMeters: Int?
                    if (_stmt.isNull(_columnIndexOfTaDistanceMeters)) {
                        _tmpTaDistanceMeters = null
                    } else {
                        _tmpTaDistanceMeters = _stmt.getLong(_columnIndexOfTaDistanceMeters).toInt()
                    }
                    val _tmpPci: Int?
                    if (_stmt.isNull(_columnIndexOfPci)) {
                        _tmpPci = null
                    } else {
                        _tmpPci = _stmt.getLong(_columnIndexOfPci).toInt()
                    }
                    val _tmpTac: Int?
                    if (_stmt.isNull(_columnIndexOfTac)) {
                        _tmpTac = null
                    } else {
                        _tmpTac = _stmt.getLong(_columnIndexOfTac).toInt()
                    }
                    val _tmpCellId: Long?
                    if (_stmt.isNull(_columnIndexOfCellId)) {
                        _tmpCellId = null
                    } else {
                        _tmpCellId = _stmt.getLong(_columnIndexOfCellId)
                    }
                    val _tmpEnbId: Long?
                    if (_stmt.isNull(_columnIndexOfEnbId)) {
                        _tmpEnbId = null
                    } else {
                        _tmpEnbId = _stmt.getLong(_columnIndexOfEnbId)
                    }
                    val _tmpLocalCellId: Int?
                    if (_stmt.isNull(_columnIndexOfLocalCellId)) {
                        _tmpLocalCellId = null
                    } else {
                        _tmpLocalCellId = _stmt.getLong(_columnIndexOfLocalCellId).toInt()
                    }
                    val _tmpBand: String
                    _tmpBand = _stmt.getText(_columnIndexOfBand)
                    val _tmpArfcn: Int?
                    if (_stmt.isNull(_columnIndexOfArfcn)) {
                        _tmpArfcn = null
                    } else {
                        _tmpArfcn = _stmt.getLong(_columnIndexOfArfcn).toInt()
                    }
                    val _tmpDuplex: String
                    _tmpDuplex = _stmt.getText(_columnIndexOfDuplex)
                    val _tmpBandwidthKhz: Int?
                    if (_stmt.isNull(_columnIndexOfBandwidthKhz)) {
                        _tmpBandwidthKhz = null
                    } else {
                        _tmpBandwidthKhz = _stmt.getLong(_columnIndexOfBandwidthKhz).toInt()
                    }
                    val _tmpDlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfDlFreqMhz)) {
                        _tmpDlFreqMhz = null
                    } else {
                        _tmpDlFreqMhz = _stmt.getDouble(_columnIndexOfDlFreqMhz)
                    }
                    val _tmpUlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfUlFreqMhz)) {
                        _tmpUlFreqMhz = null
                    } else {
                        _tmpUlFreqMhz = _stmt.getDouble(_columnIndexOfUlFreqMhz)
                    }
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpAltitude: Double?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
                    }
                    val _tmpGpsAccuracyMeters: Float?
                    if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
                        _tmpGpsAccuracyMeters = null
                    } else {
                        _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
                    }
                    val _tmpSpeedMps: Float?
                    if (_stmt.isNull(_columnIndexOfSpeedMps)) {
                        _tmpSpeedMps = null
                    } else {
                        _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps).toFloat()
                    }
                    val _tmpBearingDeg: Float?
                    if (_stmt.isNull(_columnIndexOfBearingDeg)) {
                        _tmpBearingDeg = null
                    } else {
                        _tmpBearingDeg = _stmt.getDouble(_columnIndexOfBearingDeg).toFloat()
                    }
                    val _tmpLocationProvider: String?
                    if (_stmt.isNull(_columnIndexOfLocationProvider)) {
                        _tmpLocationProvider = null
                    } else {
                        _tmpLocationProvider = _stmt.getText(_columnIndexOfLocationProvider)
                    }
                    val _tmpGnssUsedSats: Int
                    _tmpGnssUsedSats = _stmt.getLong(_columnIndexOfGnssUsedSats).toInt()
                    val _tmpGnssTotalSats: Int
                    _tmpGnssTotalSats = _stmt.getLong(_columnIndexOfGnssTotalSats).toInt()
                    val _tmpLocalIp: String?
                    if (_stmt.isNull(_columnIndexOfLocalIp)) {
                        _tmpLocalIp = null
                    } else {
                        _tmpLocalIp = _stmt.getText(_columnIndexOfLocalIp)
                    }
                    val _tmpPublicIp: String?
                    if (_stmt.isNull(_columnIndexOfPublicIp)) {
                        _tmpPublicIp = null
                    } else {
                        _tmpPublicIp = _stmt.getText(_columnIndexOfPublicIp)
                    }
                    val _tmpNeighborCount: Int
                    _tmpNeighborCount = _stmt.getLong(_columnIndexOfNeighborCount).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpCellAgeMs: Long?
                    if (_stmt.isNull(_columnIndexOfCellAgeMs)) {
                        _tmpCellAgeMs = null
                    } else {
                        _tmpCellAgeMs = _stmt.getLong(_columnIndexOfCellAgeMs)
                    }
                    val _tmpLatencyMs: Long?
                    if (_stmt.isNull(_columnIndexOfLatencyMs)) {
                        _tmpLatencyMs = null
                    } else {
                        _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
                    }
                    val _tmpPingMinMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMinMs)) {
                        _tmpPingMinMs = null
                    } else {
                        _tmpPingMinMs = _stmt.getDouble(_columnIndexOfPingMinMs)
                    }
                    val _tmpPingAvgMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingAvgMs)) {
                        _tmpPingAvgMs = null
                    } else {
                        _tmpPingAvgMs = _stmt.getDouble(_columnIndexOfPingAvgMs)
                    }
                    val _tmpPingMaxMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMaxMs)) {
                        _tmpPingMaxMs = null
                    } else {
                        _tmpPingMaxMs = _stmt.getDouble(_columnIndexOfPingMaxMs)
                    }
                    val _tmpJitterMs: Double?
                    if (_stmt.isNull(_columnIndexOfJitterMs)) {
                        _tmpJitterMs = null
                    } else {
                        _tmpJitterMs = _stmt.getDouble(_columnIndexOfJitterMs)
                    }
                    val _tmpPacketLossPct: Double?
                    if (_stmt.isNull(_columnIndexOfPacketLossPct)) {
                        _tmpPacketLossPct = null
                    } else {
                        _tmpPacketLossPct = _stmt.getDouble(_columnIndexOfPacketLossPct)
                    }
                    val _tmpLatencyTestMethod: String?
                    if (_stmt.isNull(_columnIndexOfLatencyTestMethod)) {
                        _tmpLatencyTestMethod = null
                    } else {
                        _tmpLatencyTestMethod = _stmt.getText(_columnIndexOfLatencyTestMethod)
                    }
                    val _tmpDownloadMbps: Double?
                    if (_stmt.isNull(_columnIndexOfDownloadMbps)) {
                        _tmpDownloadMbps = null
                    } else {
                        _tmpDownloadMbps = _stmt.getDouble(_columnIndexOfDownloadMbps)
                    }
                    val _tmpThroughputHost: String?
                    if (_stmt.isNull(_columnIndexOfThroughputHost)) {
                        _tmpThroughputHost = null
                    } else {
                        _tmpThroughputHost = _stmt.getText(_columnIndexOfThroughputHost)
                    }
                    val _tmpIsSynced: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
                    _tmpIsSynced = _tmp != 0
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    _item =
                            TelemetryReadingEntity(_tmpId,_tmpClientId,_tmpTimestamp,_tmpSimSlot,_tmpOperatorName,_tmpMccMnc,_tmpNetworkType,_tmpRsrp,_tmpRsrq,_tmpSinr,_tmpRssi,_tmpAsu,_tmpSignalLevel,_tmpCqi,_tmpTimingAdvance,_tmpTaDistanceMeters,_tmpPci,_tmpTac,_tmpCellId,_tmpEnbId,_tmpLocalCellId,_tmpBand,_tmpArfcn,_tmpDuplex,_tmpBandwidthKhz,_tmpDlFreqMhz,_tmpUlFreqMhz,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpGpsAccuracyMeters,_tmpSpeedMps,_tmpBearingDeg,_tmpLocationProvider,_tmpGnssUsedSats,_tmpGnssTotalSats,_tmpLocalIp,_tmpPublicIp,_tmpNeighborCount,_tmpStatus,_tmpCellAgeMs,_tmpLatencyMs,_tmpPingMinMs,_tmpPingAvgMs,_tmpPingMaxMs,_tmpJitterMs,_tmpPacketLossPct,_tmpLatencyTestMethod,_tmpDownloadMbps,_tmpThroughputHost,_tmpIsSynced,_tmpSyncedAt)
                    _result.add(_item)
                }
                // Returned directly to the caller. An empty table, or one where every row is
                // filtered out, gives an empty list.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads every decision log, oldest first, with no filter and no cap, on a read-only connection
     * without a transaction. Unlike the telemetry queries it applies no signal or operator
     * condition, so every stored log is returned.
     */
    public override suspend fun getAllDecisionLogs(): List<DecisionLogEntity> {
        // This query has no LIMIT, and the only method in this class that shrinks decision_logs is
        // pruneOldDecisionLogs.
        val _sql: String = "SELECT * FROM decision_logs ORDER BY timestamp ASC"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Thirteen columns are looked up, matching the 13 parameters of the decision-log
                // insert adapter.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
                val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
                val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
                val _columnIndexOfPci: Int = getColumnIndexOrThrow(_stmt, "pci")
                val _columnIndexOfRsrp: Int = getColumnIndexOrThrow(_stmt, "rsrp")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
                val _columnIndexOfGnssUsedSats: Int = getColumnIndexOrThrow(_stmt, "gnssUsedSats")
                val _columnIndexOfGnssTotalSats: Int = getColumnIndexOrThrow(_stmt, "gnssTotalSats")
                val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
                val _result: MutableList<DecisionLogEntity> = mutableListOf()
                // One DecisionLogEntity is built per row, in ascending timestamp order.
                while (_stmt.step()) {
                    val _item: DecisionLogEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSimSlot: Int
                    _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    // decision and details are non-null text and are read without a null check.
                    val _tmpDecision: String
                    _tmpDecision = _stmt.getText(_columnIndexOfDecision)
                    val _tmpNetworkType: String
                    _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
                    // pci and rsrp are nullable here, and unlike the telemetry queries, nothing in
                    // this SQL rules out a NULL rsrp.
                    val _tmpPci: Int?
                    if (_stmt.isNull(_columnIndexOfPci)) {
                        _tmpPci = null
                    } else {
                        _tmpPci = _stmt.getLong(_columnIndexOfPci).toInt()
                    }
                    val _tmpRsrp: Int?
                    if (_stmt.isNull(_columnIndexOfRsrp)) {
                        _tmpRsrp = null
                    } else {
                        _tmpRsrp = _stmt.getLong(_columnIndexOfRsrp).toInt()
                    }
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    // Stored as REAL and narrowed to Float for the entity.
                    val _tmpGpsAccuracyMeters: Float?
                    if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
                        _tmpGpsAccuracyMeters = null
                    } else {
                        _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
                    }
                    val _tmpGnssUsedSats: Int
                    _tmpGnssUsedSats = _stmt.getLong(_columnIndexOfGnssUsedSats).toInt()
                    val _tmpGnssTotalSats: Int
                    _tmpGnssTotalSats = _stmt.getLong(_columnIndexOfGnssTotalSats).toInt()
                    val _tmpDetails: String
                    _tmpDetails = _stmt.getText(_columnIndexOfDetails)
                    // The positional arguments have to follow DecisionLogEntity's constructor
                    // order.
                    _item =
                            DecisionLogEntity(_tmpId,_tmpTimestamp,_tmpSimSlot,_tmpDecision,_tmpNetworkType,_tmpPci,_tmpRsrp,_tmpLatitude,_tmpLongitude,_tmpGpsAccuracyMeters,_tmpGnssUsedSats,_tmpGnssTotalSats,_tmpDetails)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits how many readings pass the shared filter, and emits again on each change to
     * telemetry_readings. COUNT(*) returns a single row even for an empty table, so in that case
     * the first step() yields 0.
     */
    public override fun observeTotalReadingsCount(): Flow<Int> {
        val _sql: String =
                "SELECT COUNT(*) FROM telemetry_readings WHERE rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%'"
        return createFlow(db, false, arrayOf("telemetry_readings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // The else branch gives 0 if no row comes back at all.
                if (_stmt.step()) {
                    val _tmp: Int
                    // The result has one column, which is read by position. A count above
                    // Int.MAX_VALUE would keep only its low 32 bits after toInt().
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                // A new value reaches collectors after each table change, even when the count
                // itself has not changed.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Works like observeTotalReadingsCount but adds isSynced = 0, so it counts filtered readings
     * not yet marked synced. The count drops when markReadingsSynced sets rows to 1 and rises with
     * each insert of an unsynced reading that passes the filter. Both are changes to
     * telemetry_readings, so each causes a new emission.
     */
    public override fun observePendingSyncCount(): Flow<Int> {
        // isSynced = 0 matches only rows stored as 0, which agrees with the readers treating every
        // nonzero value as synced.
        val _sql: String =
                "SELECT COUNT(*) FROM telemetry_readings WHERE isSynced = 0 AND rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%'"
        return createFlow(db, false, arrayOf("telemetry_readings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the same count as observePendingSyncCount, from identical SQL, as a single value
     * rather than a stream. It runs read-only without a transaction.
     */
    public override suspend fun getPendingSyncCount(): Int {
        val _sql: String =
                "SELECT COUNT(*) FROM telemetry_readings WHERE isSynced = 0 AND rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%'"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                // Returned once; later inserts or syncs do not update it.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns up to batchSize filtered readings with isSynced = 0, oldest first. It pairs with
     * markReadingsSynced: once a caller passes a batch's ids to that method, those rows no longer
     * match isSynced = 0, and the next call starts at the next-oldest unsynced readings. With 250
     * pending rows and batchSize 100, three calls with marking in between return 100, 100 and 50
     * rows.
     */
    public override suspend fun getUnsyncedBatch(batchSize: Int): List<TelemetryReadingEntity> {
        val _sql: String =
                "SELECT * FROM telemetry_readings WHERE isSynced = 0 AND rsrp IS NOT NULL AND LOWER(TRIM(operatorName)) != 'android virtual operator' AND LOWER(TRIM(operatorName)) NOT LIKE 't-mobile%' ORDER BY timestamp ASC LIMIT ?"
        // Read-only with no transaction, so the batch is a snapshot, and rows inserted after this
        // read are left for a later call.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // batchSize is bound as the LIMIT. As in observeRecentReadings, 0 returns nothing
                // and a negative value returns every pending row.
                _stmt.bindLong(_argIndex, batchSize.toLong())
                // These are the same 52 lookups as in the other telemetry readers, so renaming any
                // column in the schema has to be mirrored in each of these strings.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
                val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
                val _columnIndexOfMccMnc: Int = getColumnIndexOrThrow(_stmt, "mccMnc")
                val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "networkType")
                val _columnIndexOfRsrp: Int = getColumnIndexOrThrow(_stmt, "rsrp")
                val _columnIndexOfRsrq: Int = getColumnIndexOrThrow(_stmt, "rsrq")
                val _columnIndexOfSinr: Int = getColumnIndexOrThrow(_stmt, "sinr")
                val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
                val _columnIndexOfAsu: Int = getColumnIndexOrThrow(_stmt, "asu")
                val _columnIndexOfSignalLevel: Int = getColumnIndexOrThrow(_stmt, "signalLevel")
                val _columnIndexOfCqi: Int = getColumnIndexOrThrow(_stmt, "cqi")
                val _columnIndexOfTimingAdvance: Int = getColumnIndexOrThrow(_stmt, "timingAdvance")
                val _columnIndexOfTaDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "taDistanceMeters")
                val _columnIndexOfPci: Int = getColumnIndexOrThrow(_stmt, "pci")
                val _columnIndexOfTac: Int = getColumnIndexOrThrow(_stmt, "tac")
                val _columnIndexOfCellId: Int = getColumnIndexOrThrow(_stmt, "cellId")
                val _columnIndexOfEnbId: Int = getColumnIndexOrThrow(_stmt, "enbId")
                val _columnIndexOfLocalCellId: Int = getColumnIndexOrThrow(_stmt, "localCellId")
                val _columnIndexOfBand: Int = getColumnIndexOrThrow(_stmt, "band")
                val _columnIndexOfArfcn: Int = getColumnIndexOrThrow(_stmt, "arfcn")
                val _columnIndexOfDuplex: Int = getColumnIndexOrThrow(_stmt, "duplex")
                val _columnIndexOfBandwidthKhz: Int = getColumnIndexOrThrow(_stmt, "bandwidthKhz")
                val _columnIndexOfDlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "dlFreqMhz")
                val _columnIndexOfUlFreqMhz: Int = getColumnIndexOrThrow(_stmt, "ulFreqMhz")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
                val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
                val _columnIndexOfBearingDeg: Int = getColumnIndexOrThrow(_stmt, "bearingDeg")
                val _columnIndexOfLocationProvider: Int = getColumnIndexOrThrow(_stmt, "locationProvider")
                val _columnIndexOfGnssUsedSats: Int = getColumnIndexOrThrow(_stmt, "gnssUsedSats")
                val _columnIndexOfGnssTotalSats: Int = getColumnIndexOrThrow(_stmt, "gnssTotalSats")
                val _columnIndexOfLocalIp: Int = getColumnIndexOrThrow(_stmt, "localIp")
                val _columnIndexOfPublicIp: Int = getColumnIndexOrThrow(_stmt, "publicIp")
                val _columnIndexOfNeighborCount: Int = getColumnIndexOrThrow(_stmt, "neighborCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfCellAgeMs: Int = getColumnIndexOrThrow(_stmt, "cellAgeMs")
                val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latencyMs")
                val _columnIndexOfPingMinMs: Int = getColumnIndexOrThrow(_stmt, "pingMinMs")
                val _columnIndexOfPingAvgMs: Int = getColumnIndexOrThrow(_stmt, "pingAvgMs")
                val _columnIndexOfPingMaxMs: Int = getColumnIndexOrThrow(_stmt, "pingMaxMs")
                val _columnIndexOfJitterMs: Int = getColumnIndexOrThrow(_stmt, "jitterMs")
                val _columnIndexOfPacketLossPct: Int = getColumnIndexOrThrow(_stmt, "packetLossPct")
                val _columnIndexOfLatencyTestMethod: Int = getColumnIndexOrThrow(_stmt, "latencyTestMethod")
                val _columnIndexOfDownloadMbps: Int = getColumnIndexOrThrow(_stmt, "downloadMbps")
                val _columnIndexOfThroughputHost: Int = getColumnIndexOrThrow(_stmt, "throughputHost")
                val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<TelemetryReadingEntity> = mutableListOf()
                // The loop ends after at most batchSize rows because the LIMIT ends the result,
                // not because of any counter kept here.
                while (_stmt.step()) {
                    val _item: TelemetryReadingEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSimSlot: Int
                    _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    val _tmpOperatorName: String
                    _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
                    val _tmpMccMnc: String
                    _tmpMccMnc = _stmt.getText(_columnIndexOfMccMnc)
                    val _tmpNetworkType: String
                    _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
                    val _tmpRsrp: Int?
                    if (_stmt.isNull(_columnIndexOfRsrp)) {
                        _tmpRsrp = null
                    } else {
                        _tmpRsrp = _stmt.getLong(_columnIndexOfRsrp).toInt()
                    }
                    val _tmpRsrq: Int?
                    if (_stmt.isNull(_columnIndexOfRsrq)) {
                        _tmpRsrq = null
                    } else {
                        _tmpRsrq = _stmt.getLong(_columnIndexOfRsrq).toInt()
                    }
                    val _tmpSinr: Int?
                    if (_stmt.isNull(_columnIndexOfSinr)) {
                        _tmpSinr = null
                    } else {
                        _tmpSinr = _stmt.getLong(_columnIndexOfSinr).toInt()
                    }
                    val _tmpRssi: Int?
                    if (_stmt.isNull(_columnIndexOfRssi)) {
                        _tmpRssi = null
                    } else {
                        _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
                    }
                    val _tmpAsu: Int?
                    if (_stmt.isNull(_columnIndexOfAsu)) {
                        _tmpAsu = null
                    } else {
                        _tmpAsu = _stmt.getLong(_columnIndexOfAsu).toInt()
                    }
                    val _tmpSignalLevel: Int?
                    if (_stmt.isNull(_columnIndexOfSignalLevel)) {
                        _tmpSignalLevel = null
                    } else {
                        _tmpSignalLevel = _stmt.getLong(_columnIndexOfSignalLevel).toInt()
                    }
                    val _tmpCqi: Int?
                    if (_stmt.isNull(_columnIndexOfCqi)) {
                        _tmpCqi = null
                    } else {
                        _tmpCqi = _stmt.getLong(_columnIndexOfCqi).toInt()
                    }
                    val _tmpTimingAdvance: Int?
                    if (_stmt.isNull(_columnIndexOfTimingAdvance)) {
                        _tmpTimingAdvance = null
                    } else {
                        _tmpTimingAdvance = _stmt.getLong(_columnIndexOfTimingAdvance).toInt()
                    }
                    val _tmpTaDistanceMeters: Int?
                    if (_stmt.isNull(_columnIndexOfTaDistanceMeters)) {
                        _tmpTaDistanceMeters = null
                    } else {
                        _tmpTaDistanceMeters = _stmt.getLong(_columnIndexOfTaDistanceMeters).toInt()
                    }
                    val _tmpPci: Int?
                    if (_stmt.isNull(_columnIndexOfPci)) {
                        _tmpPci = null
                    } else {
                        _tmpPci = _stmt.getLong(_columnIndexOfPci).toInt()
                    }
                    val _tmpTac: Int?
                    if (_stmt.isNull(_columnIndexOfTac)) {
                        _tmpTac = null
                    } else {
                        _tmpTac = _stmt.getLong(_columnIndexOfTac).toInt()
                    }
                    val _tmpCellId: Long?
                    if (_stmt.isNull(_columnIndexOfCellId)) {
                        _tmpCellId = null
                    } else {
                        _tmpCellId = _stmt.getLong(_columnIndexOfCellId)
                    }
                    val _tmpEnbId: Long?
                    if (_stmt.isNull(_columnIndexOfEnbId)) {
                        _tmpEnbId = null
                    } else {
                        _tmpEnbId = _stmt.getLong(_columnIndexOfEnbId)
                    }
                    val _tmpLocalCellId: Int?
                    if (_stmt.isNull(_columnIndexOfLocalCellId)) {
                        _tmpLocalCellId = null
                    } else {
                        _tmpLocalCellId = _stmt.getLong(_columnIndexOfLocalCellId).toInt()
                    }
                    val _tmpBand: String
                    _tmpBand = _stmt.getText(_columnIndexOfBand)
                    val _tmpArfcn: Int?
                    if (_stmt.isNull(_columnIndexOfArfcn)) {
                        _tmpArfcn = null
                    } else {
                        _tmpArfcn = _stmt.getLong(_columnIndexOfArfcn).toInt()
                    }
                    val _tmpDuplex: String
                    _tmpDuplex = _stmt.getText(_columnIndexOfDuplex)
                    val _tmpBandwidthKhz: Int?
                    if (_stmt.isNull(_columnIndexOfBandwidthKhz)) {
                        _tmpBandwidthKhz = null
                    } else {
                        _tmpBandwidthKhz = _stmt.getLong(_columnIndexOfBandwidthKhz).toInt()
                    }
                    val _tmpDlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfDlFreqMhz)) {
                        _tmpDlFreqMhz = null
                    } else {
                        _tmpDlFreqMhz = _stmt.getDouble(_columnIndexOfDlFreqMhz)
                    }
                    val _tmpUlFreqMhz: Double?
                    if (_stmt.isNull(_columnIndexOfUlFreqMhz)) {
                        _tmpUlFreqMhz = null
                    } else {
                        _tmpUlFreqMhz = _stmt.getDouble(_columnIndexOfUlFreqMhz)
                    }
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpAltitude: Double?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
                    }
                    val _tmpGpsAccuracyMeters: Float?
                    if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
                        _tmpGpsAccuracyMeters = null
                    } else {
                        _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
                    }
                    val _tmpSpeedMps: Float?
                    if (_stmt.isNull(_columnIndexOfSpeedMps)) {
                        _tmpSpeedMps = null
                    } else {
                        _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps).toFloat()
                    }
                    val _tmpBearingDeg: Float?
                    if (_stmt.isNull(_columnIndexOfBearingDeg)) {
                        _tmpBearingDeg = null
                    } else {
                        _tmpBearingDeg = _stmt.getDouble(_columnIndexOfBearingDeg).toFloat()
                    }
                    val _tmpLocationProvider: String?
                    if (_stmt.isNull(_columnIndexOfLocationProvider)) {
                        _tmpLocationProvider = null
                    } else {
                        _tmpLocationProvider = _stmt.getText(_columnIndexOfLocationProvider)
                    }
                    val _tmpGnssUsedSats: Int
                    _tmpGnssUsedSats = _stmt.getLong(_columnIndexOfGnssUsedSats).toInt()
                    val _tmpGnssTotalSats: Int
                    _tmpGnssTotalSats = _stmt.getLong(_columnIndexOfGnssTotalSats).toInt()
                    val _tmpLocalIp: String?
                    if (_stmt.isNull(_columnIndexOfLocalIp)) {
                        _tmpLocalIp = null
                    } else {
                        _tmpLocalIp = _stmt.getText(_columnIndexOfLocalIp)
                    }
                    val _tmpPublicIp: String?
                    if (_stmt.isNull(_columnIndexOfPublicIp)) {
                        _tmpPublicIp = null
                    } else {
                        _tmpPublicIp = _stmt.getText(_columnIndexOfPublicIp)
                    }
                    val _tmpNeighborCount: Int
                    _tmpNeighborCount = _stmt.getLong(_columnIndexOfNeighborCount).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpCellAgeMs: Long?
                    if (_stmt.isNull(_columnIndexOfCellAgeMs)) {
                        _tmpCellAgeMs = null
                    } else {
                        _tmpCellAgeMs = _stmt.getLong(_columnIndexOfCellAgeMs)
                    }
                    val _tmpLatencyMs: Long?
                    if (_stmt.isNull(_columnIndexOfLatencyMs)) {
                        _tmpLatencyMs = null
                    } else {
                        _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
                    }
                    val _tmpPingMinMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMinMs)) {
                        _tmpPingMinMs = null
                    } else {
                        _tmpPingMinMs = _stmt.getDouble(_columnIndexOfPingMinMs)
                    }
                    val _tmpPingAvgMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingAvgMs)) {
                        _tmpPingAvgMs = null
                    } else {
                        _tmpPingAvgMs = _stmt.getDouble(_columnIndexOfPingAvgMs)
                    }
                    val _tmpPingMaxMs: Double?
                    if (_stmt.isNull(_columnIndexOfPingMaxMs)) {
                        _tmpPingMaxMs = null
                    } else {
                        _tmpPingMaxMs = _stmt.getDouble(_columnIndexOfPingMaxMs)
                    }
                    val _tmpJitterMs: Double?
                    if (_stmt.isNull(_columnIndexOfJitterMs)) {
                        _tmpJitterMs = null
                    } else {
                        _tmpJitterMs = _stmt.getDouble(_columnIndexOfJitterMs)
                    }
                    val _tmpPacketLossPct: Double?
                    if (_stmt.isNull(_columnIndexOfPacketLossPct)) {
                        _tmpPacketLossPct = null
                    } else {
                        _tmpPacketLossPct = _stmt.getDouble(_columnIndexOfPacketLossPct)
                    }
                    val _tmpLatencyTestMethod: String?
                    if (_stmt.isNull(_columnIndexOfLatencyTestMethod)) {
                        _tmpLatencyTestMethod = null
                    } else {
                        _tmpLatencyTestMethod = _stmt.getText(_columnIndexOfLatencyTestMethod)
                    }
                    val _tmpDownloadMbps: Double?
                    if (_stmt.isNull(_columnIndexOfDownloadMbps)) {
                        _tmpDownloadMbps = null
                    } else {
                        _tmpDownloadMbps = _stmt.getDouble(_columnIndexOfDownloadMbps)
                    }
                    val _tmpThroughputHost: String?
                    if (_stmt.isNull(_columnIndexOfThroughputHost)) {
                        _tmpThroughputHost = null
                    } else {
                        _tmpThroughputHost = _stmt.getText(_columnIndexOfThroughputHost)
                    }
                    val _tmpIsSynced: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
                    // Always false in this result, because the WHERE clause selected only rows
                    // with isSynced = 0.
                    _tmpIsSynced = _tmp != 0
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    _item =
                            TelemetryReadingEntity(_tmpId,_tmpClientId,_tmpTimestamp,_tmpSimSlot,_tmpOperatorName,_tmpMccMnc,_tmpNetworkType,_tmpRsrp,_tmpRsrq,_tmpSinr,_tmpRssi,_tmpAsu,_tmpSignalLevel,_tmpCqi,_tmpTimingAdvance,_tmpTaDistanceMeters,_tmpPci,_tmpTac,_tmpCellId,_tmpEnbId,_tmpLocalCellId,_tmpBand,_tmpArfcn,_tmpDuplex,_tmpBandwidthKhz,_tmpDlFreqMhz,_tmpUlFreqMhz,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpGpsAccuracyMeters,_tmpSpeedMps,_tmpBearingDeg,_tmpLocationProvider,_tmpGnssUsedSats,_tmpGnssTotalSats,_tmpLocalIp,_tmpPublicIp,_tmpNeighborCount,_tmpStatus,_tmpCellAgeMs,_tmpLatencyMs,_tmpPingMinMs,_tmpPingAvgMs,_tmpPingMaxMs,_tmpJitterMs,_tmpPacketLossPct,_tmpLatencyTestMethod,_tmpDownloadMbps,_tmpThroughputHost,_tmpIsSynced,_tmpSyncedAt)
                    _result.add(_item)
                }
                // An empty list means nothing is pending that passes the filter. It does not mean
                // the table is empty, because filtered-out rows can still be unsynced.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets isSynced to 1 and syncedAt to the given time for each row whose id is in ids, in one
     * UPDATE inside a write transaction. Ids that match no row are ignored. For example, ids [7,
     * 9, 12] with syncedAt T build UPDATE ... syncedAt = ? WHERE id IN (?,?,?), which then binds T
     * at 1, 7 at 2, 9 at 3 and 12 at 4.
     */
    public override suspend fun markReadingsSynced(ids: List<Long>, syncedAt: Long): Unit {
        // The SQL is built on each call because the number of placeholders depends on ids.size,
        // and nothing is kept between calls.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE telemetry_readings SET isSynced = 1, syncedAt = ")
        // syncedAt goes in as a placeholder rather than as text, so the time is bound as a Long
        // instead of being written into the SQL.
        _stringBuilder.append("?")
        _stringBuilder.append(" WHERE id IN (")
        val _inputSize: Int = ids.size
        // Appends _inputSize question marks separated by commas. With an empty list the IN list is
        // empty, which SQLite accepts and which matches no row, so nothing changes. The statement
        // binds ids.size + 1 parameters in total, and that number has to stay within SQLite's
        // limit on host parameters per statement.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // Runs on a writable connection inside a transaction. The method returns Unit, so callers
        // are not told how many rows changed.
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Parameter 1 is always syncedAt, matching the first placeholder, which comes
                // before WHERE.
                _stmt.bindLong(_argIndex, syncedAt)
                // The ids start at parameter 2 and advance by one per element in list order,
                // matching the placeholders appended after IN (.
                _argIndex = 2
                // A duplicate id binds the same value twice, but IN treats both as one match, so
                // the row is still updated once.
                for (_item: Long in ids) {
                    _stmt.bindLong(_argIndex, _item)
                    _argIndex++
                }
                // A single step() runs the UPDATE, which produces no rows to read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every reading the telemetry queries hide: rows with NULL rsrp, or whose trimmed,
     * lowercased operatorName equals the fixed name or starts with the fixed prefix. For rows with
     * a non-null operatorName, this WHERE clause is the exact negation of the shared filter, so
     * afterwards observeTotalReadingsCount equals the table's full row count. Returns the number
     * of rows deleted.
     */
    public override suspend fun deleteInvalidReadings(): Int {
        // OR joins the three conditions, so a row meeting any one of them is deleted; a reading
        // with an accepted operator but NULL rsrp is deleted too.
        val _sql: String =
                "DELETE FROM telemetry_readings WHERE rsrp IS NULL OR LOWER(TRIM(operatorName)) = 'android virtual operator' OR LOWER(TRIM(operatorName)) LIKE 't-mobile%'"
        // Writable and transactional, and the deletion and the count below run on the same
        // connection, so the count refers to this DELETE.
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // step() has to run before getTotalChangedRows; reading the count first would
                // report the changes of an earlier statement.
                _stmt.step()
                // This becomes the method result: the number of rows the DELETE removed, taken
                // from SQLite's changes() for the most recent statement, and 0 when nothing
                // matched.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes readings marked synced before cutoffMs and returns the number deleted. The
     * comparison is strict: with cutoffMs 1000, a row with syncedAt 999 is deleted and one with
     * syncedAt 1000 is kept. Unsynced readings are never removed here, whatever their age.
     */
    public override suspend fun pruneOldSyncedReadings(cutoffMs: Long): Int {
        val _sql: String =
                "DELETE FROM telemetry_readings WHERE isSynced = 1 AND syncedAt IS NOT NULL AND syncedAt < ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // cutoffMs is compared with syncedAt, not with the reading timestamp, so age is
                // measured from when the row was synced. It has to use the same unit and epoch as
                // the values passed to markReadingsSynced.
                _stmt.bindLong(_argIndex, cutoffMs)
                _stmt.step()
                // The deleted-row count is read on the same connection right after step(), before
                // the statement closes.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes decision logs whose timestamp is strictly below cutoffMs and returns how many were
     * removed. Unlike pruneOldSyncedReadings it has no sync condition, so every log older than the
     * cutoff is removed. With cutoffMs 5000, a log at 4999 is deleted and one at 5000 is kept.
     */
    public override suspend fun pruneOldDecisionLogs(cutoffMs: Long): Int {
        val _sql: String = "DELETE FROM decision_logs WHERE timestamp < ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // cutoffMs has to use the same unit and epoch as the stored timestamp values.
                _stmt.bindLong(_argIndex, cutoffMs)
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs after the property declarations above, assigning db and building both insert adapters
     * once per DAO instance. Every insert call then reuses the same adapter object.
     */
    init {
        this.db = db
        this.insertAdapterOfTelemetryReadingEntity = object : EntityInsertAdapter<TelemetryReadingEntity>() {
            // nullif(?, 0) turns a bound id of 0 into NULL, while a nonzero id is stored as given.
            // OR REPLACE resolves a key or uniqueness conflict by deleting the old row and
            // inserting the new one, so inserting a reading again with its existing id overwrites
            // all 52 columns.
            protected override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `telemetry_readings` (`id`,`clientId`,`timestamp`,`simSlot`,`operatorName`,`mccMnc`,`networkType`,`rsrp`,`rsrq`,`sinr`,`rssi`,`asu`,`signalLevel`,`cqi`,`timingAdvance`,`taDistanceMeters`,`pci`,`tac`,`cellId`,`enbId`,`localCellId`,`band`,`arfcn`,`duplex`,`bandwidthKhz`,`dlFreqMhz`,`ulFreqMhz`,`latitude`,`longitude`,`altitude`,`gpsAccuracyMeters`,`speedMps`,`bearingDeg`,`locationProvider`,`gnssUsedSats`,`gnssTotalSats`,`localIp`,`publicIp`,`neighborCount`,`status`,`cellAgeMs`,`latencyMs`,`pingMinMs`,`pingAvgMs`,`pingMaxMs`,`jitterMs`,`packetLossPct`,`latencyTestMethod`,`downloadMbps`,`throughputHost`,`isSynced`,`syncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Fills the 52 parameters in column order. Index n here must match the nth column name
            // in createQuery, so adding a column means adding it in both places and shifting every
            // later index by one.
            protected override fun bind(statement: SQLiteStatement, entity: TelemetryReadingEntity) {
                // The raw id is bound here, and nullif in the SQL handles the 0 case.
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.clientId)
                statement.bindLong(3, entity.timestamp)
                statement.bindLong(4, entity.simSlot.toLong())
                statement.bindText(5, entity.operatorName)
                statement.bindText(6, entity.mccMnc)
                statement.bindText(7, entity.networkType)
                // A nullable field binds NULL when absent and its widened Long otherwise. Widening
                // from Int to Long is exact, so -110 is stored as -110.
                if (entity.rsrp == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, entity.rsrp.toLong())
                }
                if (entity.rsrq == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindLong(9, entity.rsrq.toLong())
                }
                if (entity.sinr == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, entity.sinr.toLong())
                }
                if (entity.rssi == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, entity.rssi.toLong())
                }
                if (entity.asu == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindLong(12, entity.asu.toLong())
                }
                if (entity.signalLevel == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindLong(13, entity.signalLevel.toLong())
                }
                if (entity.cqi == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, entity.cqi.toLong())
                }
                if (entity.timingAdvance == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindLong(15, entity.timingAdvance.toLong())
                }
                if (entity.taDistanceMeters == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindLong(16, entity.taDistanceMeters.toLong())
                }
                if (entity.pci == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindLong(17, entity.pci.toLong())
                }
                if (entity.tac == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindLong(18, entity.tac.toLong())
                }
                // cellId and enbId are already Long, so they bind without conversion.
                if (entity.cellId == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindLong(19, entity.cellId)
                }
                if (entity.enbId == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, entity.enbId)
                }
                if (entity.localCellId == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindLong(21, entity.localCellId.toLong())
                }
                // band and duplex are non-null text and bind directly, with no null branch.
                statement.bindText(22, entity.band)
                if (entity.arfcn == null) {
                    statement.bindNull(23)
                } else {
                    statement.bindLong(23, entity.arfcn.toLong())
                }
                statement.bindText(24, entity.duplex)
                if (entity.bandwidthKhz == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindLong(25, entity.bandwidthKhz.toLong())
                }
                // Double fields bind as REAL unchanged.
                if (entity.dlFreqMhz == null) {
                    statement.bindNull(26)
                } else {
                    statement.bindDouble(26, entity.dlFreqMhz)
                }
                if (entity.ulFreqMhz == null) {
                    statement.bindNull(27)
                } else {
                    statement.bindDouble(27, entity.ulFreqMhz)
                }
                if (entity.latitude == null) {
                    statement.bindNull(28)
                } else {
                    statement.bindDouble(28, entity.latitude)
                }
                if (entity.longitude == null) {
                    statement.bindNull(29)
                } else {
                    statement.bindDouble(29, entity.longitude)
                }
                if (entity.altitude == null) {
                    statement.bindNull(30)
                } else {
                    statement.bindDouble(30, entity.altitude)
                }
                if (entity.gpsAccuracyMeters == null) {
                    statement.bindNull(31)
                } else {
                    statement.bindDouble(31, entity.gpsAccuracyMeters.toDouble())
                }
                if (entity.speedMps == null) {
                    statement.bindNull(32)
                } else {
                    statement.bindDouble(32, entity.speedMps.toDouble())
                }
                if (entity.bearingDeg == null) {
                    statement.bindNull(33)
                } else {
                    statement.bindDouble(33, entity.bearingDeg.toDouble())
                }
                // locationProvider, localIp, publicIp, latencyTestMethod and throughputHost are
                // the nullable text fields. Absent ones are stored as NULL, which the readers turn
                // back into null.
                if (entity.locationProvider == null) {
                    statement.bindNull(34)
                } else {
                    statement.bindText(34, entity.locationProvider)
                }
                // The satellite and neighbor counts are non-null Ints and are always bound as
                // numbers.
                statement.bindLong(35, entity.gnssUsedSats.toLong())
                statement.bindLong(36, entity.gnssTotalSats.toLong())
                if (entity.localIp == null) {
                    statement.bindNull(37)
                } else {
                    statement.bindText(37, entity.localIp)
                }
                if (entity.publicIp == null) {
                    statement.bindNull(38)
                } else {
                    statement.bindText(38, entity.publicIp)
                }
                statement.bindLong(39, entity.neighborCount.toLong())
                // status is non-null text.
                statement.bindText(40, entity.status)
                if (entity.cellAgeMs == null) {
                    statement.bindNull(41)
                } else {
                    statement.bindLong(41, entity.cellAgeMs)
                }
                if (entity.latencyMs == null) {
                    statement.bindNull(42)
                } else {
                    statement.bindLong(42, entity.latencyMs)
                }
                if (entity.pingMinMs == null) {
                    statement.bindNull(43)
                } else {
                    statement.bindDouble(43, entity.pingMinMs)
                }
                if (entity.pingAvgMs == null) {
                    statement.bindNull(44)
                } else {
                    statement.bindDouble(44, entity.pingAvgMs)
                }
                if (entity.pingMaxMs == null) {
                    statement.bindNull(45)
                } else {
                    statement.bindDouble(45, entity.pingMaxMs)
                }
                if (entity.jitterMs == null) {
                    statement.bindNull(46)
                } else {
                    statement.bindDouble(46, entity.jitterMs)
                }
                if (entity.packetLossPct == null) {
                    statement.bindNull(47)
                } else {
                    statement.bindDouble(47, entity.packetLossPct)
                }
                if (entity.latencyTestMethod == null) {
                    statement.bindNull(48)
                } else {
                    statement.bindText(48, entity.latencyTestMethod)
                }
                if (entity.downloadMbps == null) {
                    statement.bindNull(49)
                } else {
                    statement.bindDouble(49, entity.downloadMbps)
                }
                if (entity.throughputHost == null) {
                    statement.bindNull(50)
                } else {
                    statement.bindText(50, entity.throughputHost)
                }
                // Booleans are stored as 1 or 0, and the readers turn any nonzero value back into
                // true.
                val _tmp: Int = if (entity.isSynced) 1 else 0
                statement.bindLong(51, _tmp.toLong())
                // An absent syncedAt binds NULL, and pruneOldSyncedReadings never deletes a row
                // whose syncedAt is NULL.
                if (entity.syncedAt == null) {
                    statement.bindNull(52)
                } else {
                    statement.bindLong(52, entity.syncedAt)
                }
            }
        }
        // The decision-log adapter follows the same nullif and OR REPLACE rules as the reading
        // adapter, over 13 columns in the order listed in its SQL.
        this.insertAdapterOfDecisionLogEntity = object : EntityInsertAdapter<DecisionLogEntity>() {
            // Thirteen placeholders, one for each listed column, which bind() below fills by
            // position.
            protected override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `decision_logs` (`id`,`timestamp`,`simSlot`,`decision`,`networkType`,`pci`,`rsrp`,`latitude`,`longitude`,`gpsAccuracyMeters`,`gnssUsedSats`,`gnssTotalSats`,`details`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

            // Parameters 1 to 5 and 11 to 13 are non-null and bind directly; parameters 6 to 10
            // bind NULL when their field is absent.
            protected override fun bind(statement: SQLiteStatement, entity: DecisionLogEntity) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.timestamp)
                statement.bindLong(3, entity.simSlot.toLong())
                statement.bindText(4, entity.decision)
                statement.bindText(5, entity.networkType)
                if (entity.pci == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, entity.pci.toLong())
                }
                if (entity.rsrp == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, entity.rsrp.toLong())
                }
                if (entity.latitude == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindDouble(8, entity.latitude)
                }
                if (entity.longitude == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindDouble(9, entity.longitude)
                }
                if (entity.gpsAccuracyMeters == null) {
                    statement.bindNull(10)
                } else {
                    // The Float accuracy is widened to Double, matching the narrowing done in
                    // getAllDecisionLogs.
                    statement.bindDouble(10, entity.gpsAccuracyMeters.toDouble())
                }
                statement.bindLong(11, entity.gnssUsedSats.toLong())
                statement.bindLong(12, entity.gnssTotalSats.toLong())
                // details is non-null text, and its reader fetches it without a null check.
                statement.bindText(13, entity.details)
            }
        }
    }

    /**
     * Reports the type converters this DAO depends on, and the list is empty. Every column maps
     * through Long, Double or text bindings, and Boolean is handled inline as 0 or 1.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

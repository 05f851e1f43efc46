/*
 * Backs GeoSigDatabase with a concrete schema of two tables, telemetry_readings and decision_logs,
 * and hands out one lazily built SurveyDao. Room calls createOpenDelegate when it opens the file.
 * On a fresh database, createAllTables builds both tables, their indexes and the master row.
 * onValidateSchema then compares the live tables against the expected column and index layout, and
 * onOpen starts invalidation tracking. createInvalidationTracker names the same two tables so that
 * observing queries re-run after writes, and clearAllTables empties them. Table names and column
 * definitions must stay in step across createAllTables, onValidateSchema and the entity classes
 * named in the validation messages.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
public class GeoSigDatabase_Impl : GeoSigDatabase() {
  /**
   * Built on the first call to surveyDao() and then reused, so every caller shares one
   * SurveyDao_Impl bound to this database. Kotlin's default lazy mode synchronizes that first
   * creation across threads.
   */
  private val _surveyDao: Lazy<SurveyDao> = lazy {
    SurveyDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 4. The first hash string is the same one written into
    // room_master_table by createAllTables, so changing one without the other makes a database
    // created by this class look mismatched when it is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "0bd7cdfd5edbc4805600811ed0a8dded", "84fa9b8a3f8d23bdbb939e51035d2bf6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The NOT NULL flags here must agree with the notNull argument of each Column in
        // onValidateSchema. For example, rsrp is nullable in both places while band is NOT NULL in
        // both. AUTOINCREMENT on id means SQLite never hands out the id of a deleted row again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_readings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `simSlot` INTEGER NOT NULL, `operatorName` TEXT NOT NULL, `mccMnc` TEXT NOT NULL, `networkType` TEXT NOT NULL, `rsrp` INTEGER, `rsrq` INTEGER, `sinr` INTEGER, `rssi` INTEGER, `asu` INTEGER, `signalLevel` INTEGER, `cqi` INTEGER, `timingAdvance` INTEGER, `taDistanceMeters` INTEGER, `pci` INTEGER, `tac` INTEGER, `cellId` INTEGER, `enbId` INTEGER, `localCellId` INTEGER, `band` TEXT NOT NULL, `arfcn` INTEGER, `duplex` TEXT NOT NULL, `bandwidthKhz` INTEGER, `dlFreqMhz` REAL, `ulFreqMhz` REAL, `latitude` REAL, `longitude` REAL, `altitude` REAL, `gpsAccuracyMeters` REAL, `speedMps` REAL, `bearingDeg` REAL, `locationProvider` TEXT, `gnssUsedSats` INTEGER NOT NULL, `gnssTotalSats` INTEGER NOT NULL, `localIp` TEXT, `publicIp` TEXT, `neighborCount` INTEGER NOT NULL, `status` TEXT NOT NULL, `cellAgeMs` INTEGER, `latencyMs` INTEGER, `pingMinMs` REAL, `pingAvgMs` REAL, `pingMaxMs` REAL, `jitterMs` REAL, `packetLossPct` REAL, `latencyTestMethod` TEXT, `downloadMbps` REAL, `throughputHost` TEXT, `isSynced` INTEGER NOT NULL, `syncedAt` INTEGER)")
        // Serves the ORDER BY timestamp queries and the timestamp cutoff deletes in SurveyDao.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_readings_timestamp` ON `telemetry_readings` (`timestamp`)")
        // Serves the isSynced = 0 and isSynced = 1 filters used for sync batches, pending counts
        // and pruning.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_readings_isSynced` ON `telemetry_readings` (`isSynced`)")
        // No foreign key links these rows to telemetry_readings. Each log row carries its own copy
        // of pci, rsrp, location and satellite counts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `decision_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `simSlot` INTEGER NOT NULL, `decision` TEXT NOT NULL, `networkType` TEXT NOT NULL, `pci` INTEGER, `rsrp` INTEGER, `latitude` REAL, `longitude` REAL, `gpsAccuracyMeters` REAL, `gnssUsedSats` INTEGER NOT NULL, `gnssTotalSats` INTEGER NOT NULL, `details` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_decision_logs_timestamp` ON `decision_logs` (`timestamp`)")
        // A fixed row with id 42 holds the identity hash. INSERT OR REPLACE overwrites that row on
        // a repeat run instead of adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0bd7cdfd5edbc4805600811ed0a8dded')")
      }

      // Drops only the two entity tables. Their indexes go with them, and room_master_table is
      // left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `telemetry_readings`")
        connection.execSQL("DROP TABLE IF EXISTS `decision_logs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, including after creation or migration. It attaches the invalidation
      // tracker to this connection so the Flow queries in SurveyDao learn of table changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations and removes the sync triggers Room keeps for FTS tables. This
      // schema declares no FTS tables, since the shadow table map in createInvalidationTracker is
      // empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Stops at the first table whose live shape differs from the expected one, so decision_logs
      // is checked only after telemetry_readings passes. The failure message carries both the
      // expected and the found TableInfo so a maintainer can see which column or index differs.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTelemetryReadings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The third argument is notNull and the fourth is the primary key position. Here id has
        // position 1 and every other column has 0, meaning it is not part of the key.
        _columnsTelemetryReadings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("operatorName", TableInfo.Column("operatorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("mccMnc", TableInfo.Column("mccMnc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("networkType", TableInfo.Column("networkType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The radio metrics from here down are nullable, so a reading can be stored when the modem
        // does not report one of them.
        _columnsTelemetryReadings.put("rsrp", TableInfo.Column("rsrp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("rsrq", TableInfo.Column("rsrq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("sinr", TableInfo.Column("sinr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("rssi", TableInfo.Column("rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("asu", TableInfo.Column("asu", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("signalLevel", TableInfo.Column("signalLevel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("cqi", TableInfo.Column("cqi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("timingAdvance", TableInfo.Column("timingAdvance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("taDistanceMeters", TableInfo.Column("taDistanceMeters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("pci", TableInfo.Column("pci", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("tac", TableInfo.Column("tac", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("cellId", TableInfo.Column("cellId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("enbId", TableInfo.Column("enbId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("localCellId", TableInfo.Column("localCellId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("band", TableInfo.Column("band", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("arfcn", TableInfo.Column("arfcn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("duplex", TableInfo.Column("duplex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("bandwidthKhz", TableInfo.Column("bandwidthKhz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("dlFreqMhz", TableInfo.Column("dlFreqMhz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("ulFreqMhz", TableInfo.Column("ulFreqMhz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Location columns are all nullable, so a reading without a position fix still validates
        // and inserts.
        _columnsTelemetryReadings.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("altitude", TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("gpsAccuracyMeters", TableInfo.Column("gpsAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("speedMps", TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("bearingDeg", TableInfo.Column("bearingDeg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("locationProvider", TableInfo.Column("locationProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Unlike the location columns above, gnssUsedSats and gnssTotalSats are NOT NULL. Every
        // row therefore needs satellite counts even when latitude and longitude are null.
        _columnsTelemetryReadings.put("gnssUsedSats", TableInfo.Column("gnssUsedSats", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("gnssTotalSats", TableInfo.Column("gnssTotalSats", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("localIp", TableInfo.Column("localIp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("publicIp", TableInfo.Column("publicIp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("neighborCount", TableInfo.Column("neighborCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("cellAgeMs", TableInfo.Column("cellAgeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("latencyMs", TableInfo.Column("latencyMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("pingMinMs", TableInfo.Column("pingMinMs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("pingAvgMs", TableInfo.Column("pingAvgMs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("pingMaxMs", TableInfo.Column("pingMaxMs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("jitterMs", TableInfo.Column("jitterMs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("packetLossPct", TableInfo.Column("packetLossPct", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("latencyTestMethod", TableInfo.Column("latencyTestMethod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("downloadMbps", TableInfo.Column("downloadMbps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("throughputHost", TableInfo.Column("throughputHost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // SurveyDao treats isSynced 0 as pending and 1 as synced. syncedAt, the next column, stays
        // nullable until markReadingsSynced sets both together.
        _columnsTelemetryReadings.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryReadings.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The table declares no foreign keys, so the expected set is empty. A live table that had
        // foreign keys would then fail the comparison.
        val _foreignKeysTelemetryReadings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTelemetryReadings: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indexes are non-unique and ascending on a single column, matching the CREATE INDEX
        // statements in createAllTables.
        _indicesTelemetryReadings.add(TableInfo.Index("index_telemetry_readings_timestamp", false, listOf("timestamp"), listOf("ASC")))
        _indicesTelemetryReadings.add(TableInfo.Index("index_telemetry_readings_isSynced", false, listOf("isSynced"), listOf("ASC")))
        val _infoTelemetryReadings: TableInfo = TableInfo("telemetry_readings", _columnsTelemetryReadings, _foreignKeysTelemetryReadings, _indicesTelemetryReadings)
        // Reads the live table's columns, foreign keys and indexes through this connection so they
        // can be compared with the expected TableInfo via equals.
        val _existingTelemetryReadings: TableInfo = read(connection, "telemetry_readings")
        if (!_infoTelemetryReadings.equals(_existingTelemetryReadings)) {
          // A false result makes Room refuse to use the database and report this message, rather
          // than run queries against a table of the wrong shape.
          return RoomOpenDelegate.ValidationResult(false, """
              |telemetry_readings(com.example.data.local.TelemetryReadingEntity).
              | Expected:
              |""".trimMargin() + _infoTelemetryReadings + """
              |
              | Found:
              |""".trimMargin() + _existingTelemetryReadings)
        }
        // Same check for decision_logs, reached only when telemetry_readings matched.
        val _columnsDecisionLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDecisionLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("decision", TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("networkType", TableInfo.Column("networkType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("pci", TableInfo.Column("pci", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("rsrp", TableInfo.Column("rsrp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("gpsAccuracyMeters", TableInfo.Column("gpsAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("gnssUsedSats", TableInfo.Column("gnssUsedSats", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("gnssTotalSats", TableInfo.Column("gnssTotalSats", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionLogs.put("details", TableInfo.Column("details", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDecisionLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDecisionLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        // decision_logs has a single index, on timestamp, matching the one CREATE INDEX statement
        // for this table in createAllTables.
        _indicesDecisionLogs.add(TableInfo.Index("index_decision_logs_timestamp", false, listOf("timestamp"), listOf("ASC")))
        val _infoDecisionLogs: TableInfo = TableInfo("decision_logs", _columnsDecisionLogs, _foreignKeysDecisionLogs, _indicesDecisionLogs)
        val _existingDecisionLogs: TableInfo = read(connection, "decision_logs")
        if (!_infoDecisionLogs.equals(_existingDecisionLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |decision_logs(com.example.data.local.DecisionLogEntity).
              | Expected:
              |""".trimMargin() + _infoDecisionLogs + """
              |
              | Found:
              |""".trimMargin() + _existingDecisionLogs)
        }
        // Both tables matched, so validation passes with no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables or views exist in this schema, so both maps stay empty.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Writes to these two tables notify observers such as observeRecentReadings and
    // observePendingSyncCount. A new table left off this list would not trigger re-emission.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "telemetry_readings", "decision_logs")
  }

  public override fun clearAllTables(): Unit {
    // Deletes every row from both tables. The false argument tells performClear that the schema
    // has no foreign keys to account for.
    super.performClear(false, "telemetry_readings", "decision_logs")
  }

  /**
   * Maps each DAO to the converter classes it needs. SurveyDao is the only DAO here, and its list
   * comes from SurveyDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SurveyDao::class, SurveyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the set is returned empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are built, so the autoMigrationSpecs map passed in is never read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared instance held by _surveyDao, creating it on the first call.
   */
  public override fun surveyDao(): SurveyDao = _surveyDao.value
}

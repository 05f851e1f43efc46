/*
 * Maps a TelemetryReadingEntity onto one row of the telemetry_readings table for Room. createQuery
 * gives an INSERT OR REPLACE statement naming 52 columns, and bind walks the entity's fields,
 * filling parameter indices 1 to 52 in the same order as that column list. Room prepares the
 * statement from createQuery and then calls bind for each entity written, so the two lists must
 * stay aligned. A column added or moved in one but not the other shifts every value after it into
 * the wrong column.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class TelemetryReadingInsertAdapter : EntityInsertAdapter<TelemetryReadingEntity>() {
  /**
   * nullif turns an id of 0 into NULL so the database assigns the key. A nonzero id such as 7 is
   * written as given, and OR REPLACE then overwrites any row whose key matches instead of failing.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `telemetry_readings` (`id`,`clientId`,`timestamp`,`simSlot`,`operatorName`,`mccMnc`,`networkType`,`rsrp`,`rsrq`,`sinr`,`rssi`,`asu`,`signalLevel`,`cqi`,`timingAdvance`,`taDistanceMeters`,`pci`,`tac`,`cellId`,`enbId`,`localCellId`,`band`,`arfcn`,`duplex`,`bandwidthKhz`,`dlFreqMhz`,`ulFreqMhz`,`latitude`,`longitude`,`altitude`,`gpsAccuracyMeters`,`speedMps`,`bearingDeg`,`locationProvider`,`gnssUsedSats`,`gnssTotalSats`,`localIp`,`publicIp`,`neighborCount`,`status`,`cellAgeMs`,`latencyMs`,`pingMinMs`,`pingAvgMs`,`pingMaxMs`,`jitterMs`,`packetLossPct`,`latencyTestMethod`,`downloadMbps`,`throughputHost`,`isSynced`,`syncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indices are 1-based and each call targets a fixed position; the statement matches values to
   * columns by position only, never by name.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TelemetryReadingEntity) {
    statement.bindLong(1, entity.id)
    // Columns bound without a null check, like this one, take the entity value directly, so every
    // row carries a value in them.
    statement.bindText(2, entity.clientId)
    statement.bindLong(3, entity.timestamp)
    // Int fields are widened with toLong because the statement offers only a Long integer binder;
    // a slot of 1 is bound as 1L.
    statement.bindLong(4, entity.simSlot.toLong())
    statement.bindText(5, entity.operatorName)
    statement.bindText(6, entity.mccMnc)
    statement.bindText(7, entity.networkType)
    // Each nullable reading is read once into a local and bound as SQL NULL when absent, so a
    // missing rsrp stays NULL in the table rather than becoming 0.
    val _tmpRsrp: Int? = entity.rsrp
    if (_tmpRsrp == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpRsrp.toLong())
    }
    val _tmpRsrq: Int? = entity.rsrq
    if (_tmpRsrq == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpRsrq.toLong())
    }
    val _tmpSinr: Int? = entity.sinr
    if (_tmpSinr == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpSinr.toLong())
    }
    val _tmpRssi: Int? = entity.rssi
    if (_tmpRssi == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpRssi.toLong())
    }
    val _tmpAsu: Int? = entity.asu
    if (_tmpAsu == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpAsu.toLong())
    }
    val _tmpSignalLevel: Int? = entity.signalLevel
    if (_tmpSignalLevel == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpSignalLevel.toLong())
    }
    val _tmpCqi: Int? = entity.cqi
    if (_tmpCqi == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpCqi.toLong())
    }
    val _tmpTimingAdvance: Int? = entity.timingAdvance
    if (_tmpTimingAdvance == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpTimingAdvance.toLong())
    }
    val _tmpTaDistanceMeters: Int? = entity.taDistanceMeters
    if (_tmpTaDistanceMeters == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpTaDistanceMeters.toLong())
    }
    val _tmpPci: Int? = entity.pci
    if (_tmpPci == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpPci.toLong())
    }
    val _tmpTac: Int? = entity.tac
    if (_tmpTac == null) {
      statement.bindNull(18)
    } else {
      statement.bindLong(18, _tmpTac.toLong())
    }
    // cellId is already a Long, so it is bound with no conversion.
    val _tmpCellId: Long? = entity.cellId
    if (_tmpCellId == null) {
      statement.bindNull(19)
    } else {
      statement.bindLong(19, _tmpCellId)
    }
    val _tmpEnbId: Long? = entity.enbId
    if (_tmpEnbId == null) {
      statement.bindNull(20)
    } else {
      statement.bindLong(20, _tmpEnbId)
    }
    val _tmpLocalCellId: Int? = entity.localCellId
    if (_tmpLocalCellId == null) {
      statement.bindNull(21)
    } else {
      statement.bindLong(21, _tmpLocalCellId.toLong())
    }
    // band, and duplex below, are bound as text with no null branch, unlike the numeric cell
    // fields around them.
    statement.bindText(22, entity.band)
    val _tmpArfcn: Int? = entity.arfcn
    if (_tmpArfcn == null) {
      statement.bindNull(23)
    } else {
      statement.bindLong(23, _tmpArfcn.toLong())
    }
    statement.bindText(24, entity.duplex)
    val _tmpBandwidthKhz: Int? = entity.bandwidthKhz
    if (_tmpBandwidthKhz == null) {
      statement.bindNull(25)
    } else {
      statement.bindLong(25, _tmpBandwidthKhz.toLong())
    }
    // Double fields go through bindDouble unchanged and keep their full precision.
    val _tmpDlFreqMhz: Double? = entity.dlFreqMhz
    if (_tmpDlFreqMhz == null) {
      statement.bindNull(26)
    } else {
      statement.bindDouble(26, _tmpDlFreqMhz)
    }
    val _tmpUlFreqMhz: Double? = entity.ulFreqMhz
    if (_tmpUlFreqMhz == null) {
      statement.bindNull(27)
    } else {
      statement.bindDouble(27, _tmpUlFreqMhz)
    }
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(28)
    } else {
      statement.bindDouble(28, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(29)
    } else {
      statement.bindDouble(29, _tmpLongitude)
    }
    val _tmpAltitude: Double? = entity.altitude
    if (_tmpAltitude == null) {
      statement.bindNull(30)
    } else {
      statement.bindDouble(30, _tmpAltitude)
    }
    val _tmpGpsAccuracyMeters: Float? = entity.gpsAccuracyMeters
    if (_tmpGpsAccuracyMeters == null) {
      statement.bindNull(31)
    } else {
      statement.bindDouble(31, _tmpGpsAccuracyMeters.toDouble())
    }
    val _tmpSpeedMps: Float? = entity.speedMps
    if (_tmpSpeedMps == null) {
      statement.bindNull(32)
    } else {
      statement.bindDouble(32, _tmpSpeedMps.toDouble())
    }
    val _tmpBearingDeg: Float? = entity.bearingDeg
    if (_tmpBearingDeg == null) {
      statement.bindNull(33)
    } else {
      statement.bindDouble(33, _tmpBearingDeg.toDouble())
    }
    // Nullable strings follow the same pattern, using bindText only for present values.
    val _tmpLocationProvider: String? = entity.locationProvider
    if (_tmpLocationProvider == null) {
      statement.bindNull(34)
    } else {
      statement.bindText(34, _tmpLocationProvider)
    }
    // Satellite counts and neighborCount are non-null Ints, so every row stores a number in these
    // columns rather than NULL.
    statement.bindLong(35, entity.gnssUsedSats.toLong())
    statement.bindLong(36, entity.gnssTotalSats.toLong())
    val _tmpLocalIp: String? = entity.localIp
    if (_tmpLocalIp == null) {
      statement.bindNull(37)
    } else {
      statement.bindText(37, _tmpLocalIp)
    }
    val _tmpPublicIp: String? = entity.publicIp
    if (_tmpPublicIp == null) {
      statement.bindNull(38)
    } else {
      statement.bindText(38, _tmpPublicIp)
    }
    statement.bindLong(39, entity.neighborCount.toLong())
    statement.bindText(40, entity.status)
    // Long durations are bound directly; a null age or latency leaves the column NULL.
    val _tmpCellAgeMs: Long? = entity.cellAgeMs
    if (_tmpCellAgeMs == null) {
      statement.bindNull(41)
    } else {
      statement.bindLong(41, _tmpCellAgeMs)
    }
    val _tmpLatencyMs: Long? = entity.latencyMs
    if (_tmpLatencyMs == null) {
      statement.bindNull(42)
    } else {
      statement.bindLong(42, _tmpLatencyMs)
    }
    val _tmpPingMinMs: Double? = entity.pingMinMs
    if (_tmpPingMinMs == null) {
      statement.bindNull(43)
    } else {
      statement.bindDouble(43, _tmpPingMinMs)
    }
    val _tmpPingAvgMs: Double? = entity.pingAvgMs
    if (_tmpPingAvgMs == null) {
      statement.bindNull(44)
    } else {
      statement.bindDouble(44, _tmpPingAvgMs)
    }
    val _tmpPingMaxMs: Double? = entity.pingMaxMs
    if (_tmpPingMaxMs == null) {
      statement.bindNull(45)
    } else {
      statement.bindDouble(45, _tmpPingMaxMs)
    }
    val _tmpJitterMs: Double? = entity.jitterMs
    if (_tmpJitterMs == null) {
      statement.bindNull(46)
    } else {
      statement.bindDouble(46, _tmpJitterMs)
    }
    val _tmpPacketLossPct: Double? = entity.packetLossPct
    if (_tmpPacketLossPct == null) {
      statement.bindNull(47)
    } else {
      statement.bindDouble(47, _tmpPacketLossPct)
    }
    val _tmpLatencyTestMethod: String? = entity.latencyTestMethod
    if (_tmpLatencyTestMethod == null) {
      statement.bindNull(48)
    } else {
      statement.bindText(48, _tmpLatencyTestMethod)
    }
    val _tmpDownloadMbps: Double? = entity.downloadMbps
    if (_tmpDownloadMbps == null) {
      statement.bindNull(49)
    } else {
      statement.bindDouble(49, _tmpDownloadMbps)
    }
    val _tmpThroughputHost: String? = entity.throughputHost
    if (_tmpThroughputHost == null) {
      statement.bindNull(50)
    } else {
      statement.bindText(50, _tmpThroughputHost)
    }
    // The Boolean is stored as an integer, 1 for true and 0 for false, since the statement has no
    // boolean binder.
    val _tmp: Int = if (entity.isSynced) 1 else 0
    statement.bindLong(51, _tmp.toLong())
    // syncedAt is the last parameter, index 52, matching the final column in the query.
    val _tmpSyncedAt: Long? = entity.syncedAt
    if (_tmpSyncedAt == null) {
      statement.bindNull(52)
    } else {
      statement.bindLong(52, _tmpSyncedAt)
    }
  }
}

/*
 * Turns a DecisionLogEntity into one row of the decision_logs table for Room. createQuery supplies
 * the INSERT statement, and bind fills its 13 positional parameters from the entity's fields in
 * the same order as the column list, binding SQL NULL for each absent optional reading.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DecisionLogInsertAdapter : EntityInsertAdapter<DecisionLogEntity>() {
  /**
   * The first placeholder is wrapped in nullif, so an id of 0 is written as NULL and the database
   * chooses the key, while an id of 42 stays 42. With OR REPLACE, a row holding the same key is
   * replaced instead of failing.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `decision_logs` (`id`,`timestamp`,`simSlot`,`decision`,`networkType`,`pci`,`rsrp`,`latitude`,`longitude`,`gpsAccuracyMeters`,`gnssUsedSats`,`gnssTotalSats`,`details`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DecisionLogEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.timestamp)
    statement.bindLong(3, entity.simSlot.toLong())
    statement.bindText(4, entity.decision)
    statement.bindText(5, entity.networkType)
    val _tmpPci: Int? = entity.pci
    if (_tmpPci == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpPci.toLong())
    }
    val _tmpRsrp: Int? = entity.rsrp
    if (_tmpRsrp == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpRsrp.toLong())
    }
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpLongitude)
    }
    val _tmpGpsAccuracyMeters: Float? = entity.gpsAccuracyMeters
    if (_tmpGpsAccuracyMeters == null) {
      statement.bindNull(10)
    } else {
      statement.bindDouble(10, _tmpGpsAccuracyMeters.toDouble())
    }
    statement.bindLong(11, entity.gnssUsedSats.toLong())
    statement.bindLong(12, entity.gnssTotalSats.toLong())
    statement.bindText(13, entity.details)
  }
}

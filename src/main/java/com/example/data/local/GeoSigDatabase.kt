/*
 * Declares the Room database over three entity tables at schema version 4, with a single shared
 * DAO accessor. It is reached through a process-wide singleton that is built lazily on first use.
 * Upgrades from version 2 or 3 run the registered migrations in order. Any other version path
 * drops and recreates the tables, which loses the stored data.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        TelemetryReadingEntity::class,
        ShadowEventEntity::class,
        DecisionLogEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class GeoSigDatabase : RoomDatabase() {
    abstract fun surveyDao(): SurveyDao

    companion object {
        @Volatile
        private var INSTANCE: GeoSigDatabase? = null

        /**
         * The added columns have no NOT NULL clause, so each existing row gets NULL in every new
         * column.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN cellAgeMs INTEGER")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN latencyMs INTEGER")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN downloadMbps REAL")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN throughputHost TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN pingMinMs REAL")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN pingAvgMs REAL")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN pingMaxMs REAL")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN jitterMs REAL")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN packetLossPct REAL")
                db.execSQL("ALTER TABLE telemetry_readings ADD COLUMN latencyTestMethod TEXT")
            }
        }

        fun getInstance(context: Context): GeoSigDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance is set.
            // The second check inside the synchronized block stops two racing threads from
            // building separate instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    GeoSigDatabase::class.java,
                    "geosig_telemetry.db"
                )
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
                .fallbackToDestructiveMigration(true)
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}

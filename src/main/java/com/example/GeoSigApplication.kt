/*
 * Builds the single TelemetryRepository when the process starts, creating the database, settings
 * store, cell and location readers, exporter and uploader and passing them to its constructor in
 * that order. Other code reads repository from this Application instance. It is assigned only in
 * onCreate, so any read before onCreate finishes throws UninitializedPropertyAccessException.
 */
package com.example

import android.app.Application

import com.example.data.export.SurveyExporter
import com.example.data.local.GeoSigDatabase
import com.example.data.local.SettingsDataStore
import com.example.data.network.TelemetryUploader
import com.example.data.repository.TelemetryRepository
import com.example.data.telemetry.CellTelemetryReader
import com.example.data.telemetry.LocationTracker

/**
 * Manual dependency locator that builds the shared repository.
 */
class GeoSigApplication : Application() {
    /**
     * The private setter means onCreate is the only place that assigns it.
     */
    lateinit var repository: TelemetryRepository
        private set

    override fun onCreate() {
        super.onCreate()

        val database = GeoSigDatabase.getInstance(this)

        val settingsDataStore = SettingsDataStore(this)
        val cellTelemetryReader = CellTelemetryReader(this)
        val locationTracker = LocationTracker(this)
        val surveyExporter = SurveyExporter(this)
        val telemetryUploader = TelemetryUploader()

        repository = TelemetryRepository(
            database.surveyDao(),
            settingsDataStore,
            cellTelemetryReader,
            locationTracker,
            surveyExporter,
            telemetryUploader
        )
    }
}

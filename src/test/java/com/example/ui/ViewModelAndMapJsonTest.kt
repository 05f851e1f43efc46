/*
 * Tests two pure helpers and one save path: the web-map URL derived from a sync endpoint, how a
 * saved endpoint is normalised, and which readings the map JSON keeps and how their operator names
 * are written.
 */
package com.example.ui

import com.example.FreshAppRule
import com.example.app
import com.example.idleMainLooper
import com.example.reading
import com.example.ui.screens.formatReadingsToJson
import com.example.ui.viewmodel.GeoSigViewModel
import com.example.offMain
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The view model's URL rules and the map's reading JSON.
@RunWith(RobolectricTestRunner::class)
class ViewModelAndMapJsonTest {
    @get:Rule val fresh = FreshAppRule(grant = false)

    @Test fun webMapUrlIsTheServerRoot() {
        // The root keeps scheme, host and port, drops the path and trims spaces; without a scheme,
        // only the path is cut.
        assertEquals("https://sync.example/", GeoSigViewModel.deriveWebMapUrl("https://sync.example/api/v1/sync"))
        assertEquals("http://127.0.0.1:8787/", GeoSigViewModel.deriveWebMapUrl(" http://127.0.0.1:8787/x/sync "))
        assertEquals("sync.example/", GeoSigViewModel.deriveWebMapUrl("sync.example/api/v1/sync"))
    }

    @Test fun savedEndpointsGetTheSyncPathOnlyWhenTheyHaveNone() {
        val viewModel = GeoSigViewModel(app)
        fun saved(input: String): String {
            viewModel.saveSyncEndpointUrl(input)
            // Saving is asynchronous; pumping the main looper for about 100 ms lets it finish
            // before the read.
            repeat(20) { idleMainLooper(); Thread.sleep(5) }
            return offMain { app.repository.getPreferencesSnapshot().syncEndpointUrl }
        }
        assertEquals("http://127.0.0.1:8787/api/v1/sync", saved("http://127.0.0.1:8787"))
        assertEquals("https://host.example/api/v1/sync", saved(" https://host.example/ "))
        assertEquals("https://host.example/ingest", saved("https://host.example/ingest"))
        // Without a scheme the input is refused, so the previous value stays.
        assertEquals("https://host.example/ingest", saved("host.example"))
    }

    @Test fun mapJsonKeepsPlottableReadingsWithCanonicalOperators() {
        // Readings without a location or RSRP are dropped, as are the T-Mobile and Android Virtual
        // Operator ones; names are trimmed and written as Airtel, Vi and Jio, while vivo stays as
        // it is.
        val json = formatReadingsToJson(listOf(
            reading(operator = " airtel 4G", rsrp = -80),
            reading(operator = "T-Mobile"),
            reading(lat = null),
            reading(rsrp = null),
            reading(operator = " Vi India ", rsrp = -101),
            reading(operator = "JIO 4G"),
            reading(operator = "vivo"),
            reading(operator = "Android Virtual Operator"),
        ))
        val points = JSONArray(json)
        assertEquals(listOf("Airtel", "Vi", "Jio", "vivo"), (0 until points.length()).map { points.getJSONObject(it).getString("op") })
        // Input order is kept, so Vi is the second point.
        assertEquals(-101, points.getJSONObject(1).getInt("rsrp"))
        assertEquals(16.5, points.getJSONObject(0).getDouble("lat"), 0.0)
        assertEquals("[]", formatReadingsToJson(listOf(reading(rsrp = null))))
    }
}

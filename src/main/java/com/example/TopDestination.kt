/*
 * Defines a fixed set of five top-level destinations, each bundling the route string, label
 * resource, icon pair and test tag. Callers can read all of them from a single enum value. The
 * five route strings are all different.
 */
package com.example

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The top-level navigation destinations, each with its route, label, selected and unselected
 * icons and test tag.
 */
enum class TopDestination(
    val route: String,
    @StringRes val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
) {
    /**
     * Kotlin keeps declaration order in entries and ordinal, so LIVE comes first and LOGS last in
     * any iteration over the destinations.
     */
    LIVE("live", R.string.nav_live, Icons.Filled.Wifi, Icons.Outlined.Wifi, "nav_live"),
    SHADOW_LAB(
        "shadow_lab",
        R.string.nav_shadow_lab,
        Icons.Filled.BarChart,
        Icons.Outlined.BarChart,
        "nav_shadow_lab"
    ),
    ITU_CHANNEL(
        "itu_channel",
        R.string.nav_itu_channel,
        Icons.Filled.CellTower,
        Icons.Outlined.CellTower,
        "nav_itu_channel"
    ),
    MAP("map", R.string.nav_map, Icons.Filled.Map, Icons.Outlined.Map, "nav_map"),
    /**
     * The label resource is nav_logs_exports but the test tag is nav_logs, so UI tests find this
     * item by its tag rather than by its label text.
     */
    LOGS(
        "logs",
        R.string.nav_logs_exports,
        Icons.Filled.Settings,
        Icons.Outlined.Settings,
        "nav_logs"
    )
}

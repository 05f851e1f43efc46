/*
 * Hosts the whole UI. The activity turns on edge-to-edge drawing and installs the themed root
 * content, and GeoSigApp collects the view model's state flows and passes them, along with
 * view-model method references, to five screens behind a NavHost. Navigation chrome depends on the
 * available width: below 600dp a bottom NavigationBar is shown, and at 600dp or more a side
 * NavigationRail. Both are built from TopDestination.entries with the same navigation options.
 * Permission requests, URL opening and snackbar display are handled in the composable, and
 * LabBrandedHeader is the Scaffold's fixed top bar.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ui.screens.ItuChannelScreen
import com.example.ui.screens.LiveDashboardScreen
import com.example.ui.screens.LiveMapScreen
import com.example.ui.screens.LogsExportsScreen
import com.example.ui.screens.ShadowLabScreen
import com.example.ui.theme.*
import com.example.ui.viewmodel.GeoSigViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SystemBarStyle.dark with a transparent colour gives light status-bar icons over no
        // scrim, so the app's own content draws behind the status bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        // Installs geoSigRootContent, so GeoSigApp always runs inside GeoSigTheme.
        setContent(content = geoSigRootContent)
    }
}

/**
 * The default viewModel() is resolved here, outside the NavHost, so it belongs to the activity's
 * ViewModelStoreOwner. Every destination below therefore shares one GeoSigViewModel and its state.
 */
@Composable
fun GeoSigApp(viewModel: GeoSigViewModel = viewModel()) {
    // Used only by openUrl to start an external activity.
    val context = LocalContext.current
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and stops
    // in the background. Each delegated value below triggers a recomposition when its flow emits,
    // so every screen gets the latest value.
    val liveSnapshot by viewModel.liveSnapshot.collectAsStateWithLifecycle()
    val selectedSimSlot by viewModel.selectedSimSlot.collectAsStateWithLifecycle()
    val isRecordingActive by viewModel.isRecordingServiceActive.collectAsStateWithLifecycle()
    val permissionsGranted by viewModel.permissionsGranted.collectAsStateWithLifecycle()
    val totalReadingsCount by viewModel.totalReadingsCount.collectAsStateWithLifecycle()
    val pendingSyncCount by viewModel.pendingSyncCount.collectAsStateWithLifecycle()
    val preferences by viewModel.preferences.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val isTestingThroughput by viewModel.isTestingThroughput.collectAsStateWithLifecycle()
    
    val shadowLabState by viewModel.shadowLabState.collectAsStateWithLifecycle()
    val ituChannelState by viewModel.ituChannelState.collectAsStateWithLifecycle()

    // Locally stored readings shown on the map
    val localMapReadings by viewModel.localMapReadings.collectAsStateWithLifecycle()

    // Permissions launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.onPermissionsChanged() }

    // The permission set is rebuilt on each call. READ_BASIC_PHONE_STATE and POST_NOTIFICATIONS
    // are added only on API 33 (TIRAMISU) and above, where they exist as runtime permissions. The
    // launcher's result callback ignores the per-permission map and asks the view model to
    // re-check permissions itself.
    val requestNeededPermissions: () -> Unit = {
        val permissions = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_BASIC_PHONE_STATE)
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
        permissionLauncher.launch(permissions)
    }

    // runCatching swallows any failure from startActivity, such as no installed app handling the
    // URL, so a bad or unhandled link does nothing rather than crashing.
    val openUrl: (String) -> Unit = { url: String ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // Keyed on Unit, this effect starts once when GeoSigApp enters the composition and collects
    // snackbarEvents for as long as it stays there. showSnackbar suspends until the snackbar is
    // dismissed or times out, so messages are shown one at a time in arrival order.
    LaunchedEffect(Unit) {
        viewModel.snackbarEvents.collect { message ->
            snackbarHostState.showSnackbar(message = message, withDismissAction = true)
        }
    }

    // This state updates whenever the back stack changes, which recomposes the navigation items so
    // the selected highlight follows the current screen.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Before the NavHost has produced a back stack entry, the route is null, so the LIVE route is
    // assumed and the Live item is highlighted on the first frame.
    val currentRoute = navBackStackEntry?.destination?.route ?: TopDestination.LIVE.route

    // Keyed on the endpoint URL, the web map URL is derived again only when the saved endpoint
    // changes, not on every recomposition.
    val activeWebMapUrl = remember(preferences.syncEndpointUrl) {
        GeoSigViewModel.deriveWebMapUrl(preferences.syncEndpointUrl)
    }

    // Responsive navigation based on the available width
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val screenWidthDp = maxWidth
        // The comparison is inclusive: a 411dp-wide phone gets the bottom bar, while exactly 600dp
        // or an 840dp tablet gets the rail.
        val isTablet = screenWidthDp >= 600.dp

        // The paddingValues handed to the content cover the header and, on phones, the bottom bar.
        // They are applied to the Row below, so screens are not hidden under either bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                LabBrandedHeader()
            },
            bottomBar = {
                // Compact Bottom Navigation Bar for Phones
                if (!isTablet) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        HorizontalDivider(color = LabBorder)
                        NavigationBar(
                            containerColor = LabSurface,
                            tonalElevation = 0.dp
                        ) {
                            // One item is drawn per enum entry, in declaration order, so adding a
                            // TopDestination adds a tab here and in the rail. Its route still
                            // needs a matching composable in the NavHost.
                            TopDestination.entries.forEach { destination ->
                                val isSelected = currentRoute == destination.route
                                // isSelected is an exact string comparison between the current
                                // route and the entry's route.
                                NavigationBarItem(
                                    selected = isSelected,
                                    onClick = {
                                        navController.navigate(destination.route) {
                                            // Popping up to the start destination while saving
                                            // state means a tab switch never stacks screens. Back
                                            // from any tab returns to Live, and the popped tab's
                                            // state is kept for later.
                                            popUpTo(navController.graph.findStartDestination().id) {
                                                saveState = true
                                            }
                                            // launchSingleTop stops a second copy of a destination
                                            // when its tab is tapped again, and restoreState
                                            // brings back the state saved when that tab was left.
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = if (isSelected) destination.selectedIcon else destination.unselectedIcon,
                                            contentDescription = stringResource(destination.labelRes)
                                        )
                                    },
                                    label = {
                                        Text(
                                            text = stringResource(destination.labelRes),
                                            fontSize = 10.sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                            fontFamily = InterFontFamily,
                                            letterSpacing = (-0.2).sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false
                                        )
                                    },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = EmeraldPrimary,
                                        selectedTextColor = EmeraldPrimary,
                                        indicatorColor = EmeraldSoftBg,
                                        unselectedIconColor = LabTextMuted,
                                        unselectedTextColor = LabTextMuted
                                    ),
                                    modifier = Modifier.testTag(destination.testTag)
                                )
                            }
                        }
                    }
                }
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
            containerColor = LabBackground
        ) { paddingValues ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Side Navigation Rail for Tablets (width >= 600dp)
                if (isTablet) {
                    // This rail must keep the same navigation options as the bottom bar, or the
                    // two layouts would build different back stacks. fillMaxHeight stretches it
                    // down the whole content area.
                    NavigationRail(
                        modifier = Modifier.fillMaxHeight(),
                        containerColor = LabSurface
                    ) {
                        TopDestination.entries.forEach { destination ->
                            val isSelected = currentRoute == destination.route
                            NavigationRailItem(
                                selected = isSelected,
                                onClick = {
                                    navController.navigate(destination.route) {
                                        // These options are identical to the bottom-bar ones: pop
                                        // to start with saved state, single top, and restore
                                        // state.
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = true
                                        }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = {
                                    Icon(
                                        imageVector = if (isSelected) destination.selectedIcon else destination.unselectedIcon,
                                        contentDescription = stringResource(destination.labelRes)
                                    )
                                },
                                label = {
                                    Text(
                                        text = stringResource(destination.labelRes),
                                        fontSize = 11.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                        fontFamily = InterFontFamily,
                                        letterSpacing = 0.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = false
                                    )
                                },
                                colors = NavigationRailItemDefaults.colors(
                                    selectedIconColor = EmeraldPrimary,
                                    selectedTextColor = EmeraldPrimary,
                                    indicatorColor = EmeraldSoftBg,
                                    unselectedIconColor = LabTextMuted,
                                    unselectedTextColor = LabTextMuted
                                ),
                                modifier = Modifier.testTag(destination.testTag)
                            )
                        }
                    }
                }

                // Content viewport
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The start destination matches the fallback used for currentRoute, so the
                    // highlighted tab and the shown screen agree before the first navigation.
                    // Every screen is stateless: the state and callbacks come from the collected
                    // values above.
                    NavHost(
                        navController = navController,
                        startDestination = TopDestination.LIVE.route
                    ) {
                        // Map opening uses the URL derived from the sync endpoint, and permission
                        // requests go through the shared launcher.
                        composable(TopDestination.LIVE.route) {
                            LiveDashboardScreen(
                                snapshot = liveSnapshot,
                                selectedSimSlot = selectedSimSlot,
                                permissionsGranted = permissionsGranted,
                                isTestingThroughput = isTestingThroughput,
                                clientId = preferences.clientId,
                                onRequestPermissions = requestNeededPermissions,
                                onSelectSimSlot = viewModel::selectSimSlot,
                                onOpenMap = { openUrl(activeWebMapUrl) },
                                onRunThroughputTest = viewModel::runThroughputTestNow,
                                onCopyCoordinates = viewModel::notifyCopiedCoordinates,
                                onCopyTrackingKey = viewModel::notifyCopiedTrackingKey
                            )
                        }

                        // The start, pause, reset, interval and export actions are passed straight
                        // through as view-model method references.
                        composable(TopDestination.SHADOW_LAB.route) {
                            ShadowLabScreen(
                                state = shadowLabState,
                                snapshot = liveSnapshot,
                                permissionsGranted = permissionsGranted,
                                onRequestPermissions = requestNeededPermissions,
                                onStart = viewModel::startShadowCapture,
                                onPause = viewModel::pauseShadowCapture,
                                onReset = viewModel::resetShadowCapture,
                                onSelectInterval = viewModel::selectShadowIntervalMs,
                                onExport = viewModel::exportShadowLabCsv
                            )
                        }

                        // The scenario, EIRP, fallback frequency and reset controls change
                        // view-model state, which comes back here through ituChannelState.
                        composable(TopDestination.ITU_CHANNEL.route) {
                            ItuChannelScreen(
                                state = ituChannelState,
                                snapshot = liveSnapshot,
                                permissionsGranted = permissionsGranted,
                                onRequestPermissions = requestNeededPermissions,
                                onSelectScenario = viewModel::selectItuScenario,
                                onAdjustEirp = viewModel::adjustItuEirpDbm,
                                onSelectFallbackFreq = viewModel::selectItuFallbackFreqGhz,
                                onReset = viewModel::resetItuLinkParams
                            )
                        }

                        // localMapReadings holds readings stored on the device. The web map button
                        // opens the same derived URL as the Live screen's map action.
                        composable(TopDestination.MAP.route) {
                            LiveMapScreen(
                                snapshot = liveSnapshot,
                                localMapReadings = localMapReadings,
                                permissionsGranted = permissionsGranted,
                                onRequestPermissions = requestNeededPermissions,
                                onOpenWebMap = { openUrl(activeWebMapUrl) }
                            )
                        }

                        // Saving a new sync endpoint goes through the view model. When the
                        // preferences flow then emits, activeWebMapUrl is derived again for the
                        // other screens.
                        composable(TopDestination.LOGS.route) {
                            LogsExportsScreen(
                                readingCount = totalReadingsCount,
                                pendingCount = pendingSyncCount,
                                syncEndpointUrl = preferences.syncEndpointUrl,
                                clientId = preferences.clientId,
                                isRecording = isRecordingActive,
                                isSyncing = isSyncing,
                                onToggleRecording = viewModel::toggleContinuousRecording,
                                onSync = viewModel::syncToCentralServer,
                                onSaveSyncEndpoint = viewModel::saveSyncEndpointUrl,
                                onCopyTrackingKey = viewModel::notifyCopiedTrackingKey,
                                onRegenerateKey = viewModel::regenerateTrackingKey,
                                onExportReadings = viewModel::exportReadingsCsv,
                                onExportDecisionLogs = viewModel::exportDecisionLogsCsv
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed brand bar from hard-coded strings and theme colours. It does not apply status-bar
 * insets itself.
 */
@Composable
internal fun LabBrandedHeader() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = HeaderNavy
        ) {
            // Padding is 12dp on the left and right and 6dp on the top and bottom.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp, 6.dp, 12.dp, 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A small charcoal chip with 4dp corners and no border holds the badge text.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = SlateCharcoal,
                    border = null
                ) {
                    Text(
                        text = "GEOSIG",
                        color = EmeraldPrimary,
                        fontFamily = JetbrainsFontFamily,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
                
                Spacer(modifier = Modifier.width(8.dp))

                // weight(1f) takes all the width left over, pushing the status column to the far
                // end. The title shrinks to one ellipsised line if space runs out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "GeoSig",
                        color = Color.White,
                        fontFamily = InterFontFamily,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.2.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // Right-aligns the protocol label above the on-device indicator.
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "LEVEL 1 PROTOCOL",
                        color = HeaderSubtitleText,
                        fontFamily = JetbrainsFontFamily,
                        fontSize = 7.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // RoundedCornerShape(100) rounds the corners at 100 percent, so the 5dp
                        // box is drawn as a filled circle.
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .background(EmeraldPrimary, RoundedCornerShape(100))
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                        Text(
                            text = "ON-DEVICE",
                            color = EmeraldPrimary,
                            fontFamily = JetbrainsFontFamily,
                            fontSize = 7.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        // A border-coloured divider separates the header from the screen content.
        HorizontalDivider(color = HeaderNavyBorder)
    }
}

/*
 * Renders the live coverage map card: a header with reload and open-map buttons, a WebView running
 * an inline Leaflet page, two overlay camera buttons and a signal legend. createLiveMapWebView
 * builds and configures the WebView, gives LiveMapWebViewClient a snapshot of location, serving
 * cell, RSRP and readings, loads the page and stores the view in webViewRefState. The caller owns
 * that state and isMapPageLoadedState, and they link the Compose controls to the page: reload
 * clears the flag before it reloads, and AndroidView's update stores the view again on each
 * recomposition. Inside the page, survey points are merged and drawn on a custom canvas layer over
 * OpenStreetMap tiles, or on a plain canvas when Leaflet cannot be loaded.
 */
package com.example.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoGraph
import androidx.compose.material.icons.filled.EditLocationAlt
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.local.TelemetryReadingEntity
import com.example.domain.model.CellMeasurement
import com.example.domain.model.LocationPoint
import com.example.ui.theme.CardAzureAccent
import com.example.ui.theme.CardAzureBg
import com.example.ui.theme.CardAzureIconBg
import com.example.ui.theme.CardIndigoAccent
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.HeaderNavy
import com.example.ui.theme.HeaderNavyBorder
import com.example.ui.theme.LabBorder
import com.example.ui.theme.LabSurface
import com.example.ui.theme.LabTextPrimary
import com.example.ui.theme.MapSignalExcellent
import com.example.ui.theme.MapSignalGood
import com.example.ui.theme.SignalEdge
import com.example.ui.theme.SignalWeak
import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lays out the card body. The caller must pass the same two MutableState instances across
 * recompositions, because the WebView factory, the reload button and the camera buttons all read
 * or write them. The ColumnScope receiver only limits where this can be called: the weight
 * modifiers in the body belong to its own inner Column and Row. activeRsrp is passed separately
 * from serving, and this function only forwards both to the factory.
 */
@Composable
internal fun ColumnScope.liveMapCardContent(
    loc: LocationPoint?,
    serving: CellMeasurement?,
    activeRsrp: Int?,
    localMapReadings: List<TelemetryReadingEntity>,
    onOpenWebMap: () -> Unit,
    isMapPageLoadedState: MutableState<Boolean>,
    webViewRefState: MutableState<WebView?>
) {
    // Fills the space the caller gives the card. Children stack from the top: the header row takes
    // its measured height, the divider its thickness, and the weighted map Box the rest. On a
    // 300dp-tall card with the 64dp header and a 1dp divider, 235dp is left for the map.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header bar with 14dp side padding and 8dp above and below, so the 48dp buttons make it
        // 64dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the title take the spare width and keeps the buttons pinned to the
            // right.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A 28dp circle behind the 16dp map icon. IconTile fills the Surface and centres
                // the icon, which leaves (28 − 16) / 2 = 6dp of tinted circle on every side.
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = CardAzureIconBg
                ) {
                    // The icon has no content description, so the title text that follows is what
                    // accessibility services read for this header.
                    IconTile(icon = Icons.Filled.Map, tint = CardAzureAccent, size = 16.dp)
                }
                // Fixed 8dp gap between the circle and the title.
                Spacer(Modifier.width(8.dp))
                // The explicit bold weight and LabTextPrimary colour override what titleSmall
                // would give. The title sits in the weighted row, so on a narrow screen the title
                // is squeezed and the buttons are not.
                Text(
                    text = "Live coverage map",
                    color = LabTextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            // This row is unweighted, so it is measured before the weighted title row. The two
            // 48dp buttons and the 6dp gap claim 102dp, and the title row gets what remains after
            // the 28dp of side padding.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 48dp size keeps a full touch target around the 18dp icon.
                FilledTonalIconButton(
                    onClick = {
                        isMapPageLoadedState.value = false
                        webViewRefState.value?.reload()
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("reload_map_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = CardAzureBg,
                        contentColor = CardAzureAccent
                    )
                ) {
                    // The reload click handler clears isMapPageLoadedState before it calls reload,
                    // so any code that waits on that flag stops calling page functions while the
                    // page restarts. If webViewRefState still holds null, only the flag changes. A
                    // reload runs the page script from scratch, so its stored points, live marker
                    // and one-time centring are gone until they are sent again.
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "Reload serverless Leaflet map",
                        modifier = Modifier.size(18.dp)
                    )
                }
                // Opens the other map view through the caller's onOpenWebMap. Unlike the reload
                // button, it touches neither the WebView nor the loaded flag.
                FilledTonalIconButton(
                    onClick = onOpenWebMap,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("open_web_map_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = CardAzureBg,
                        contentColor = CardAzureAccent
                    )
                ) {
                    // Same 18dp icon in a 48dp button as the reload control, so both header
                    // buttons match in size.
                    Icon(
                        imageVector = Icons.Filled.AutoGraph,
                        contentDescription = "Open interactive full-surface map view",
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }

        // Uses the default thickness and is not weighted, so its height is taken from the map area
        // below and not from the header.
        HorizontalDivider(color = LabBorder)

        // weight(1f) gives the map all height left under the header and divider. The dark
        // background shows until the WebView draws.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(HeaderNavy) // Dark map container
        ) {
            // The remember keys rebuild this factory lambda whenever the location, serving cell,
            // RSRP or readings change. The WebView itself is only created when AndroidView runs
            // the factory.
            AndroidView(
                factory = remember(loc, serving, activeRsrp, localMapReadings) {
                    { context: Context ->
                        createLiveMapWebView(
                            context, loc, serving, activeRsrp, localMapReadings,
                            isMapPageLoadedState, webViewRefState
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("interactive_coverage_map"),
                onRelease = { view ->
                    onWebViewDisposed(view)
                },
                update = { view ->
                    webViewRefState.value = view
                }
            )

            // Camera controls sit at the bottom-end corner, 10dp in from both edges. Two 48dp
            // buttons with an 8dp gap make a 104dp-tall column over the map.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The click lambda captures loc from the latest recomposition, so the button uses
                // the newest location the card was given. In the page, window.recenterMap animates
                // to zoom 17 on the given point. When lat or lon is missing or 0 it centres on the
                // live marker instead. It does nothing before the Leaflet map exists and only
                // repaints when the plain canvas is in use.
                FilledTonalIconButton(
                    onClick = { recenterMap(loc, webViewRefState) },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("map_recenter_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = LabSurface.copy(alpha = 0.95f),
                        contentColor = EmeraldPrimary
                    )
                ) {
                    // The button has no text, so this description is its only accessible label.
                    Icon(
                        imageVector = Icons.Filled.EditLocationAlt,
                        contentDescription = "Snap map camera to current location",
                        modifier = Modifier.size(18.dp)
                    )
                }

                // Only the WebView reference is passed, with no points or location. In the page,
                // window.fitSurveyBounds frames every stored point whose lat and lon are present
                // and non-zero, with 30px padding and at most zoom 18. That includes readings
                // whose RSRP keeps them off the drawn layer. With no such points it centres on the
                // live marker at zoom 16, and with no marker either the camera stays where it is.
                FilledTonalIconButton(
                    onClick = { fitSurveyBounds(webViewRefState) },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("map_fit_trail_button"),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = LabSurface.copy(alpha = 0.95f),
                        contentColor = CardIndigoAccent
                    )
                ) {
                    // Accessible label for the icon-only fit button. The 18dp icon matches the
                    // other controls.
                    Icon(
                        imageVector = Icons.Filled.TravelExplore,
                        contentDescription = "Frame contour map zoom boundaries",
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // The legend is drawn after the WebView in the Box, so it sits above the map at
            // bottom-start, clear of the buttons at bottom-end.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xDD0B192C),
                border = BorderStroke(1.dp, HeaderNavyBorder)
            ) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Status line: a 7dp dot and a caption, 4dp apart and centred vertically on
                    // each other.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Fixed 7dp EmeraldPrimary circle, clipped by the shape passed to
                        // background. The page sizes its own dots by zoom: radius 6.2px from zoom
                        // 16, 5.4 from 13, 4.4 from 10 and 3.6 below. Dots of different operators
                        // in one grid cell are spread sideways, so three of them at zoom 16 sit at
                        // −7.3, 0 and +7.3px from the cell's mean position.
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .background(EmeraldPrimary, CircleShape)
                        )
                        // Static caption: nothing here reads the page's state, so it reads the
                        // same whether the page shows OpenStreetMap tiles or has switched to the
                        // plain canvas.
                        Text(
                            text = "Terrain contour layer active",
                            color = Color(0xFFCBD5E1),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The tiers in the page's own dot colours.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Matches the page's first colour test, rsrp >= -80, so -80 dBm itself is
                        // in this tier and -81 dBm is in the next.
                        ColorDot(MapSignalExcellent, "≥-80")
                        // Covers -100 up to just under -80 dBm, with -100 included as in the
                        // page's rsrp >= -100 test. The live position popup uses the same colours
                        // but prints any value above -150, so -145 dBm shows as text and gets the
                        // grey kept for values below -140.
                        ColorDot(MapSignalGood, "≥-100")
                        // Covers -115 up to just under -100 dBm, with -115 included. A tapped
                        // merged dot's popup shows the rounded mean RSRP and the mean position.
                        // Its operator, technology, PCI, band and time come from the last reading
                        // that fell in that grid cell for that operator.
                        ColorDot(SignalWeak, "≥-115")
                        // Runs from just under -115 down to -140 dBm. Merged dots average only
                        // readings at -140 or above, so no drawn dot gets the page's grey.
                        // Averages go through Math.round, which rounds halves upward: readings of
                        // -112 and -119 average -115.5, which rounds to -115 and lands in the tier
                        // above this one.
                        ColorDot(SignalEdge, "<-115")
                    }
                }
            }
        }
    }
}

// Marks the map page as not loaded and loads the static Leaflet live map page into the web view.
// All dynamic updates (location, RF points) are pushed afterwards via JS calls.
private fun loadLiveMapHtml(isMapPageLoaded: MutableState<Boolean>, webViewRef: MutableState<WebView?>) {
    // The flag is cleared before the new page starts loading, so any reader of it sees false for
    // as long as the previous page's JS functions may no longer exist. If webViewRef holds null,
    // the flag still goes false but nothing is loaded.
    isMapPageLoaded.value = false
    // The base URL becomes the document's origin, and the final null gives no separate history
    // URL. Loading replaces the whole document, so the script's stored points, live fix, markers
    // and once-per-page centring start over. Leaflet's first view is zoom 16 on a live fix that
    // arrived before Leaflet loaded, or zoom 15 on the last stored point with non-zero
    // coordinates, or zoom 6 on its built-in default. The first live fix after that centres the
    // map at zoom 16 once. Later fixes only move the marker and its accuracy circle.
    webViewRef.value?.loadDataWithBaseURL(
        "https://livemap.example/",
        """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8" />
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
<style>
  html, body { width: 100%; height: 100%; margin: 0; padding: 0; background: #0B192C; overflow: hidden; }
  #map { position: fixed; top: 0; left: 0; right: 0; bottom: 0; width: 100%; height: 100%; background: #0B192C; }
  #fallbackCanvas { display: none; position: fixed; top: 0; left: 0; width: 100%; height: 100%; }
  .pulse-dot {
    width: 14px; height: 14px; border-radius: 50%;
    background: #0284C7; border: 2px solid #FFFFFF;
    box-shadow: 0 0 10px rgba(2, 132, 199, 0.9);
    position: relative;
  }
  .pulse-dot::after {
    content: ''; position: absolute; top: -7px; left: -7px; right: -7px; bottom: -7px;
    border-radius: 50%; border: 2px solid rgba(2, 132, 199, 0.7);
    animation: marker-pulse 1.8s infinite ease-out;
  }
  @keyframes marker-pulse {
    0% { transform: scale(0.5); opacity: 1; }
    100% { transform: scale(2.2); opacity: 0; }
  }
  .leaflet-popup-content-wrapper {
    border-radius: 8px; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
    font-size: 11.5px; line-height: 1.4; padding: 0;
  }
  .leaflet-popup-content { margin: 8px 12px; }
</style>
</head>
<body>
<div id="map"></div>
<canvas id="fallbackCanvas"></canvas>
<script>
(function() {
  var latestLive = null;
  var latestPoints = [];
  var map = null;
  var liveMarker = null;
  var accuracyCircle = null;
  var fastCanvasLayer = null;
  var renderedDots = [];
  var hasCenteredInitially = false;
  var useFallbackCanvas = false;

  function getColor(rsrp) {
    if (rsrp === null || rsrp === undefined || rsrp < -140) return '#64748B';
    if (rsrp >= -80) return '#22C55E';
    if (rsrp >= -100) return '#FACC15';
    if (rsrp >= -115) return '#F97316';
    return '#EF4444';
  }

  function escapeHtml(str) {
    if (str === null || str === undefined) return '';
    return String(str)
      .replace(/&/g, '&amp;')
      .replace(/</g, '&lt;')
      .replace(/>/g, '&gt;')
      .replace(/"/g, '&quot;');
  }

  // Group survey points dynamically by zoom-adaptive spatial cell & operator (never mixing operators)
  function buildMergedDotsForView(zoom) {
    if (!latestPoints || latestPoints.length === 0 || !map) return [];
    var bounds = map.getBounds().pad(0.15);
    var stepDeg = Math.max(0.000018, 5.6 / Math.pow(2, zoom));
    var cellMap = new Map();

    for (var i = 0; i < latestPoints.length; i++) {
      var p = latestPoints[i];
      if (!p || !p.lat || !p.lon || p.rsrp === null || p.rsrp === undefined || p.rsrp < -140) continue;
      if (!bounds.contains([p.lat, p.lon])) continue;
      var gx = Math.floor(p.lat / stepDeg);
      var gy = Math.floor(p.lon / stepDeg);
      var op = p.op || 'Unknown';
      var key = gx + '|' + gy + '|' + op;
      var entry = cellMap.get(key);
      if (!entry) {
        entry = {
          cellKey: gx + '|' + gy,
          latSum: 0,
          lonSum: 0,
          count: 0,
          rsrpSum: 0,
          rsrpCnt: 0,
          latestRsrp: null,
          rep: p
        };
        cellMap.set(key, entry);
      }
      entry.latSum += p.lat;
      entry.lonSum += p.lon;
      entry.count += 1;
      if (p.rsrp !== null && p.rsrp !== undefined && p.rsrp >= -140) {
        entry.rsrpSum += p.rsrp;
        entry.rsrpCnt += 1;
      }
      entry.latestRsrp = p.rsrp;
      entry.rep = p;
    }

    var cellGroups = new Map();
    cellMap.forEach(function(item) {
      var list = cellGroups.get(item.cellKey);
      if (!list) {
        list = [];
        cellGroups.set(item.cellKey, list);
      }
      list.push({
        lat: item.latSum / item.count,
        lon: item.lonSum / item.count,
        rsrp: item.rsrpCnt > 0 ? Math.round(item.rsrpSum / item.rsrpCnt) : item.latestRsrp,
        cnt: item.count,
        rep: item.rep
      });
    });

    var out = [];
    cellGroups.forEach(function(list) {
      var n = list.length;
      for (var k = 0; k < n; k++) {
        list[k].slotIdx = k;
        list[k].slotTotal = n;
        out.push(list[k]);
      }
    });
    return out;
  }

  // Offline / fallback canvas renderer so map area is never blank if network or CDNs are unavailable
  function drawFallbackCanvas() {
    if (!useFallbackCanvas) return;
    var canvas = document.getElementById('fallbackCanvas');
    canvas.style.display = 'block';
    document.getElementById('map').style.display = 'none';
    var dpr = window.devicePixelRatio || 1;
    var w = window.innerWidth || 360;
    var h = window.innerHeight || 480;
    canvas.width = w * dpr;
    canvas.height = h * dpr;
    var ctx = canvas.getContext('2d');
    ctx.setTransform(dpr, 0, 0, dpr, 0, 0);

    ctx.fillStyle = '#0B192C';
    ctx.fillRect(0, 0, w, h);

    // Subtle radar grid
    ctx.strokeStyle = 'rgba(56, 189, 248, 0.12)';
    ctx.lineWidth = 1;
    var step = 40;
    for (var x = (w % step) / 2; x < w; x += step) {
      ctx.beginPath(); ctx.moveTo(x, 0); ctx.lineTo(x, h); ctx.stroke();
    }
    for (var y = (h % step) / 2; y < h; y += step) {
      ctx.beginPath(); ctx.moveTo(0, y); ctx.lineTo(w, y); ctx.stroke();
    }

    var allCoords = [];
    for (var i = 0; i < latestPoints.length; i++) {
      if (latestPoints[i].lat && latestPoints[i].lon && latestPoints[i].rsrp !== null && latestPoints[i].rsrp !== undefined && latestPoints[i].rsrp >= -140) allCoords.push(latestPoints[i]);
    }
    if (latestLive && latestLive.lat && latestLive.lon) {
      allCoords.push(latestLive);
    }

    if (allCoords.length === 0) {
      ctx.fillStyle = '#94A3B8';
      ctx.font = '13px sans-serif';
      ctx.textAlign = 'center';
      ctx.fillText('Waiting for GNSS fix or map connectivity...', w / 2, h / 2);
      return;
    }

    var minLat = allCoords[0].lat, maxLat = allCoords[0].lat;
    var minLon = allCoords[0].lon, maxLon = allCoords[0].lon;
    for (var j = 1; j < allCoords.length; j++) {
      if (allCoords[j].lat < minLat) minLat = allCoords[j].lat;
      if (allCoords[j].lat > maxLat) maxLat = allCoords[j].lat;
      if (allCoords[j].lon < minLon) minLon = allCoords[j].lon;
      if (allCoords[j].lon > maxLon) maxLon = allCoords[j].lon;
    }
    var padLat = Math.max(0.002, (maxLat - minLat) * 0.2);
    var padLon = Math.max(0.002, (maxLon - minLon) * 0.2);
    minLat -= padLat; maxLat += padLat;
    minLon -= padLon; maxLon += padLon;

    function toXY(lat, lon) {
      var px = 30 + ((lon - minLon) / (maxLon - minLon)) * (w - 60);
      var py = h - 40 - ((lat - minLat) / (maxLat - minLat)) * (h - 70);
      return [px, py];
    }

    for (var k = 0; k < latestPoints.length; k++) {
      var pt = latestPoints[k];
      if (!pt.lat || !pt.lon || pt.rsrp === null || pt.rsrp === undefined || pt.rsrp < -140) continue;
      var xy = toXY(pt.lat, pt.lon);
      ctx.beginPath();
      ctx.arc(xy[0], xy[1], 5, 0, Math.PI * 2);
      ctx.fillStyle = getColor(pt.rsrp);
      ctx.fill();
      ctx.strokeStyle = '#FFFFFF';
      ctx.lineWidth = 1.3;
      ctx.stroke();
    }

    if (latestLive && latestLive.lat && latestLive.lon) {
      var liveXY = toXY(latestLive.lat, latestLive.lon);
      ctx.beginPath();
      ctx.arc(liveXY[0], liveXY[1], 14, 0, Math.PI * 2);
      ctx.fillStyle = 'rgba(2, 132, 199, 0.25)';
      ctx.fill();
      ctx.beginPath();
      ctx.arc(liveXY[0], liveXY[1], 7, 0, Math.PI * 2);
      ctx.fillStyle = '#0284C7';
      ctx.fill();
      ctx.strokeStyle = '#FFFFFF';
      ctx.lineWidth = 2;
      ctx.stroke();
    }
  }

  function createFastCanvasLayer() {
    var LayerClass = L.Layer.extend({
      onAdd: function(targetMap) {
        this._map = targetMap;
        this._canvas = L.DomUtil.create('canvas', 'leaflet-zoom-animated');
        this._canvas.style.pointerEvents = 'none';
        this._ctx = this._canvas.getContext('2d');
        targetMap.getPanes().overlayPane.appendChild(this._canvas);
        targetMap.on('moveend zoomend viewreset resize', this._reset, this);
        this._reset();
      },
      onRemove: function(targetMap) {
        targetMap.off('moveend zoomend viewreset resize', this._reset, this);
        if (this._canvas && this._canvas.parentNode) {
          this._canvas.parentNode.removeChild(this._canvas);
        }
      },
      redraw: function() {
        var self = this;
        if (!this._frame) {
          this._frame = L.Util.requestAnimFrame(function() {
            self._frame = null;
            self._draw();
          });
        }
      },
      _reset: function() {
        if (!this._map || !this._canvas) return;
        var topLeft = this._map.containerPointToLayerPoint([0, 0]);
        L.DomUtil.setPosition(this._canvas, topLeft);
        var size = this._map.getSize();
        var dpr = Math.min(window.devicePixelRatio || 1, 2);
        this._canvas.width = size.x * dpr;
        this._canvas.height = size.y * dpr;
        this._canvas.style.width = size.x + 'px';
        this._canvas.style.height = size.y + 'px';
        this._dpr = dpr;
        this._draw();
      },
      _draw: function() {
        if (!this._map || !this._ctx) return;
        var ctx = this._ctx;
        var dpr = this._dpr || 1;
        var size = this._map.getSize();
        ctx.setTransform(dpr, 0, 0, dpr, 0, 0);
        ctx.clearRect(0, 0, size.x, size.y);

        var z = this._map.getZoom();
        var dots = buildMergedDotsForView(z);
        var radius = z >= 16 ? 6.2 : (z >= 13 ? 5.4 : (z >= 10 ? 4.4 : 3.6));
        var outDots = [];

        for (var i = 0; i < dots.length; i++) {
          var d = dots[i];
          var pt = this._map.latLngToContainerPoint([d.lat, d.lon]);
          var dx = 0;
          if (d.slotTotal > 1) {
            dx = (d.slotIdx - (d.slotTotal - 1) / 2) * (radius * 1.18);
          }
          var px = pt.x + dx;
          var py = pt.y;
          if (px < -15 || px > size.x + 15 || py < -15 || py > size.y + 15) continue;

          ctx.beginPath();
          ctx.arc(px, py, radius, 0, Math.PI * 2);
          ctx.fillStyle = getColor(d.rsrp);
          ctx.fill();
          ctx.strokeStyle = '#FFFFFF';
          ctx.lineWidth = z >= 15 ? 0.9 : (z >= 11 ? 0.75 : 0.55);
          ctx.stroke();

          outDots.push({ px: px, py: py, r: radius, d: d });
        }
        renderedDots = outDots;
      }
    });
    return new LayerClass();
  }

  function initLeafletMap() {
    if (typeof L === 'undefined') {
      useFallbackCanvas = true;
      drawFallbackCanvas();
      return;
    }
    if (map) return;

    var initLat = 16.5062;
    var initLon = 80.6480;
    var initZoom = 6;
    if (latestLive && latestLive.lat && latestLive.lon) {
      initLat = latestLive.lat;
      initLon = latestLive.lon;
      initZoom = 16;
    } else if (latestPoints && latestPoints.length > 0) {
      for (var i = latestPoints.length - 1; i >= 0; i--) {
        if (latestPoints[i].lat && latestPoints[i].lon) {
          initLat = latestPoints[i].lat;
          initLon = latestPoints[i].lon;
          initZoom = 15;
          break;
        }
      }
    }

    map = L.map('map', { zoomControl: false, preferCanvas: true }).setView([initLat, initLon], initZoom);
    L.control.zoom({ position: 'topright' }).addTo(map);
    L.tileLayer(
      'https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',
      {
        maxZoom: 19,
        attribution: '&copy; OpenStreetMap contributors'
      }
    ).addTo(map);

    fastCanvasLayer = createFastCanvasLayer();
    fastCanvasLayer.addTo(map);

    map.on('click', function(ev) {
      if (!renderedDots || renderedDots.length === 0) return;
      var clickPt = map.latLngToContainerPoint(ev.latlng);
      var best = null;
      var bestDist2 = 16 * 16;
      for (var i = renderedDots.length - 1; i >= 0; i--) {
        var item = renderedDots[i];
        var dx = clickPt.x - item.px;
        var dy = clickPt.y - item.py;
        var dist2 = dx * dx + dy * dy;
        if (dist2 <= bestDist2) {
          bestDist2 = dist2;
          best = item.d;
        }
      }
      if (best && best.rep) {
        var p = best.rep;
        var col = getColor(best.rsrp);
        var clusterNote = best.cnt > 1 ? ('<div style="color:#64748B;font-size:10px;margin-bottom:3px;">Merged ' + best.cnt + ' readings in cell</div>') : '';
        var rsrpLabel = best.rsrp !== null && best.rsrp !== undefined ? (best.rsrp + ' dBm') : '--';
        var html = clusterNote +
          '<b>' + escapeHtml(p.op || 'Unknown') + ' (' + escapeHtml(p.tech || '') + ')</b><br/>' +
          'RSRP: <b style="color:' + col + '">' + rsrpLabel + '</b><br/>' +
          'PCI: ' + escapeHtml(p.pci || '--') + ' &bull; Band: ' + escapeHtml(p.band || '--') + '<br/>' +
          'Time: ' + escapeHtml(p.time || '');
        L.popup().setLatLng([best.lat, best.lon]).setContent(html).openOn(map);
      }
    });

    if (latestPoints.length > 0) {
      window.setSurveyPoints(latestPoints);
    }
    if (latestLive) {
      window.updateLivePosition(
        latestLive.lat, latestLive.lon, latestLive.acc,
        latestLive.rsrp, latestLive.op, latestLive.tech, latestLive.pci
      );
    }

    setTimeout(function() {
      if (map) {
        map.invalidateSize(true);
        if (fastCanvasLayer) fastCanvasLayer.redraw();
      }
    }, 250);
    window.addEventListener('resize', function() {
      if (map) map.invalidateSize(true);
    });
  }

  window.updateLivePosition = function(lat, lon, acc, rsrp, operator, tech, pci) {
    if (!lat || !lon) return;
    latestLive = { lat: lat, lon: lon, acc: acc, rsrp: rsrp, op: operator, tech: tech, pci: pci };
    if (useFallbackCanvas) {
      drawFallbackCanvas();
      return;
    }
    if (!map) return;

    var latLng = [lat, lon];
    if (!liveMarker) {
      var icon = L.divIcon({ className: '', html: '<div class="pulse-dot"></div>', iconSize: [14, 14], iconAnchor: [7, 7] });
      liveMarker = L.marker(latLng, { icon: icon, zIndexOffset: 1000 }).addTo(map);
      if (acc && acc > 0) {
        accuracyCircle = L.circle(latLng, { radius: acc, color: '#0284C7', fillColor: '#0284C7', fillOpacity: 0.12, weight: 1 }).addTo(map);
      }
    } else {
      liveMarker.setLatLng(latLng);
      if (accuracyCircle) {
        accuracyCircle.setLatLng(latLng);
        if (acc && acc > 0) accuracyCircle.setRadius(acc);
      } else if (acc && acc > 0) {
        accuracyCircle = L.circle(latLng, { radius: acc, color: '#0284C7', fillColor: '#0284C7', fillOpacity: 0.12, weight: 1 }).addTo(map);
      }
    }
    var rsrpText = (rsrp != null && rsrp > -150) ? (rsrp + ' dBm') : '-- dBm';
    var pciText = pci ? (' • PCI ' + escapeHtml(pci)) : '';
    liveMarker.bindPopup('<b>Current Position</b><br/>' + escapeHtml(operator || 'Cellular') + ' (' + escapeHtml(tech || 'Live') + ')' + pciText + '<br/>RSRP: <b style="color:' + getColor(rsrp) + '">' + rsrpText + '</b><br/>Accuracy: ±' + Math.round(acc || 0) + 'm');
    if (!hasCenteredInitially) {
      map.setView(latLng, 16);
      hasCenteredInitially = true;
    }
  };

  window.recenterMap = function(lat, lon) {
    if (useFallbackCanvas) { drawFallbackCanvas(); return; }
    if (!map) return;
    if (lat && lon) {
      map.setView([lat, lon], 17, { animate: true });
    } else if (liveMarker) {
      map.setView(liveMarker.getLatLng(), 17, { animate: true });
    }
  };

  window.setSurveyPoints = function(points) {
    latestPoints = points || [];
    if (useFallbackCanvas) {
      drawFallbackCanvas();
      return;
    }
    if (!map || !fastCanvasLayer) return;
    fastCanvasLayer.redraw();
  };

  window.fitSurveyBounds = function() {
    if (useFallbackCanvas) { drawFallbackCanvas(); return; }
    if (!map) return;
    var coords = [];
    for (var i = 0; i < latestPoints.length; i++) {
      if (latestPoints[i].lat && latestPoints[i].lon) {
        coords.push([latestPoints[i].lat, latestPoints[i].lon]);
      }
    }
    if (coords.length > 0) {
      map.fitBounds(L.latLngBounds(coords), { padding: [30, 30], maxZoom: 18 });
    } else if (liveMarker) {
      map.setView(liveMarker.getLatLng(), 16);
    }
  };

  // Multi-CDN Leaflet loader: jsDelivr -> cdnjs -> unpkg
  var cdnList = [
    {
      css: 'https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.css',
      js: 'https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.js'
    },
    {
      css: 'https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.css',
      js: 'https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.js'
    },
    {
      css: 'https://unpkg.com/leaflet@1.9.4/dist/leaflet.css',
      js: 'https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'
    }
  ];

  function loadLeafletFromCdn(index) {
    if (typeof L !== 'undefined') {
      initLeafletMap();
      return;
    }
    if (index >= cdnList.length) {
      initLeafletMap();
      return;
    }
    var cdn = cdnList[index];
    var done = false;

    var link = document.createElement('link');
    link.rel = 'stylesheet';
    link.href = cdn.css;
    document.head.appendChild(link);

    var script = document.createElement('script');
    script.src = cdn.js;
    var timer = setTimeout(function() {
      if (!done) {
        done = true;
        loadLeafletFromCdn(index + 1);
      }
    }, 3500);
    script.onload = function() {
      if (!done) {
        done = true;
        clearTimeout(timer);
        initLeafletMap();
      }
    };
    script.onerror = function() {
      if (!done) {
        done = true;
        clearTimeout(timer);
        loadLeafletFromCdn(index + 1);
      }
    };
    document.head.appendChild(script);
  }

  loadLeafletFromCdn(0);
})();
</script>
</body>
</html>
""",
        "text/html",
        "UTF-8",
        null
    )
}

// Creates and configures the WebView that hosts the live map page and registers it with the screen state.
@SuppressLint("SetJavaScriptEnabled")
private fun createLiveMapWebView(
    context: Context,
    loc: LocationPoint?,
    serving: CellMeasurement?,
    activeRsrp: Int?,
    localMapReadings: List<TelemetryReadingEntity>,
    mapPageLoadedState: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>
): WebView {
    // Every setting and both clients are in place before loadDataWithBaseURL near the end, so the
    // page's first parse already runs with JavaScript on and its page events reach
    // LiveMapWebViewClient. apply returns the configured view to the AndroidView factory, which
    // attaches it.
    return WebView(context).apply {
        // MATCH_PARENT in both directions lets the view take the bounds AndroidView lays out. The
        // fillMaxSize modifier sets those bounds to the whole map Box.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Same colour as the page background, so nothing flashes between view creation and the
        // first paint.
        setBackgroundColor(android.graphics.Color.parseColor("#0B192C"))

        // The map page is entirely script-driven. It loads Leaflet at runtime and defines the
        // window functions the Kotlin side calls.
        settings.javaScriptEnabled = true
        // Turns on the Web Storage APIs, localStorage and sessionStorage, for scripts running in
        // the page.
        settings.domStorageEnabled = true
        // Turns on the Web SQL Database API for scripts in the page.
        settings.databaseEnabled = true
        // Leaflet shows tiles as image elements, so images must load automatically for the
        // OpenStreetMap tiles to appear.
        settings.loadsImagesAutomatically = true
        // Network images are not blocked. This setting and the previous one both have to allow
        // images for remote tiles to show.
        settings.blockNetworkImage = false
        // Honours the page's device-width viewport tag, so window.innerWidth and innerHeight are
        // the view's size in CSS pixels. The plain canvas reads them, using 360 × 480 when they
        // come back 0. It maps the padded point bounds to x = 30 + f·(w − 60) and y = h − 40 −
        // f·(h − 70). With a single point each side is padded by 0.002°, so on a 360px-wide view
        // the point lands at x = 30 + 0.5·300 = 180.
        settings.useWideViewPort = true
        // Zooms the content out to fit its width when a page first loads.
        settings.loadWithOverviewMode = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Standard HTTP caching: the CDN scripts and stylesheets and the map tiles may come from
        // cache while their headers allow it, and are fetched otherwise.
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Strip the WebView marker from the default user agent and append the app tag
        val defaultUA = settings.userAgentString
        // The first replace covers the marker when it closes the parenthesised platform group, so
        // "…; wv)" becomes "…)". The second removes it anywhere else.
        settings.userAgentString = defaultUA.replace("; wv)", ")").replace("; wv", "") + " GeoSig/38.0 (https://fieldmap.example)"
        settings.allowContentAccess = true

        // A WebChromeClient with no overrides, so its callbacks keep their default behaviour.
        webChromeClient = WebChromeClient()
        // The client holds the values passed here, so every onPageFinished pushes this same
        // snapshot. Newer readings have to be sent through the page functions on webViewRef.
        webViewClient = LiveMapWebViewClient(
            loc = loc,
            serving = serving,
            activeRsrp = activeRsrp,
            localMapReadings = localMapReadings,
            isMapPageLoadedState = mapPageLoadedState
        )

        // Load the embedded Leaflet map page under the app's base URL
        val baseUrl = "https://fieldmap.example/"
        // The page keeps the latest points and live fix in script variables. Calls to
        // window.setSurveyPoints or window.updateLivePosition that arrive before Leaflet loads are
        // stored, then replayed by initLeafletMap. Leaflet is tried from three CDNs in turn, with
        // 3.5 s for each. The done flag lets only the first of onload, onerror or the timeout move
        // on. If all three fail, initLeafletMap finds no L and switches to the plain canvas
        // renderer. A point is skipped when its RSRP is missing or below -140 dBm, or when its lat
        // or lon is 0, because the page tests them for truthiness. On the map, points are merged
        // per grid cell and operator, with cell size max(0.000018, 5.6 / 2^zoom) degrees. Zoom 16
        // gives about 0.0000854°, and from zoom 19 the 0.000018° floor applies. Operators sharing
        // a cell are drawn side by side, 1.18 dot radii apart. A tap opens the popup of a drawn
        // dot within 16 px.
        val mapHtml = """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8" />
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
<style>
  html, body { width: 100%; height: 100%; margin: 0; padding: 0; background: #0B192C; overflow: hidden; }
  #map { position: fixed; top: 0; left: 0; right: 0; bottom: 0; width: 100%; height: 100%; background: #0B192C; }
  #fallbackCanvas { display: none; position: fixed; top: 0; left: 0; width: 100%; height: 100%; }
  .pulse-dot {
    width: 14px; height: 14px; border-radius: 50%;
    background: #0284C7; border: 2px solid #FFFFFF;
    box-shadow: 0 0 10px rgba(2, 132, 199, 0.9);
    position: relative;
  }
  .pulse-dot::after {
    content: ''; position: absolute; top: -7px; left: -7px; right: -7px; bottom: -7px;
    border-radius: 50%; border: 2px solid rgba(2, 132, 199, 0.7);
    animation: marker-pulse 1.8s infinite ease-out;
  }
  @keyframes marker-pulse {
    0% { transform: scale(0.5); opacity: 1; }
    100% { transform: scale(2.2); opacity: 0; }
  }
  .leaflet-popup-content-wrapper {
    border-radius: 8px; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
    font-size: 11.5px; line-height: 1.4; padding: 0;
  }
  .leaflet-popup-content { margin: 8px 12px; }
</style>
</head>
<body>
<div id="map"></div>
<canvas id="fallbackCanvas"></canvas>
<script>
(function() {
  var latestLive = null;
  var latestPoints = [];
  var map = null;
  var liveMarker = null;
  var accuracyCircle = null;
  var fastCanvasLayer = null;
  var renderedDots = [];
  var hasCenteredInitially = false;
  var useFallbackCanvas = false;

  function getColor(rsrp) {
    if (rsrp === null || rsrp === undefined || rsrp < -140) return '#64748B';
    if (rsrp >= -80) return '#22C55E';
    if (rsrp >= -100) return '#FACC15';
    if (rsrp >= -115) return '#F97316';
    return '#EF4444';
  }

  function escapeHtml(str) {
    if (str === null || str === undefined) return '';
    return String(str)
      .replace(/&/g, '&amp;')
      .replace(/</g, '&lt;')
      .replace(/>/g, '&gt;')
      .replace(/"/g, '&quot;');
  }

  // Group survey points dynamically by zoom-adaptive spatial cell & operator (never mixing operators)
  function buildMergedDotsForView(zoom) {
    if (!latestPoints || latestPoints.length === 0 || !map) return [];
    var bounds = map.getBounds().pad(0.15);
    var stepDeg = Math.max(0.000018, 5.6 / Math.pow(2, zoom));
    var cellMap = new Map();

    for (var i = 0; i < latestPoints.length; i++) {
      var p = latestPoints[i];
      if (!p || !p.lat || !p.lon || p.rsrp === null || p.rsrp === undefined || p.rsrp < -140) continue;
      if (!bounds.contains([p.lat, p.lon])) continue;
      var gx = Math.floor(p.lat / stepDeg);
      var gy = Math.floor(p.lon / stepDeg);
      var op = p.op || 'Unknown';
      var key = gx + '|' + gy + '|' + op;
      var entry = cellMap.get(key);
      if (!entry) {
        entry = {
          cellKey: gx + '|' + gy,
          latSum: 0,
          lonSum: 0,
          count: 0,
          rsrpSum: 0,
          rsrpCnt: 0,
          latestRsrp: null,
          rep: p
        };
        cellMap.set(key, entry);
      }
      entry.latSum += p.lat;
      entry.lonSum += p.lon;
      entry.count += 1;
      if (p.rsrp !== null && p.rsrp !== undefined && p.rsrp >= -140) {
        entry.rsrpSum += p.rsrp;
        entry.rsrpCnt += 1;
      }
      entry.latestRsrp = p.rsrp;
      entry.rep = p;
    }

    var cellGroups = new Map();
    cellMap.forEach(function(item) {
      var list = cellGroups.get(item.cellKey);
      if (!list) {
        list = [];
        cellGroups.set(item.cellKey, list);
      }
      list.push({
        lat: item.latSum / item.count,
        lon: item.lonSum / item.count,
        rsrp: item.rsrpCnt > 0 ? Math.round(item.rsrpSum / item.rsrpCnt) : item.latestRsrp,
        cnt: item.count,
        rep: item.rep
      });
    });

    var out = [];
    cellGroups.forEach(function(list) {
      var n = list.length;
      for (var k = 0; k < n; k++) {
        list[k].slotIdx = k;
        list[k].slotTotal = n;
        out.push(list[k]);
      }
    });
    return out;
  }

  // Offline / fallback canvas renderer so map area is never blank if network or CDNs are unavailable
  function drawFallbackCanvas() {
    if (!useFallbackCanvas) return;
    var canvas = document.getElementById('fallbackCanvas');
    canvas.style.display = 'block';
    document.getElementById('map').style.display = 'none';
    var dpr = window.devicePixelRatio || 1;
    var w = window.innerWidth || 360;
    var h = window.innerHeight || 480;
    canvas.width = w * dpr;
    canvas.height = h * dpr;
    var ctx = canvas.getContext('2d');
    ctx.setTransform(dpr, 0, 0, dpr, 0, 0);

    ctx.fillStyle = '#0B192C';
    ctx.fillRect(0, 0, w, h);

    // Subtle radar grid
    ctx.strokeStyle = 'rgba(56, 189, 248, 0.12)';
    ctx.lineWidth = 1;
    var step = 40;
    for (var x = (w % step) / 2; x < w; x += step) {
      ctx.beginPath(); ctx.moveTo(x, 0); ctx.lineTo(x, h); ctx.stroke();
    }
    for (var y = (h % step) / 2; y < h; y += step) {
      ctx.beginPath(); ctx.moveTo(0, y); ctx.lineTo(w, y); ctx.stroke();
    }

    var allCoords = [];
    for (var i = 0; i < latestPoints.length; i++) {
      if (latestPoints[i].lat && latestPoints[i].lon && latestPoints[i].rsrp !== null && latestPoints[i].rsrp !== undefined && latestPoints[i].rsrp >= -140) allCoords.push(latestPoints[i]);
    }
    if (latestLive && latestLive.lat && latestLive.lon) {
      allCoords.push(latestLive);
    }

    if (allCoords.length === 0) {
      ctx.fillStyle = '#94A3B8';
      ctx.font = '13px sans-serif';
      ctx.textAlign = 'center';
      ctx.fillText('Waiting for GNSS fix or map connectivity...', w / 2, h / 2);
      return;
    }

    var minLat = allCoords[0].lat, maxLat = allCoords[0].lat;
    var minLon = allCoords[0].lon, maxLon = allCoords[0].lon;
    for (var j = 1; j < allCoords.length; j++) {
      if (allCoords[j].lat < minLat) minLat = allCoords[j].lat;
      if (allCoords[j].lat > maxLat) maxLat = allCoords[j].lat;
      if (allCoords[j].lon < minLon) minLon = allCoords[j].lon;
      if (allCoords[j].lon > maxLon) maxLon = allCoords[j].lon;
    }
    var padLat = Math.max(0.002, (maxLat - minLat) * 0.2);
    var padLon = Math.max(0.002, (maxLon - minLon) * 0.2);
    minLat -= padLat; maxLat += padLat;
    minLon -= padLon; maxLon += padLon;

    function toXY(lat, lon) {
      var px = 30 + ((lon - minLon) / (maxLon - minLon)) * (w - 60);
      var py = h - 40 - ((lat - minLat) / (maxLat - minLat)) * (h - 70);
      return [px, py];
    }

    for (var k = 0; k < latestPoints.length; k++) {
      var pt = latestPoints[k];
      if (!pt.lat || !pt.lon || pt.rsrp === null || pt.rsrp === undefined || pt.rsrp < -140) continue;
      var xy = toXY(pt.lat, pt.lon);
      ctx.beginPath();
      ctx.arc(xy[0], xy[1], 5, 0, Math.PI * 2);
      ctx.fillStyle = getColor(pt.rsrp);
      ctx.fill();
      ctx.strokeStyle = '#FFFFFF';
      ctx.lineWidth = 1.3;
      ctx.stroke();
    }

    if (latestLive && latestLive.lat && latestLive.lon) {
      var liveXY = toXY(latestLive.lat, latestLive.lon);
      ctx.beginPath();
      ctx.arc(liveXY[0], liveXY[1], 14, 0, Math.PI * 2);
      ctx.fillStyle = 'rgba(2, 132, 199, 0.25)';
      ctx.fill();
      ctx.beginPath();
      ctx.arc(liveXY[0], liveXY[1], 7, 0, Math.PI * 2);
      ctx.fillStyle = '#0284C7';
      ctx.fill();
      ctx.strokeStyle = '#FFFFFF';
      ctx.lineWidth = 2;
      ctx.stroke();
    }
  }

  function createFastCanvasLayer() {
    var LayerClass = L.Layer.extend({
      onAdd: function(targetMap) {
        this._map = targetMap;
        this._canvas = L.DomUtil.create('canvas', 'leaflet-zoom-animated');
        this._canvas.style.pointerEvents = 'none';
        this._ctx = this._canvas.getContext('2d');
        targetMap.getPanes().overlayPane.appendChild(this._canvas);
        targetMap.on('moveend zoomend viewreset resize', this._reset, this);
        this._reset();
      },
      onRemove: function(targetMap) {
        targetMap.off('moveend zoomend viewreset resize', this._reset, this);
        if (this._canvas && this._canvas.parentNode) {
          this._canvas.parentNode.removeChild(this._canvas);
        }
      },
      redraw: function() {
        var self = this;
        if (!this._frame) {
          this._frame = L.Util.requestAnimFrame(function() {
            self._frame = null;
            self._draw();
          });
        }
      },
      _reset: function() {
        if (!this._map || !this._canvas) return;
        var topLeft = this._map.containerPointToLayerPoint([0, 0]);
        L.DomUtil.setPosition(this._canvas, topLeft);
        var size = this._map.getSize();
        var dpr = Math.min(window.devicePixelRatio || 1, 2);
        this._canvas.width = size.x * dpr;
        this._canvas.height = size.y * dpr;
        this._canvas.style.width = size.x + 'px';
        this._canvas.style.height = size.y + 'px';
        this._dpr = dpr;
        this._draw();
      },
      _draw: function() {
        if (!this._map || !this._ctx) return;
        var ctx = this._ctx;
        var dpr = this._dpr || 1;
        var size = this._map.getSize();
        ctx.setTransform(dpr, 0, 0, dpr, 0, 0);
        ctx.clearRect(0, 0, size.x, size.y);

        var z = this._map.getZoom();
        var dots = buildMergedDotsForView(z);
        var radius = z >= 16 ? 6.2 : (z >= 13 ? 5.4 : (z >= 10 ? 4.4 : 3.6));
        var outDots = [];

        for (var i = 0; i < dots.length; i++) {
          var d = dots[i];
          var pt = this._map.latLngToContainerPoint([d.lat, d.lon]);
          var dx = 0;
          if (d.slotTotal > 1) {
            dx = (d.slotIdx - (d.slotTotal - 1) / 2) * (radius * 1.18);
          }
          var px = pt.x + dx;
          var py = pt.y;
          if (px < -15 || px > size.x + 15 || py < -15 || py > size.y + 15) continue;

          ctx.beginPath();
          ctx.arc(px, py, radius, 0, Math.PI * 2);
          ctx.fillStyle = getColor(d.rsrp);
          ctx.fill();
          ctx.strokeStyle = '#FFFFFF';
          ctx.lineWidth = z >= 15 ? 0.9 : (z >= 11 ? 0.75 : 0.55);
          ctx.stroke();

          outDots.push({ px: px, py: py, r: radius, d: d });
        }
        renderedDots = outDots;
      }
    });
    return new LayerClass();
  }

  function initLeafletMap() {
    if (typeof L === 'undefined') {
      useFallbackCanvas = true;
      drawFallbackCanvas();
      return;
    }
    if (map) return;

    var initLat = 16.5062;
    var initLon = 80.6480;
    var initZoom = 6;
    if (latestLive && latestLive.lat && latestLive.lon) {
      initLat = latestLive.lat;
      initLon = latestLive.lon;
      initZoom = 16;
    } else if (latestPoints && latestPoints.length > 0) {
      for (var i = latestPoints.length - 1; i >= 0; i--) {
        if (latestPoints[i].lat && latestPoints[i].lon) {
          initLat = latestPoints[i].lat;
          initLon = latestPoints[i].lon;
          initZoom = 15;
          break;
        }
      }
    }

    map = L.map('map', { zoomControl: false, preferCanvas: true }).setView([initLat, initLon], initZoom);
    L.control.zoom({ position: 'topright' }).addTo(map);
    L.tileLayer(
      'https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',
      {
        maxZoom: 19,
        attribution: '&copy; OpenStreetMap contributors'
      }
    ).addTo(map);

    fastCanvasLayer = createFastCanvasLayer();
    fastCanvasLayer.addTo(map);

    map.on('click', function(ev) {
      if (!renderedDots || renderedDots.length === 0) return;
      var clickPt = map.latLngToContainerPoint(ev.latlng);
      var best = null;
      var bestDist2 = 16 * 16;
      for (var i = renderedDots.length - 1; i >= 0; i--) {
        var item = renderedDots[i];
        var dx = clickPt.x - item.px;
        var dy = clickPt.y - item.py;
        var dist2 = dx * dx + dy * dy;
        if (dist2 <= bestDist2) {
          bestDist2 = dist2;
          best = item.d;
        }
      }
      if (best && best.rep) {
        var p = best.rep;
        var col = getColor(best.rsrp);
        var clusterNote = best.cnt > 1 ? ('<div style="color:#64748B;font-size:10px;margin-bottom:3px;">Merged ' + best.cnt + ' readings in cell</div>') : '';
        var rsrpLabel = best.rsrp !== null && best.rsrp !== undefined ? (best.rsrp + ' dBm') : '--';
        var html = clusterNote +
          '<b>' + escapeHtml(p.op || 'Unknown') + ' (' + escapeHtml(p.tech || '') + ')</b><br/>' +
          'RSRP: <b style="color:' + col + '">' + rsrpLabel + '</b><br/>' +
          'PCI: ' + escapeHtml(p.pci || '--') + ' &bull; Band: ' + escapeHtml(p.band || '--') + '<br/>' +
          'Time: ' + escapeHtml(p.time || '');
        L.popup().setLatLng([best.lat, best.lon]).setContent(html).openOn(map);
      }
    });

    if (latestPoints.length > 0) {
      window.setSurveyPoints(latestPoints);
    }
    if (latestLive) {
      window.updateLivePosition(
        latestLive.lat, latestLive.lon, latestLive.acc,
        latestLive.rsrp, latestLive.op, latestLive.tech, latestLive.pci
      );
    }

    setTimeout(function() {
      if (map) {
        map.invalidateSize(true);
        if (fastCanvasLayer) fastCanvasLayer.redraw();
      }
    }, 250);
    window.addEventListener('resize', function() {
      if (map) map.invalidateSize(true);
    });
  }

  window.updateLivePosition = function(lat, lon, acc, rsrp, operator, tech, pci) {
    if (!lat || !lon) return;
    latestLive = { lat: lat, lon: lon, acc: acc, rsrp: rsrp, op: operator, tech: tech, pci: pci };
    if (useFallbackCanvas) {
      drawFallbackCanvas();
      return;
    }
    if (!map) return;

    var latLng = [lat, lon];
    if (!liveMarker) {
      var icon = L.divIcon({ className: '', html: '<div class="pulse-dot"></div>', iconSize: [14, 14], iconAnchor: [7, 7] });
      liveMarker = L.marker(latLng, { icon: icon, zIndexOffset: 1000 }).addTo(map);
      if (acc && acc > 0) {
        accuracyCircle = L.circle(latLng, { radius: acc, color: '#0284C7', fillColor: '#0284C7', fillOpacity: 0.12, weight: 1 }).addTo(map);
      }
    } else {
      liveMarker.setLatLng(latLng);
      if (accuracyCircle) {
        accuracyCircle.setLatLng(latLng);
        if (acc && acc > 0) accuracyCircle.setRadius(acc);
      } else if (acc && acc > 0) {
        accuracyCircle = L.circle(latLng, { radius: acc, color: '#0284C7', fillColor: '#0284C7', fillOpacity: 0.12, weight: 1 }).addTo(map);
      }
    }
    var rsrpText = (rsrp != null && rsrp > -150) ? (rsrp + ' dBm') : '-- dBm';
    var pciText = pci ? (' • PCI ' + pci) : '';
    liveMarker.bindPopup('<b>Current Position</b><br/>' + escapeHtml(operator || 'Cellular') + ' (' + escapeHtml(tech || 'Live') + ')' + pciText + '<br/>RSRP: <b style="color:' + getColor(rsrp) + '">' + rsrpText + '</b><br/>Accuracy: ±' + Math.round(acc || 0) + 'm');
    if (!hasCenteredInitially) {
      map.setView(latLng, 16);
      hasCenteredInitially = true;
    }
  };

  window.recenterMap = function(lat, lon) {
    if (useFallbackCanvas) { drawFallbackCanvas(); return; }
    if (!map) return;
    if (lat && lon) {
      map.setView([lat, lon], 17, { animate: true });
    } else if (liveMarker) {
      map.setView(liveMarker.getLatLng(), 17, { animate: true });
    }
  };

  window.setSurveyPoints = function(points) {
    latestPoints = points || [];
    if (useFallbackCanvas) {
      drawFallbackCanvas();
      return;
    }
    if (!map || !fastCanvasLayer) return;
    fastCanvasLayer.redraw();
  };

  window.fitSurveyBounds = function() {
    if (useFallbackCanvas) { drawFallbackCanvas(); return; }
    if (!map) return;
    var coords = [];
    for (var i = 0; i < latestPoints.length; i++) {
      if (latestPoints[i].lat && latestPoints[i].lon) {
        coords.push([latestPoints[i].lat, latestPoints[i].lon]);
      }
    }
    if (coords.length > 0) {
      map.fitBounds(L.latLngBounds(coords), { padding: [30, 30], maxZoom: 18 });
    } else if (liveMarker) {
      map.setView(liveMarker.getLatLng(), 16);
    }
  };

  // Multi-CDN Leaflet loader: jsDelivr -> cdnjs -> unpkg
  var cdnList = [
    {
      css: 'https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.css',
      js: 'https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.js'
    },
    {
      css: 'https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.css',
      js: 'https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.js'
    },
    {
      css: 'https://unpkg.com/leaflet@1.9.4/dist/leaflet.css',
      js: 'https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'
    }
  ];

  function loadLeafletFromCdn(index) {
    if (typeof L !== 'undefined') {
      initLeafletMap();
      return;
    }
    if (index >= cdnList.length) {
      initLeafletMap();
      return;
    }
    var cdn = cdnList[index];
    var done = false;

    var link = document.createElement('link');
    link.rel = 'stylesheet';
    link.href = cdn.css;
    document.head.appendChild(link);

    var script = document.createElement('script');
    script.src = cdn.js;
    var timer = setTimeout(function() {
      if (!done) {
        done = true;
        loadLeafletFromCdn(index + 1);
      }
    }, 3500);
    script.onload = function() {
      if (!done) {
        done = true;
        clearTimeout(timer);
        initLeafletMap();
      }
    };
    script.onerror = function() {
      if (!done) {
        done = true;
        clearTimeout(timer);
        loadLeafletFromCdn(index + 1);
      }
    };
    document.head.appendChild(script);
  }

  loadLeafletFromCdn(0);
})();
</script>
</body>
</html>
"""

        // loadDataWithBaseURL gives the inline page an https origin instead of a data URL, and
        // that origin applies to its script, stylesheet and tile requests.
        loadDataWithBaseURL(baseUrl, mapHtml, "text/html", "UTF-8", null)

        // The reference is published while the page is still loading. The window functions exist
        // only after the inline script runs, so callers need mapPageLoadedState to be true before
        // calling them.
        webViewRef.value = this
    }
}


/**
 * The small tinted icon that a card header draws centred in its circle.
 */
@Composable
internal fun IconTile(icon: ImageVector, tint: Color, size: Dp) {
    // Fills whatever box the caller gives it, such as the 28dp header Surface, and centres the
    // icon there. The size argument sets only the icon, not the tile.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // There is no content description, so surrounding text has to label the icon. The tint
        // replaces the vector's own colour.
        Icon(imageVector = icon, contentDescription = null, tint = tint, modifier = Modifier.size(size))
    }
}

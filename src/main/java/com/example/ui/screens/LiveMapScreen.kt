package com.example.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.TelemetryReadingEntity
import com.example.domain.model.LiveTelemetrySnapshot
import com.example.domain.model.RadioTech
import com.example.ui.theme.LabBorder
import com.example.ui.theme.LabSurface
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.domain.model.LocationPoint
import com.example.ui.theme.JetbrainsFontFamily
import com.example.ui.theme.WarningSoftBg
import com.example.ui.theme.WarningSoftBorder
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.LabTextPrimary
import com.example.ui.theme.LabTextSecondary
import com.example.ui.theme.SignalFair
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Page for the WebView: a Leaflet map (loaded from several CDNs) with survey points drawn on a canvas layer,
// and a plain canvas fallback when Leaflet cannot be loaded.
private const val LEAFLET_HTML_CONTENT = """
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

// Live Map screen dashboard, pushing the live position and survey points into the WebView map.
@Composable
fun LiveMapScreen(
    snapshot: LiveTelemetrySnapshot?,
    localMapReadings: List<TelemetryReadingEntity>,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onOpenWebMap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val isMapPageLoaded = remember { mutableStateOf(false) }

    val point = snapshot?.location
    val measurement = snapshot?.servingCell
    // RSRP is dropped when the serving cell reports NO_SERVICE, so the map receives null instead
    // of a stale or meaningless level.
    val activeRsrp = if (measurement != null && measurement.radioTech != RadioTech.NO_SERVICE) measurement.rsrp else null

    // Whenever snapshot coordinates stream updates, execute JS hook to move live position marker
    LaunchedEffect(point?.latitude, point?.longitude, activeRsrp, isMapPageLoaded.value) {
        // Nothing is pushed until the page reports loaded, and the effect is keyed on that flag,
        // so the latest position is sent once loading finishes.
        if (isMapPageLoaded.value && point != null) {
            // JSONObject.quote returns a quoted, escaped string literal, so quotes or backslashes
            // in the operator name cannot break the generated script.
            val safeOperator = JSONObject.quote(measurement?.operatorName ?: "Cellular")
            val safeTech = JSONObject.quote(measurement?.radioTech?.displayName ?: "")
            val lat = point.latitude
            val lon = point.longitude
            // Missing accuracy is sent as 0.
            val acc = point.accuracyMeters ?: 0f
            // Absent values are written as the JS literal null rather than being left out, which
            // keeps the argument positions fixed.
            val rsrp = activeRsrp?.toString() ?: "null"
            val pci = measurement?.pci?.toString() ?: "null"

            // The guard turns the call into a no-op if the page does not define the function.
            val js = "if(window.updateLivePosition) { window.updateLivePosition($lat, $lon, $acc, $rsrp, $safeOperator, $safeTech, $pci); }"
            webViewRef.value?.evaluateJavascript(js, null)
        }
    }

    // Whenever the local reading count changes, visualize color markers on map
    LaunchedEffect(localMapReadings.size, isMapPageLoaded.value) {
        // An empty list sends nothing, leaving any points already on the map in place.
        if (isMapPageLoaded.value && localMapReadings.isNotEmpty()) {
            val jsonPoints = formatReadingsToJson(localMapReadings)
            val js = "if(window.setSurveyPoints) { window.setSurveyPoints($jsonPoints); }"
            webViewRef.value?.evaluateJavascript(js, null)
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 900.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Missing permission banner display condition
            if (!permissionsGranted) {
                MapPermissionBanner(onRequestPermissions = onRequestPermissions)
            }

            // Card hosting the map content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = LabSurface),
                border = BorderStroke(1.dp, LabBorder)
            ) {
                liveMapCardContent(
                    onOpenWebMap = onOpenWebMap,
                    isMapPageLoadedState = isMapPageLoaded,
                    webViewRefState = webViewRef,
                    loc = point,
                    serving = measurement,
                    activeRsrp = activeRsrp,
                    localMapReadings = localMapReadings
                )
            }
        }
    }
}

// WebView callbacks, helpers that recentre the map and fit survey bounds,
// a small coloured dot, and a permission banner.
internal fun onWebViewCreated(webViewRef: MutableState<WebView?>, view: WebView) { webViewRef.value = view }
/**
 * Loading is stopped before destroy, and the view must not be used afterwards.
 */
internal fun onWebViewDisposed(view: WebView) { view.stopLoading(); view.destroy() }
internal fun recenterMap(loc: LocationPoint?, webViewRef: MutableState<WebView?>) {
    // Does nothing when there is no fix or no WebView yet. The window check stops the script from
    // throwing if the page has not defined the function. Kotlin's Double.toString always uses a
    // dot, so coordinates such as 51.5 and -0.12 stay valid JavaScript in any locale.
    loc?.let { webViewRef.value?.evaluateJavascript("if(window.recenterMap){window.recenterMap(${it.latitude}, ${it.longitude});}", null) }
}
internal fun fitSurveyBounds(webViewRef: MutableState<WebView?>) {
    // Same guard as recenterMap, so a page that has not defined the function makes this a silent
    // no-op.
    webViewRef.value?.evaluateJavascript("if(window.fitSurveyBounds){window.fitSurveyBounds();}", null)
}
@Composable internal fun ColorDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(label, color = Color(0xFFCBD5E1), fontSize = 9.sp, fontFamily = JetbrainsFontFamily)
    }
}
@Composable internal fun MapPermissionBanner(modifier: Modifier = Modifier, onRequestPermissions: () -> Unit) {
    Card(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = WarningSoftBg), border = BorderStroke(1.dp, WarningSoftBorder)
    ) { MapPermissionBannerContent(onRequestPermissions) }
}

@Composable
private fun ColumnScope.MapPermissionBannerContent(onRequestPermissions: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(14.dp)
    ) {
        Icon(
            imageVector = Icons.Default.LocationOff,
            contentDescription = null,
            tint = SignalFair,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Location Permission Required",
                color = LabTextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "Grant precise location to view your live GPS position and plot measured RSRP trail.",
                color = LabTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onRequestPermissions,
            colors = ButtonDefaults.buttonColors(containerColor = SignalFair),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) {
            Text(
                text = "GRANT ACCESS",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
        }
    }
}

internal fun formatReadingsToJson(readings: List<TelemetryReadingEntity>): String {
    val sb = StringBuilder()
    sb.append("[")
    
    // Only the 2,500 most recent readings are considered
    val recentReadings = readings.takeLast(2500)
    
    var count = 0
    recentReadings.forEach { reading ->
        val normalizedOperator = reading.operatorName.trim().lowercase(Locale.US)
        // Points without latitude, longitude or RSRP cannot be plotted and are dropped.
        if (reading.latitude != null && reading.longitude != null && reading.rsrp != null) {
            // Readings from an operator that, after trimming and lowercasing, equals "android
            // virtual operator" or starts with "t-mobile" are left out of the output.
            if (normalizedOperator != "android virtual operator" && !normalizedOperator.startsWith("t-mobile")) {
                // The count of written objects, not the list index, decides the comma, so skipped
                // readings leave no stray or leading commas.
                if (count > 0) {
                    sb.append(",")
                }
                sb.append("{")
                sb.append("\"lat\":").append(reading.latitude).append(",")
                sb.append("\"lon\":").append(reading.longitude).append(",")
                sb.append("\"rsrp\":").append(reading.rsrp ?: "null").append(",")
                // JSONObject.quote adds surrounding quotes and escapes the string, keeping the
                // hand-built JSON valid.
                sb.append("\"op\":").append(JSONObject.quote(canonicalOperator(reading.operatorName))).append(",")
                sb.append("\"tech\":").append(JSONObject.quote(reading.networkType)).append(",")
                sb.append("\"band\":").append(JSONObject.quote(reading.band)).append(",")
                sb.append("\"pci\":").append(reading.pci ?: "null").append(",")
                
                // Formats the millisecond timestamp as time of day only, in the default time zone,
                // so readings from different days share one clock.
                val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
                val timeStr = dateFormat.format(Date(reading.timestamp))
                sb.append("\"time\":").append(JSONObject.quote(timeStr))
                sb.append("}")
                count++
            }
        }
    }
    
    sb.append("]")
    return sb.toString()
}

/**
 * Order matters: "airtel" anywhere wins first. " Vi India " gives "Vi", "JIO 4G" gives "Jio", and
 * "vivo" stays "vivo" because Vi needs an exact match or the "vi " prefix.
 */
private fun canonicalOperator(raw: String): String {
    val trimmed = raw.trim()
    val lower = trimmed.lowercase(Locale.US)
    return when {
        lower.contains("airtel") -> "Airtel"
        lower.startsWith("jio") || lower.contains("| jio") -> "Jio"
        lower.startsWith("bsnl") -> "BSNL"
        lower.startsWith("vi ") || lower in setOf("vi", "vodafone in", "idea") -> "Vi"
        // A blank name maps to "No Service"; unmatched names keep their trimmed original case.
        trimmed.isEmpty() || lower == "no service" || lower == "no_service" -> "No Service"
        else -> trimmed
    }
}

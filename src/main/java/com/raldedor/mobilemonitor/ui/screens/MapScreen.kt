/*
 * Shows the selected day's events on an osmdroid map embedded in Compose. The day and its events
 * come from the view model as lifecycle-aware state, and each change re-runs the AndroidView
 * update block, which clears every overlay and rebuilds them. LOCATION events with coordinates
 * become a route line in timestamp order, and geofence enter and exit events become markers. All
 * events with coordinates feed a zoom-to-fit that runs once. The remembered MapView and zoom flag
 * survive recomposition, and the zoom waits for the first layout if the view has no size yet.
 */
package com.raldedor.mobilemonitor.ui.screens

import android.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.raldedor.mobilemonitor.ui.AppViewModel
import com.raldedor.mobilemonitor.ui.dayLabel
import com.raldedor.mobilemonitor.ui.describe

import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Composable
fun MapScreen(vm: AppViewModel) {
    // A new event list recomposes this screen and runs the update block again, so overlays always
    // match the latest list.
    val events by vm.dayEvents.collectAsStateWithLifecycle()
    val day by vm.selectedDay.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Mapa do dia — ${dayLabel(day)}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold
        )

        val context = LocalContext.current
        // Created once and reused, so update changes this same view instead of building a new one;
        // zoom 15 holds only until the fit below runs.
        val mapView = remember {
            MapView(context.applicationContext).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                controller.setZoom(15.0)
            }
        }
        // Becomes true only after a fit attempt on a sized view, so later event updates leave the
        // camera where it is.
        val zoomedToFit = remember { mutableStateOf(false) }

        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.overlays.clear()

                // Polyline da rota (eventos LOCATION no dia).
                val route = events
                    .filter { it.type == "LOCATION" && it.lat != null && it.lon != null }
                    .sortedBy { it.ts }
                    .map { GeoPoint(it.lat!!, it.lon!!) }

                if (route.size >= 2) {
                    // Drawn only for two or more points; a single location still counts toward the
                    // fit below.
                    val polyline = Polyline().apply {
                        setPoints(route)
                        outlinePaint.color = Color.rgb(0x2F, 0x6B, 0xFF)
                        outlinePaint.strokeWidth = 8f
                    }
                    view.overlays.add(polyline)
                }

                // Marcadores para enter/exit geofence.
                events
                    .filter { it.type == "GEOFENCE_ENTER" || it.type == "GEOFENCE_EXIT" }
                    .filter { it.lat != null && it.lon != null }
                    .forEach { ev ->
                        val marker = Marker(view).apply {
                            // The non-null assertions hold because the filter above dropped events
                            // without coordinates.
                            position = GeoPoint(ev.lat!!, ev.lon!!)
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            // The title joins both parts of the pair from describe with a space.
                            title = describe(ev).let { "${it.first} ${it.second}" }
                        }
                        view.overlays.add(marker)
                    }

                // Centraliza o mapa em todos os pontos disponíveis (rota + eventos com coordenadas),
                // uma única vez.
                val all = route + events
                    .filter { it.lat != null && it.lon != null }
                    .map { GeoPoint(it.lat!!, it.lon!!) }

                if (all.isNotEmpty() && !zoomedToFit.value) {
                    // LOCATION points appear twice in the list, which does not change the box; the
                    // 1.3 scale widens it around its center, so a 0.010° span becomes 0.013°.
                    val box = BoundingBox.fromGeoPoints(all).increaseByScale(1.3f)
                    val applyBounds = {
                        if (view.width > 0 && view.height > 0) {
                            // The flag is set even if the zoom throws, so the fit is not retried.
                            runCatching { view.zoomToBoundingBox(box, false, 80) }
                            zoomedToFit.value = true
                        }
                    }
                    // Before the first layout the width and height are 0, so the fit is deferred
                    // to the first-layout callback.
                    if (view.width > 0 && view.height > 0) applyBounds()
                    else view.addOnFirstLayoutListener { _, _, _, _, _ -> applyBounds() }
                }

                view.invalidate()
            }
        )
    }
}

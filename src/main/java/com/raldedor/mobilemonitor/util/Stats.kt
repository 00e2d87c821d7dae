package com.raldedor.mobilemonitor.util

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.engine.Geo
import java.lang.reflect.Type

/**
 * Aggregates collected events into the day's stats card.
 */
object Stats {

    fun compute(events: List<Event>, now: Long): DayStats {
        // Every pass below pairs events in time order, so sorting by ts must come first.
        val evs = events.sortedBy { it.ts }

        // distance: path length across LOCATION fixes with accuracy <= 50m
        var distMeters = 0.0
        var last: Event? = null
        for (e in evs) {
            if (e.type != "LOCATION" || e.lat == null || e.lon == null) continue
            // A missing accuracy counts as 999 and is skipped. A skipped fix does not break the
            // chain, so distance runs from the last accepted fix.
            if ((e.accuracy ?: 999.0) > 50.0) continue
            last?.let { distMeters += Geo.distance(it.lat!!, it.lon!!, e.lat!!, e.lon!!) }
            last = e
        }

        // screen time: sum SCREEN_ON..SCREEN_OFF spans; close a trailing open span at `now`
        var screenMs = 0L
        var openOn: Long? = null
        for (e in evs) {
            when (e.type) {
                "SCREEN_ON" -> openOn = e.ts
                "SCREEN_OFF" -> {
                    openOn?.let { screenMs += (e.ts - it).coerceAtLeast(0) }
                    openOn = null
                }
            }
        }
        // A screen still on is counted up to now.
        openOn?.let { screenMs += (now - it).coerceAtLeast(0) }

        // top apps by aggregated foreground time
        val appMs = HashMap<String, Long>()
        for (e in evs) {
            if (e.type != "APP_USAGE") continue
            val p = payload(e) ?: continue
            // The label is preferred, with the package name as fallback. Gson parses numbers as
            // Long or Double, hence the Number cast.
            val label = p["label"] as? String ?: (p["pkg"] as? String) ?: continue
            val dur = (p["durationMs"] as? Number)?.toLong() ?: continue
            appMs[label] = (appMs[label] ?: 0L) + dur
        }

        // places: pair GEOFENCE_ENTER/EXIT per place
        val placeMs = HashMap<String, Long>()
        // Spans are keyed by placeId but summed by name, so two ids with one name share a total. A
        // repeated ENTER replaces the earlier open entry.
        val open = HashMap<String, Pair<Long, String>>()  // placeId -> (enterTs, name)
        for (e in evs) {
            val p = payload(e) ?: continue
            val pid = p["placeId"] as? String ?: continue
            val pname = (p["place"] as? String) ?: pid
            when (e.type) {
                "GEOFENCE_ENTER" -> open[pid] = e.ts to pname
                "GEOFENCE_EXIT" -> open.remove(pid)?.let { (enterTs, nm) ->
                    placeMs[nm] = (placeMs[nm] ?: 0L) + (e.ts - enterTs).coerceAtLeast(0)
                }
            }
        }
        // Places never exited are counted up to now.
        for ((_, v) in open) {
            placeMs[v.second] = (placeMs[v.second] ?: 0L) + (now - v.first).coerceAtLeast(0)
        }

        return DayStats(
            distanceKm = distMeters / 1000.0,
            screenMs = screenMs,
            apps = appMs.map { AppTime(it.key, it.value) }
                .sortedByDescending { it.totalMs },
            places = placeMs.map { PlaceTime(it.key, it.value) }
                .sortedByDescending { it.totalMs },
            wifiObserved = evs.count { it.type == "WIFI_OBSERVED" },
            cellChanges = evs.count { it.type == "CELL_CHANGE" },
            bluetoothFound = evs.count { it.type == "BLUETOOTH_FOUND" }
        )
    }

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

    // parses the event's JSON payload; null when absent or malformed
    fun payload(e: Event): Map<String, Any?>? =
        e.payload?.let { runCatching { gson.fromJson<Map<String, Any?>>(it, mapType) }.getOrNull() }
}

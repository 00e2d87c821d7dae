/*
 * Turns a list of events into one of three text exports: a CSV with one row per event, a plain
 * JSON array, or a GeoJSON FeatureCollection of only those events that have both coordinates. CSV
 * and GeoJSON add a readable timestamp from the one formatter the object holds.
 */
package com.raldedor.mobilemonitor.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.raldedor.mobilemonitor.data.Event
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Exports events as CSV / GeoJSON / JSON.
 */
object Export {

    /**
     * The XXX pattern writes the zone offset, so in a UTC zone ts 0 becomes
     * 1970-01-01T00:00:00.000Z.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }
    /**
     * serializeNulls keeps keys whose value is null, so a missing source shows up as "source":
     * null instead of being dropped.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    fun csv(events: List<Event>): String {
        val sb = StringBuilder()
        sb.append("id,ts,iso,type,source,lat,lon,accuracy,payload\n")
        for (e in events) {
            // Null source, lat, lon or accuracy become empty cells, and only the payload is
            // quoted.
            sb.append(e.id).append(',')
                .append(e.ts).append(',')
                .append(iso.format(Date(e.ts))).append(',')
                .append(e.type).append(',')
                .append(e.source ?: "").append(',')
                .append(e.lat ?: "").append(',')
                .append(e.lon ?: "").append(',')
                .append(e.accuracy ?: "").append(',')
                .append(csvQuote(e.payload)).append('\n')
        }
        return sb.toString()
    }

    fun json(events: List<Event>): String = gson.toJson(events)

    fun geoJson(events: List<Event>): String {
        // Events without lat or lon are dropped, and GeoJSON coordinates are written in lon, lat
        // order.
        val features = events.filter { it.lat != null && it.lon != null }.map { e ->
            mapOf(
                "type" to "Feature",
                "geometry" to mapOf("type" to "Point", "coordinates" to listOf(e.lon, e.lat)),
                "properties" to mapOf(
                    "id" to e.id, "ts" to e.ts, "iso" to iso.format(Date(e.ts)),
                    "type" to e.type, "source" to e.source,
                    "accuracy" to e.accuracy, "payload" to e.payload
                )
            )
        }
        return gson.toJson(mapOf("type" to "FeatureCollection", "features" to features))
    }

    private fun csvQuote(s: String?): String {
        // Null and empty payloads both give an empty cell; otherwise inner quotes are doubled, so
        // a"b becomes "a""b".
        if (s.isNullOrEmpty()) return ""
        return "\"" + s.replace("\"", "\"\"") + "\""
    }
}

/*
 * Checks Stats.compute on hand-built event lists, passing now explicitly so that spans still open
 * at the end have a fixed close time.
 */
package com.raldedor.mobilemonitor.util

import com.raldedor.mobilemonitor.data.Event
import org.junit.Assert.assertEquals
import org.junit.Test

class StatsTest {
    /**
     * Longitude is 0.0 whenever a latitude is given, so every fix lies on one meridian and the
     * distance depends on latitude alone.
     */
    private fun ev(ts: Long, type: String, lat: Double? = null, acc: Double? = null, payload: String? = null) =
        Event(ts = ts, type = type, lat = lat, lon = if (lat != null) 0.0 else null, accuracy = acc, payload = payload)

    @Test
    fun distanceSkipsInaccurateFixes() {
        // 0.01° of latitude is about 1.112 km; the 0.5° fix is too inaccurate to count
        val s = Stats.compute(listOf(ev(1, "LOCATION", 0.0, 10.0), ev(2, "LOCATION", 0.5, 80.0), ev(3, "LOCATION", 0.01, null),
            ev(4, "LOCATION", 0.01, 20.0)), now = 10)
        assertEquals(1.112, s.distanceKm, 0.001)
    }

    @Test
    fun openSpansRunUntilNow() {
        val enter = """{"placeId":"p1","place":"Casa"}"""
        val s = Stats.compute(listOf(
            ev(1_000, "SCREEN_ON"), ev(4_000, "SCREEN_OFF"), ev(9_000, "SCREEN_ON"),
            ev(2_000, "GEOFENCE_ENTER", payload = enter), ev(5_000, "GEOFENCE_EXIT", payload = enter),
            ev(6_000, "GEOFENCE_ENTER", payload = enter),
            ev(7_000, "APP_USAGE", payload = """{"pkg":"a.b","durationMs":60000}"""),
        ), now = 10_000)
        // Screen on at 1,000 and off at 4,000 gives 3,000 ms; the on at 9,000 stays open until now
        // (10,000), adding 1,000.
        assertEquals(3_000L + 1_000L, s.screenMs)
        // Enter at 2,000 and exit at 5,000 gives 3,000 ms; the second enter at 6,000 runs until
        // now, adding 4,000.
        assertEquals(listOf(PlaceTime("Casa", 3_000L + 4_000L)), s.places)
        assertEquals(listOf(AppTime("a.b", 60_000L)), s.apps)
    }
}

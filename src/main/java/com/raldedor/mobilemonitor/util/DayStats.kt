/*
 * Bundles distance in km, screen milliseconds, app and place lists, and wireless counters.
 */
package com.raldedor.mobilemonitor.util

data class DayStats(
    val distanceKm: Double,
    val screenMs: Long,
    val apps: List<AppTime>,
    val places: List<PlaceTime>,
    val wifiObserved: Int,
    val cellChanges: Int,
    val bluetoothFound: Int,
)

/*
 * Keeps a single last location fix in a private SharedPreferences file. update overwrites it, and
 * last reads it back, returning null when it is missing, unparsable or too old.
 */
package com.raldedor.mobilemonitor.util

import android.content.Context
import android.content.SharedPreferences
import com.raldedor.mobilemonitor.engine.Fix

/**
 * Stores the most recent fix in plain SharedPreferences (not the event
 * database).
 */
object LocationStore {
    private const val FILE = "mm_lastloc"
    private const val K_LAT = "lat"
    private const val K_LON = "lon"
    private const val K_ACC = "acc"
    private const val K_TIME = "time"

    /**
     * 6 * 60 * 60_000 = 21,600,000 ms.
     */
    private const val MAX_AGE_MS = 6 * 60 * 60_000L   // a fix older than 6h isn't worth trusting

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun update(context: Context, fix: Fix) {
        // The doubles are stored as strings because SharedPreferences has no double type, and
        // apply writes in the background.
        p(context).edit()
            .putString(K_LAT, fix.lat.toString())
            .putString(K_LON, fix.lon.toString())
            .putString(K_ACC, fix.accuracy.toString())
            .putLong(K_TIME, fix.time)
            .apply()
    }

    fun last(context: Context): Fix? {
        val sp = p(context)
        val lat = sp.getString(K_LAT, null)?.toDoubleOrNull() ?: return null
        val lon = sp.getString(K_LON, null)?.toDoubleOrNull() ?: return null
        // A missing accuracy falls back to 0.0 and does not reject the fix.
        val acc = sp.getString(K_ACC, null)?.toDoubleOrNull() ?: 0.0
        val time = sp.getLong(K_TIME, 0L)
        // A time of 0 means nothing was stored. A fix from 7h ago gives 25,200,000 > 21,600,000,
        // so null is returned.
        if (time <= 0L || System.currentTimeMillis() - time > MAX_AGE_MS) return null
        return Fix(time, lat, lon, acc)
    }
}

/*
 * Holds a place name and the total milliseconds spent there.
 */
package com.raldedor.mobilemonitor.util

data class PlaceTime(val name: String, val totalMs: Long)

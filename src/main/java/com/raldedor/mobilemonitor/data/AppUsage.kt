/*
 * Holds one app package's total usage time in milliseconds, with an optional label.
 */
package com.raldedor.mobilemonitor.data

data class AppUsage(
    val pkg: String,
    val label: String?,
    val totalMs: Long
)

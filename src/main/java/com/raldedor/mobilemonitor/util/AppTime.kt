/*
 * Pairs an app label with its total time in milliseconds.
 */
package com.raldedor.mobilemonitor.util

data class AppTime(val label: String, val totalMs: Long)

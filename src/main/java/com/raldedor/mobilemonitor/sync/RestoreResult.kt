/*
 * Result of a restore: restored row counts, or an error message.
 */
package com.raldedor.mobilemonitor.sync

sealed class RestoreResult {
    data class Ok(val events: Int, val places: Int, val devices: Int) : RestoreResult()
    data class Error(val message: String) : RestoreResult()
}

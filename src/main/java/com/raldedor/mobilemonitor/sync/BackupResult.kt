/*
 * Outcome of a backup run: Ok with the uploaded byte count, or Error with a message.
 */
package com.raldedor.mobilemonitor.sync

sealed class BackupResult { data class Ok(val bytes: Long) : BackupResult(); data class Error(val message: String) : BackupResult() }

package com.raldedor.mobilemonitor.util

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * App-wide settings: the monitoring toggle, what to collect, and the backup
 * endpoint all live in local SharedPreferences.
 */
object Prefs {
    private const val FILE = "mm_prefs"

    const val DEFAULT_ENDPOINT = "https://backup.example/api/backup"

    // master switch, off by default.
    const val MONITORING = "monitoring_enabled"

    // sources to collect (default ON).
    const val LOCATION = "collect_location"
    const val WIFI = "collect_wifi"
    const val CELL = "collect_cell"
    const val BLUETOOTH = "collect_bluetooth"
    const val NFC = "collect_nfc"
    const val APPS = "collect_apps"

    const val BACKUP_ENABLED = "backup_enabled"
    const val BACKUP_ENDPOINT = "backup_endpoint"
    const val BACKUP_LAST = "backup_last"

    private const val DEVICE_ID = "device_id"

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The default of true suits the collection toggles. Other keys need their own default, as
     * monitoring() passes.
     */
    fun bool(context: Context, key: String, default: Boolean = true): Boolean = p(context).getBoolean(key, default)
    fun set(context: Context, key: String, value: Boolean) = p(context).edit().putBoolean(key, value).apply()

    fun string(context: Context, key: String, default: String): String = p(context).getString(key, default) ?: default
    fun setString(context: Context, key: String, value: String) = p(context).edit().putString(key, value).apply()

    /** Random per-install id, created and stored on first use. */
    fun deviceId(context: Context): String {
        val sp = p(context)
        // apply() updates the in-memory copy at once, so later calls in this process return the
        // same id before the disk write lands.
        sp.getString(DEVICE_ID, null)?.let { return it }
        // The first 12 characters are 8 hex digits, a hyphen and 3 hex digits, all from the random
        // part of the UUID.
        val id = UUID.randomUUID().toString().take(12)
        sp.edit().putString(DEVICE_ID, id).apply()
        return id
    }

    fun monitoring(context: Context) = bool(context, MONITORING, default = false)
}

/*
 * Reports, for a given Context, whether the app currently holds each permission or special access
 * it relies on. Ordinary runtime permissions go through the shared has helper. On Android versions
 * where a newer permission does not exist, the check falls back to fine location or simply reports
 * true. Battery-optimization exemption and usage-stats access are read from their system services
 * rather than from the permission checker.
 */
package com.raldedor.mobilemonitor.engine

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.Process

import androidx.core.content.ContextCompat

object Permissions {
    private fun has(context: Context, perm: String) =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    fun fineLocation(context: Context) = has(context, Manifest.permission.ACCESS_FINE_LOCATION)
    fun backgroundLocation(context: Context) =
        has(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    fun phoneState(context: Context) = has(context, Manifest.permission.READ_PHONE_STATE)
    /**
     * Below API 31 there is no BLUETOOTH_SCAN, so the fine-location grant is reported instead.
     */
    fun bluetoothScan(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31) has(context, Manifest.permission.BLUETOOTH_SCAN)
        else fineLocation(context)

    fun bluetoothConnect(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31) has(context, Manifest.permission.BLUETOOTH_CONNECT) else true

    fun nearbyWifi(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 33) has(context, Manifest.permission.NEARBY_WIFI_DEVICES)
        else fineLocation(context)

    fun notifications(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 33) has(context, Manifest.permission.POST_NOTIFICATIONS) else true

    fun ignoringBattery(context: Context): Boolean {
        // A missing PowerManager is reported as exempt, returning true.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun usageStats(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED both read as not granted.
        val mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }
}

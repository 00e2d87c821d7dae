package com.raldedor.mobilemonitor.collectors

import android.content.Context
import com.raldedor.mobilemonitor.data.DeviceRow
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.Fix

/**
 * Conta mais uma observação de um aparelho ou rede. A new key starts at count 1; a known one keeps
 * firstSeen and counts up. A missing label or fix keeps the stored one.
 */
internal fun recordDevice(
    context: Context, key: String, kind: String, label: String?, rssi: Int?, fix: Fix?,
    bonded: Boolean = false
) {
    val d = dao(context)
    val now = System.currentTimeMillis()
    val old = d.device(key)
    d.putDevice(
        DeviceRow(
            key, kind, label ?: old?.label, old?.firstSeen ?: now, now, (old?.count ?: 0) + 1, rssi,
            fix?.lat ?: old?.lastLat, fix?.lon ?: old?.lastLon, bonded
        )
    )
}

package com.raldedor.mobilemonitor.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Seen-device aggregate. */
@Entity(tableName = "devices")
data class DeviceRow(
    @PrimaryKey @ColumnInfo(name = "k") val key: String,
    @ColumnInfo(name = "i") val kind: String,
    @ColumnInfo(name = "l") val label: String? = null,
    @ColumnInfo(name = "f") val firstSeen: Long,
    @ColumnInfo(name = "s") val lastSeen: Long,
    @ColumnInfo(name = "count") val count: Int = 1,
    @ColumnInfo(name = "r") val lastRssi: Int? = null,
    @ColumnInfo(name = "b") val lastLat: Double? = null,
    @ColumnInfo(name = "c") val lastLon: Double? = null,
    @ColumnInfo(name = "p") val bonded: Boolean = false
)

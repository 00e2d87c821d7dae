package com.raldedor.mobilemonitor.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One row = one observed signal. Coordinates are nullable. */
@Entity(tableName = "events", indices = [Index("t"), Index("tp")])
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "t") val ts: Long,
    @ColumnInfo(name = "tp") val type: String,
    @ColumnInfo(name = "s") val source: String? = null,
    @ColumnInfo(name = "a") val lat: Double? = null,
    @ColumnInfo(name = "o") val lon: Double? = null,
    @ColumnInfo(name = "ac") val accuracy: Double? = null,
    @ColumnInfo(name = "d") val payload: String? = null
)

/*
 * Row of the places table. It describes a named point with three radii, which default to 40, 60
 * and 150. Its created and updated times default to the construction time in epoch milliseconds.
 */
package com.raldedor.mobilemonitor.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "places")
data class Place(
    @PrimaryKey val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val targetRadius: Double = 40.0,
    val exitRadius: Double = 60.0,
    val monitoringRadius: Double = 150.0,
    val active: Boolean = true,
    val deletedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)

/*
 * Row of place_state, holding one text snapshot per place id.
 */
package com.raldedor.mobilemonitor.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "place_state")
data class PlaceStateRow(
    @PrimaryKey val placeId: String,
    val snapshot: String,
)

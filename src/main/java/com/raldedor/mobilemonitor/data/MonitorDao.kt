/*
 * Declares the Room queries over the events, devices, places, place_state and meta tables, reached
 * through MonitorDatabase.dao(). Suspend methods and Flow results run off the caller's thread,
 * while plain methods run on the calling thread, which the database permits even on the main
 * thread. Time ranges use BETWEEN, so both ends are included, and REPLACE inserts overwrite any
 * row sharing a primary key.
 */
package com.raldedor.mobilemonitor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MonitorDao {

    // ---- events ----

    @Insert
    suspend fun insert(event: Event): Long

    /**
     * Non-suspending twin of insert for callers outside a coroutine; it returns the new row id.
     */
    @Insert
    fun insertBlocking(event: Event): Long

    /**
     * Room re-emits the list whenever the events table changes.
     */
    @Query("SELECT * FROM events WHERE t BETWEEN :from AND :to ORDER BY t ASC")
    fun eventsBetween(from: Long, to: Long): Flow<List<Event>>

    @Query("SELECT * FROM events WHERE t BETWEEN :from AND :to ORDER BY t ASC")
    suspend fun eventsBetweenList(from: Long, to: Long): List<Event>

    @Query("SELECT * FROM events WHERE tp = :type AND t BETWEEN :from AND :to ORDER BY t ASC")
    suspend fun eventsOfType(type: String, from: Long, to: Long): List<Event>

    /**
     * Returns null when no event of that type exists.
     */
    @Query("SELECT * FROM events WHERE tp = :type ORDER BY t DESC LIMIT 1")
    suspend fun lastOfType(type: String): Event?

    @Query("""
        SELECT tp AS type, COUNT(*) AS count 
        FROM events WHERE t BETWEEN :from AND :to GROUP BY tp
    """)
    /**
     * Types with no events in the range produce no row rather than a zero count.
     */
    fun countsBetween(from: Long, to: Long): Flow<List<TypeCount>>

    /**
     * Strictly earlier rows only; returns how many were deleted.
     */
    @Query("DELETE FROM events WHERE t < :before")
    suspend fun purgeBefore(before: Long): Int

    @Query("SELECT * FROM events ORDER BY t ASC")
    suspend fun allEvents(): List<Event>

    @Query("DELETE FROM events")
    suspend fun clearEvents()

    // ---- devices ----

    @Query("SELECT * FROM devices ORDER BY s DESC")
    fun devicesFlow(): Flow<List<DeviceRow>>

    /**
     * An empty kinds list matches no rows.
     */
    @Query("SELECT * FROM devices WHERE i IN (:kinds) ORDER BY s DESC")
    suspend fun devicesByKind(kinds: List<String>): List<DeviceRow>

    @Query("SELECT * FROM devices WHERE k = :key")
    fun device(key: String): DeviceRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putDevice(row: DeviceRow)

    // ---- places ----

    @Query("SELECT * FROM places ORDER BY n COLLATE NOCASE ASC")
    fun placesFlow(): Flow<List<Place>>

    /**
     * Keeps only places whose d column is 0.
     */
    @Query("SELECT * FROM places WHERE d = 0 ORDER BY n COLLATE NOCASE ASC")
    fun activePlaces(): List<Place>

    @Query("SELECT * FROM places WHERE i = :id")
    fun place(id: String): Place?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlace(place: Place)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertPlaceBlocking(place: Place)

    // ---- place_state ----

    @Query("SELECT * FROM place_state WHERE p = :placeId")
    fun loadState(placeId: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveState(row: PlaceStateRow)

    @Query("DELETE FROM place_state WHERE p = :placeId")
    fun clearState(placeId: String)

    // ---- meta ----

    @Query("SELECT value FROM meta WHERE key = :key")
    fun meta(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putMeta(row: MetaRow)

    // ---- restore ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restoreEvents(events: List<Event>)

    /**
     * Restored rows keep their keys, so they overwrite current rows with the same key instead of
     * adding duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restoreDevices(devices: List<DeviceRow>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restorePlaces(places: List<Place>)
}

/*
 * Checks the DAO against the app's real database under Robolectric. It verifies that each entity
 * survives a write and a read unchanged, and that the time range keeps both bounds. It also checks
 * that soft-deleted places are left out of the active list but kept in the flow, that per-place
 * state text is stored and cleared, and that a Flow query emits again after a later insert.
 */
package com.raldedor.mobilemonitor.data

import androidx.test.core.app.ApplicationProvider
import com.raldedor.mobilemonitor.AppReset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitorDaoTest {
    @get:Rule val reset = AppReset()
    /**
     * Built when the test instance is created; AppReset drops the database after each test, so no
     * rows carry over between tests.
     */
    private val dao = dao(ApplicationProvider.getApplicationContext())

    @Test fun rowsRoundTripThroughRealColumns() = runBlocking {
        // Every Event column gets a value, so a column mapped wrongly on write or read would break
        // the equality below.
        val e = Event(ts = 5, type = EventType.LOCATION, source = "gps", lat = 1.5, lon = 2.5, accuracy = 3.5, payload = "{}")
        val id = dao.insertBlocking(e)
        // e was built without an id, so the expected row is e with the id the insert returned.
        assertEquals(listOf(e.copy(id = id)), dao.eventsBetweenList(0, 10))
        val d = DeviceRow("aa", DeviceKind.BLE, "tag", 1, 2, 3, -60, 4.5, 5.5, true)
        dao.putDevice(d)
        assertEquals(d, dao.device("aa"))
        val p = Place("p1", "Home", 1.0, 2.0, 3.0, 4.0, 5.0, false, 6, 7, 8)
        dao.upsertPlaceBlocking(p)
        assertEquals(p, dao.place("p1"))
    }

    /**
     * Inserts 99, 100, 200 and 201; only the values on the bounds 100 and 200 may come back.
     */
    @Test fun betweenKeepsBothEnds() = runBlocking {
        listOf(99L, 100L, 200L, 201L).forEach { dao.insertBlocking(Event(ts = it, type = EventType.BATTERY)) }
        assertEquals(listOf(100L, 200L), dao.eventsBetweenList(100, 200).map { it.ts })
    }

    @Test fun activePlacesLeavesOutSoftDeleted() = runBlocking {
        dao.upsertPlaceBlocking(Place("a", "Alpha", 0.0, 0.0))
        // b is both inactive and given a deletedAt, which is what the active list must skip.
        dao.upsertPlaceBlocking(Place("b", "beta", 0.0, 0.0, active = false, deletedAt = 1))
        assertEquals(listOf("a"), dao.activePlaces().map { it.id })
        // The flow still returns the soft-deleted place, in the order a then b.
        assertEquals(listOf("a", "b"), dao.placesFlow().first().map { it.id })
    }

    @Test fun stateStoresTheSnapshotText() {
        // The state text is stored and read back verbatim; after clearState, loadState gives null.
        dao.saveState(PlaceStateRow("p1", "INSIDE|42"))
        assertEquals("INSIDE|42", dao.loadState("p1"))
        dao.clearState("p1")
        assertNull(dao.loadState("p1"))
    }

    @Test fun flowEmitsAgainAfterInsert() = runBlocking {
        // The insert runs only after the first (empty) list arrives, so the row can come back only
        // through a second emission from the invalidation tracker, which runs on background threads.
        val seen = withTimeout(10_000) {
            // The range 0 to 100 includes the inserted ts 50.
            dao.eventsBetween(0, 100)
                .onEach { if (it.isEmpty()) dao.insertBlocking(Event(ts = 50, type = EventType.SCREEN_ON)) }
                .first { it.isNotEmpty() }
        }
        assertEquals(listOf(50L), seen.map { it.ts })
    }
}

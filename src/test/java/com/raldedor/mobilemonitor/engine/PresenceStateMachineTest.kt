/*
 * Unit-tests PresenceStateMachine around one point with DetectionParams(40.0, 60.0), without
 * Android. Fixes are placed a given number of metres north of the point. A crossing first moves
 * the machine to a candidate state, ENTERING or EXITING, and returns null. Only a second fix on
 * the same side returns the transition, timed at the first fix. Fixes between the two radii,
 * candidates undone by a fix on the other side, and a snapshot saved to JSON and restored are also
 * checked.
 */
package com.raldedor.mobilemonitor.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PresenceStateMachineTest {
    private val lat = -23.55
    private val lon = -46.63
    /**
     * Metres are turned into degrees of latitude at 111_195 m per degree, with 5 m accuracy.
     */
    private fun at(metresNorth: Double, t: Long) = Fix(t, lat + metresNorth / 111_195.0, lon, 5.0)
    private fun machine(s: MachineSnapshot = MachineSnapshot()) = PresenceStateMachine(lat, lon, DetectionParams(40.0, 60.0), s)

    @Test
    fun enterAndExitNeedAConfirmedCandidate() {
        val m = machine()
        assertNull(m.onFix(at(10.0, 1)))
        assertEquals(PresenceState.ENTERING, m.state)
        val enter = m.onFix(at(12.0, 2))!!
        // The ENTER is timed at 1, the first inside fix, not at 2, the fix that confirmed it.
        assertEquals(TransitionType.ENTER to 1L, enter.type to enter.time)
        assertEquals(PresenceState.INSIDE, m.state)
        assertNull(m.onFix(at(100.0, 3)))
        assertEquals(PresenceState.EXITING, m.state)
        assertEquals(TransitionType.EXIT, m.onFix(at(120.0, 4))!!.type)
        assertEquals(PresenceState.OUTSIDE, m.state)
    }

    @Test
    fun fixBetweenTheRadiiChangesNothing() {
        val m = machine()
        // Two fixes at 10 m bring the machine to INSIDE.
        m.onFix(at(10.0, 1)); m.onFix(at(10.0, 2))
        val before = m.snapshot
        // 50 m lies between the 40 and 60 values, so neither side is chosen.
        assertNull(m.onFix(at(50.0, 3)))
        assertEquals(before, m.snapshot)
    }

    @Test
    fun unconfirmedCandidateFallsBack() {
        val m = machine()
        m.onFix(at(200.0, 1))
        m.onFix(at(10.0, 2))
        // A fix back outside cancels the ENTERING candidate without a transition.
        assertNull(m.onFix(at(200.0, 3)))
        assertEquals(PresenceState.OUTSIDE, m.state)
        assertNull(m.onFix(at(10.0, 4)))  // a new candidate starts over
    }

    @Test
    fun restoredSnapshotKeepsTheState() {
        val m = machine()
        m.onFix(at(10.0, 1)); m.onFix(at(10.0, 2)); m.onFix(at(100.0, 3))
        // The snapshot goes through toJson and fromJson before the new machine is built from it.
        val restored = machine(MachineSnapshot.fromJson(m.snapshot.toJson()))
        assertEquals(PresenceState.EXITING, restored.state)
        val exit = restored.onFix(at(100.0, 4))!!
        // The EXIT is timed at 3, the fix taken before the restore.
        assertEquals(TransitionType.EXIT to 3L, exit.type to exit.time)
    }
}

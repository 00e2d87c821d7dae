/*
 * Holds the machine's state fields as an immutable value that round-trips through Gson JSON. Null
 * or blank input yields the defaults: UNKNOWN state, no candidate and zeroed counters and
 * timestamps.
 */
package com.raldedor.mobilemonitor.engine

import com.google.gson.Gson

/** Snapshot serializável do estado interno da máquina. */
data class MachineSnapshot(
    val state: PresenceState = PresenceState.UNKNOWN,
    val candidate: Fix? = null,
    val candidateDistance: Double? = null,
    val confirmCount: Int = 0,
    val lastConfirmAt: Long = 0L,
    val lastInsideAt: Long = 0L,
) {
    fun toJson(): String = Gson().toJson(this)
    companion object {
        fun fromJson(json: String?): MachineSnapshot =
            if (json.isNullOrBlank()) MachineSnapshot() else Gson().fromJson(json, MachineSnapshot::class.java)
    }
}

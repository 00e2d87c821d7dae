/*
 * Immutable record of one transition with its time, optional fix and distance, and a source label.
 */
package com.raldedor.mobilemonitor.engine

data class Transition(
    val type: TransitionType, val time: Long, val fix: Fix?, val distance: Double?, val source: String,
)

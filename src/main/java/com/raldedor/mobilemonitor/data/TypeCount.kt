package com.raldedor.mobilemonitor.data

/** One row of countsBetween: an event type and how many events of it fell in the range. */
data class TypeCount(val type: String, val count: Int)

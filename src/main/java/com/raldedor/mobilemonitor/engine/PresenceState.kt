/*
 * Enumerates presence states: UNKNOWN, outside, inside, and the entering and exiting states
 * between them.
 */
package com.raldedor.mobilemonitor.engine

enum class PresenceState { UNKNOWN, OUTSIDE, ENTERING, INSIDE, EXITING }

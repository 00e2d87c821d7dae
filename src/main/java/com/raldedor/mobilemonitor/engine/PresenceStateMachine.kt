package com.raldedor.mobilemonitor.engine

import kotlin.math.max

/** Raios de detecção: dentro até targetRadius, fora além de exitRadius; entre os dois, nada muda. */
data class DetectionParams(val targetRadius: Double, val exitRadius: Double)

/**
 * Presença num lugar com histerese: uma leitura que cruza a borda vira candidata (ENTERING ou
 * EXITING) e só gera ENTER ou EXIT quando confirmada por leituras seguintes do mesmo lado.
 */
class PresenceStateMachine(
    private val lat: Double,
    private val lon: Double,
    private val params: DetectionParams,
    snapshot: MachineSnapshot = MachineSnapshot(),
) {
    var state: PresenceState = snapshot.state
        private set
    private var candidate: Fix? = snapshot.candidate
    private var candidateDistance: Double? = snapshot.candidateDistance
    private var confirmCount: Int = snapshot.confirmCount
    private var lastConfirmAt: Long = snapshot.lastConfirmAt
    private var lastInsideAt: Long = snapshot.lastInsideAt

    val snapshot: MachineSnapshot
        get() = MachineSnapshot(state, candidate, candidateDistance, confirmCount, lastConfirmAt, lastInsideAt)

    private fun distanceTo(fix: Fix) = Geo.distance(lat, lon, fix.lat, fix.lon)

    fun onFix(fix: Fix): Transition? {
        val d = distanceTo(fix)
        val inside = d <= params.targetRadius
        val outside = d > params.exitRadius
        if (!inside && !outside) return null  // faixa entre os raios: nada muda
        if (inside) lastInsideAt = fix.time
        return when (state) {
            PresenceState.UNKNOWN, PresenceState.OUTSIDE ->
                if (inside) { begin(PresenceState.ENTERING, fix, d); null } else { state = PresenceState.OUTSIDE; null }
            PresenceState.INSIDE ->
                if (outside) { begin(PresenceState.EXITING, fix, d); null } else null
            PresenceState.ENTERING ->
                if (inside) confirm(fix, PresenceState.INSIDE, TransitionType.ENTER) else { reset(PresenceState.OUTSIDE); null }
            PresenceState.EXITING ->
                if (outside) confirm(fix, PresenceState.OUTSIDE, TransitionType.EXIT) else { reset(PresenceState.INSIDE); null }
        }
    }

    private fun begin(next: PresenceState, fix: Fix, d: Double) {
        state = next; candidate = fix; candidateDistance = d; confirmCount = 1
    }

    private fun reset(back: PresenceState) {
        state = back; candidate = null; candidateDistance = null; confirmCount = 0
    }

    private fun confirm(fix: Fix, next: PresenceState, type: TransitionType): Transition? {
        confirmCount++
        if (confirmCount < CONFIRM_FIXES) return null
        val first = candidate ?: fix
        val transition = Transition(type, first.time, first, candidateDistance, SOURCE)
        reset(next)
        lastConfirmAt = fix.time
        return transition
    }

    /** Leitura cuja incerteza alcança a faixa entre os raios: vale manter o modo ativo. */
    fun isNearBoundary(fix: Fix): Boolean {
        val margin = max(fix.accuracy, params.exitRadius - params.targetRadius)
        return distanceTo(fix) in (params.targetRadius - margin)..(params.exitRadius + margin)
    }

    companion object {
        /** Leituras do mesmo lado (a candidata inclusive) que confirmam uma transição. */
        const val CONFIRM_FIXES = 2
        private const val SOURCE = "presence"
    }
}

package com.raldedor.mobilemonitor.engine

import android.content.Context
import com.raldedor.mobilemonitor.data.Place
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.util.Prefs

/**
 * Ponto único de mudança do monitoramento: preferências, serviço em primeiro plano e geofences
 * andam juntos. Chamado fora da thread principal (o DAO bloqueia).
 */
object Engine {

    fun setMonitoring(context: Context, enabled: Boolean) {
        Prefs.set(context, Prefs.MONITORING, enabled)
        if (enabled) MonitorService.start(context, MonitorService.REASON_START)
        else MonitorService.stop(context)
        GeofenceRegistrar.sync(context)
    }

    /** Grava (ou substitui) o lugar; o estado de presença recomeça do zero. */
    fun savePlace(context: Context, place: Place) {
        val dao = dao(context)
        dao.upsertPlaceBlocking(place.copy(updatedAt = System.currentTimeMillis()))
        dao.clearState(place.id)
        refresh(context)
    }

    /** Remoção lógica: o DAO não apaga lugares, então marca deletedAt e desativa. */
    fun deletePlace(context: Context, id: String) {
        val dao = dao(context)
        val place = dao.place(id) ?: return
        val now = System.currentTimeMillis()
        dao.upsertPlaceBlocking(place.copy(active = false, deletedAt = now, updatedAt = now))
        dao.clearState(id)
        refresh(context)
    }

    /** Re-sincroniza geofences e, com o monitoramento ligado, reconcilia o serviço. */
    fun refresh(context: Context) {
        GeofenceRegistrar.sync(context)
        if (Prefs.monitoring(context)) MonitorService.start(context, MonitorService.REASON_RECONCILE)
    }
}

package com.raldedor.mobilemonitor.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/** Recebe as transições registradas pelo GeofenceRegistrar e acorda o serviço com a posição. */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            Log.w("MMGeofence", "erro de geofence: ${event.errorCode}")
            return
        }
        val reason = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> MonitorService.REASON_GEOFENCE_ENTER
            Geofence.GEOFENCE_TRANSITION_EXIT -> MonitorService.REASON_GEOFENCE_EXIT
            else -> return
        }
        val ids = event.triggeringGeofences?.map { it.requestId } ?: emptyList()
        val fix = event.triggeringLocation?.let { Fix(it.time, it.latitude, it.longitude, it.accuracy.toDouble()) }
        MonitorService.start(context, reason, ids, fix)
    }
}

/*
 * Creates the low-importance tracking channel once and builds the ongoing notification that opens
 * MainActivity when tapped. MonitorService calls ensureChannels in onCreate, passes the first
 * notification to startForeground, and later calls updateTracking to post a new one under the same
 * id, which replaces the shown text.
 */
package com.raldedor.mobilemonitor.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.raldedor.mobilemonitor.MainActivity
import com.raldedor.mobilemonitor.R

/** Canais de notificação e o builder da notificação do serviço em primeiro plano. */
object Notifications {

    /**
     * Reusing this id replaces the foreground notification instead of adding another.
     */
    const val ID_TRACKING = 1001
    private const val CH_TRACKING = "monitor_tracking"

    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Created only when missing, so repeat calls do nothing.
        if (nm.getNotificationChannel(CH_TRACKING) == null) {
            val ch = NotificationChannel(
                CH_TRACKING, "Monitoramento",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Registro em segundo plano do ambiente do aparelho"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** Notificação contínua para o serviço em primeiro plano. */
    fun tracking(context: Context, text: String): Notification {
        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without the usual deferral.
        return NotificationCompat.Builder(context, CH_TRACKING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Mobile Monitor")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(pi)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    fun updateTracking(context: Context, text: String) {
        // From API 33 posting needs the notification permission; without it the update is skipped.
        if (Build.VERSION.SDK_INT >= 33 && !Permissions.notifications(context)) return
        context.getSystemService(NotificationManager::class.java).notify(ID_TRACKING, tracking(context, text))
    }

}

/*
 * Runs a foreground service that turns location fixes into presence events. Each fix reaches onFix
 * on the main thread, which stores it as lastFix and queues processFix on the single io thread.
 * processFix feeds every tracked place's PresenceStateMachine, stores transitions and snapshots,
 * logs throttled location and network samples, and limits heavy Wi-Fi and Bluetooth scans. It then
 * posts applyMode and the notification update back to the main looper, where the location request
 * switches between high accuracy and balanced power. A 30 s tick repeats the battery log and mode
 * check, and onDestroy shuts io down so that later main-thread posts do nothing.
 */
package com.raldedor.mobilemonitor.engine

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.raldedor.mobilemonitor.collectors.BluetoothCollector
import com.raldedor.mobilemonitor.collectors.CellCollector
import com.raldedor.mobilemonitor.collectors.WifiCollector
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.data.Place
import com.raldedor.mobilemonitor.data.PlaceStateRow
import com.raldedor.mobilemonitor.util.LocationStore
import com.raldedor.mobilemonitor.util.Prefs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serviço em primeiro plano que:
 *
 * 1. Registra observações (localização, célula serving, Wi-Fi conectado, BT e bateria),
 *    alternando entre um modo ativo e um modo econômico conforme o movimento e a
 *    proximidade dos lugares cadastrados;
 * 2. Roda um avaliador de presença por lugar ({@link PresenceStateMachine}) e registra
 *    cada transição de entrada ou saída.
 */
class MonitorService : Service() {

    /**
     * Assigned in onCreate, which Android runs before onStartCommand, so every later use sees it
     * set.
     */
    private lateinit var fused: FusedLocationProviderClient
    /**
     * Main-looper handler: location requests, mode changes, notification text and Bluetooth
     * start/stop all run on the main thread through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so processFix, periodic and receiver logging run one at a time in submission
     * order; lastLoggedFix and the heavy-scan fields are only touched here.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Keeps the place next to its machine so reloadPlaces can compare places by equality before
     * reusing a machine.
     */
    private class Tracked(val place: Place, val machine: PresenceStateMachine)
    /** Volatile because a start replaces it on the main thread while io tasks read it. */
    @Volatile private var tracked: Map<String, Tracked> = emptyMap()

    /**
     * Written on the main thread and read from io tasks and the Bluetooth collector's supplier.
     */
    @Volatile private var lastFix: Fix? = null
    /**
     * Fix of the last LOCATION event; while null, the next fix is always logged.
     */
    private var lastLoggedFix: Fix? = null
    /**
     * Set together with lastHeavyScan, so both describe the same scan.
     */
    private var lastHeavyScanAt = 0L
    private var lastHeavyScan: Fix? = null
    /**
     * Starts at 0, so the first periodic run after start logs the battery at once.
     */
    private var lastBatteryAt = 0L
    private var startedAt = 0L
    /**
     * Null until the first applyMode; updateNotification treats null like idle.
     */
    private var active: Boolean? = null
    /**
     * Wall-clock deadline before which wantsActive returns true; raised by starts, movement or
     * nearness to a boundary.
     */
    private var burstUntil = 0L

    /**
     * A batched result is fed fix by fix in list order; accuracy is widened from Float to Double
     * for Fix.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { loc ->
                onFix(Fix(loc.time, loc.latitude, loc.longitude, loc.accuracy.toDouble()))
            }
        }
    }

    /**
     * Reposts itself every 30 s and hands the work to io; removeCallbacksAndMessages in onDestroy
     * ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() { io.execute { periodic() }; handler.postDelayed(this, TICK_MS) }
    }

    /**
     * Both power actions share the CHARGING type, and the charging flag tells connect from
     * disconnect; other actions return without logging.
     */
    private val systemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val type = when (intent.action) {
                Intent.ACTION_SCREEN_ON -> "SCREEN_ON"
                Intent.ACTION_SCREEN_OFF -> "SCREEN_OFF"
                Intent.ACTION_POWER_CONNECTED -> "CHARGING"
                Intent.ACTION_POWER_DISCONNECTED -> "CHARGING"
                else -> return
            }
            val charging = intent.action == Intent.ACTION_POWER_CONNECTED
            // Logging runs on io so it is ordered with fix processing; the UI callback is then
            // posted back to the main thread.
            io.execute {
                EventLog.log(
                    this@MonitorService, type, lastFix,
                    data = if (type == "CHARGING") mapOf("charging" to charging) else null
                )
                // Null when no UI has registered, in which case nothing is posted.
                onChange?.let { handler.post(it) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        Notifications.ensureChannels(this)
        startedAt = System.currentTimeMillis()
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service.
        ContextCompat.registerReceiver(
            this, systemReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }, ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Foreground promotion comes first, since a service started with startForegroundService must
     * call startForeground promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            ServiceCompat.startForeground(
                this, Notifications.ID_TRACKING, Notifications.tracking(this, "Monitorando…"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } catch (e: Exception) {
            Log.w(TAG, "startForeground falhou", e)
            // START_NOT_STICKY, so the system does not recreate the service after this stop.
            stopSelf(); return START_NOT_STICKY
        }
        if (!Prefs.monitoring(this) || !Permissions.fineLocation(this)) {
            stopSelf(); return START_NOT_STICKY
        }
        // Set only once the checks above pass.
        running = true
        // Tracked places are rebuilt before the start fix below is processed.
        reloadPlaces()
        // Posição de partida: usa a última localização conhecida.
        try {
            // Seeds lastFix only. It bypasses onFix, so it is neither evaluated by the presence
            // machines nor logged. A fix newer than the cached location, e.g. the start's own,
            // is kept.
            fused.lastLocation.addOnSuccessListener { loc ->
                if (loc != null && loc.time > (lastFix?.time ?: Long.MIN_VALUE))
                    Fix(loc.time, loc.latitude, loc.longitude, loc.accuracy.toDouble())
                    .also { lastFix = it; LocationStore.update(this, it) }
            }
        } catch (_: SecurityException) {}

        // A sticky restart delivers a null intent, which is treated as a reconcile.
        val reason = intent?.getStringExtra(EXTRA_REASON) ?: REASON_RECONCILE
        // Every start opens a 90 s active window, so applyMode below picks high accuracy.
        burstUntil = System.currentTimeMillis() + BURST_MS
        // Indexes follow the order start packs them: time, latitude, longitude, accuracy.
        intent?.getDoubleArrayExtra(EXTRA_FIX)?.let { a ->
            onFix(Fix(a[0].toLong(), a[1], a[2], a[3]))
        }
        Log.i(TAG, "start: $reason")
        // The collector gets a supplier of lastFix rather than a fixed value, and is stopped after
        // 10 s.
        if (Prefs.bool(this, "collect_bluetooth")) {
            BluetoothCollector.start(this) { lastFix }
            handler.postDelayed({ BluetoothCollector.stop(this) }, BT_WINDOW_MS)
        }
        // Force re-requests updates even when the mode is unchanged.
        applyMode(force = true)
        // Removing first keeps one tick loop across repeated starts.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
        return START_STICKY
    }

    override fun onDestroy() {
        // Also removes pending Bluetooth stops, hence the explicit stop below.
        handler.removeCallbacksAndMessages(null)
        fused.removeLocationUpdates(callback)
        BluetoothCollector.stop(this)
        // runCatching keeps an unregister that throws from breaking teardown.
        runCatching { unregisterReceiver(systemReceiver) }
        // Queued io tasks still run. No new ones are accepted, and what they post to the main
        // thread finds io shut down and does nothing.
        io.shutdown()
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun reloadPlaces() {
        val d = dao()
        val places = d.activePlaces()
        // Machines are rebuilt from stored snapshots, so presence state survives restarts. On a
        // repeat start an unchanged place keeps its live machine and the progress not yet saved.
        // Duplicate ids keep the last place.
        tracked = places.associate { p ->
            p.id to (tracked[p.id]?.takeIf { it.place == p } ?: Tracked(
                p, PresenceStateMachine(
                    p.lat, p.lon,
                    DetectionParams(p.targetRadius, p.exitRadius),
                    MachineSnapshot.fromJson(d.loadState(p.id))
                )
            ))
        }
    }

    /**
     * Runs on the main thread; lastFix and LocationStore update before io processes the fix.
     */
    private fun onFix(fix: Fix) {
        lastFix = fix
        LocationStore.update(this, fix)
        io.execute { processFix(fix) }
    }

    /**
     * Runs on io only, in order: presence machines, location sample, burst extension, heavy scan,
     * then mode and notification on the main thread.
     */
    private fun processFix(fix: Fix) {
        // 1) Avaliadores de presença.
        var anyNear = false
        for ((placeId, t) in tracked) {
            val before = t.machine.state
            val transition = t.machine.onFix(fix)
            // A transition logs GEOFENCE_ENTER or GEOFENCE_EXIT at the transition's own fix when
            // present, saves the snapshot and notifies the UI; otherwise the snapshot is saved
            // only when the state changed or while INSIDE.
            if (transition != null) {
                val type = if (transition.type == TransitionType.ENTER)
                    "GEOFENCE_ENTER" else "GEOFENCE_EXIT"
                EventLog.log(
                    this, type, transition.fix ?: fix, transition.source,
                    mapOf("place" to t.place.name, "placeId" to t.place.id)
                )
                dao().saveState(PlaceStateRow(placeId, t.machine.snapshot.toJson()))
                onChange?.let { handler.post(it) }
            } else if (t.machine.state != before || before == PresenceState.INSIDE) {
                // Persiste o snapshot da máquina de presença.
                dao().saveState(PlaceStateRow(placeId, t.machine.snapshot.toJson()))
            }
            // One place near its boundary is enough to extend the active burst.
            if (t.machine.isNearBoundary(fix)) anyNear = true
        }

        // 2) Amostra de localização (a cada 40 m ou pelo menos a cada 2 min parado).
        val last = lastLoggedFix
        // With no earlier sample, distance and time are MAX_VALUE, so the first fix is logged.
        // Example: 25 m after 130 s logs by time, 45 m after 10 s logs by distance, 25 m after 60
        // s does not.
        val moved = if (last != null) Geo.distance(last.lat, last.lon, fix.lat, fix.lon)
        else Double.MAX_VALUE
        val dt = if (last != null) fix.time - last.time else Long.MAX_VALUE
        if (moved >= MOVE_THRESHOLD_M || dt >= 120_000) {
            EventLog.log(this, "LOCATION", fix, "gps")
            lastLoggedFix = fix
            snapshotNetwork(fix)
        }

        // 3) Calibração adaptativa.
        if (anyNear || moved >= MOVE_THRESHOLD_M) {
            // maxOf never shortens a window; a 50 m move at time t pushes the deadline to at least
            // t + 90 s.
            burstUntil = maxOf(burstUntil, System.currentTimeMillis() + BURST_MS)
        }

        // 4) Verificação periódica de digitalização pesada.
        maybeHeavyScan(fix)

        // applyMode and the notification read the main-thread field active, so they are posted
        // back.
        handler.post { applyMode() }
        handler.post { updateNotification() }
    }

    /**
     * Each collector runs in its own runCatching, so a failing one neither skips the other nor
     * aborts processFix.
     */
    private fun snapshotNetwork(fix: Fix) {
        if (Prefs.bool(this, "collect_cell")) runCatching { CellCollector.snapshot(this, fix) }
        if (Prefs.bool(this, "collect_wifi")) runCatching { WifiCollector.connectedSnapshot(this, fix) }
    }

    /**
     * Scans only when the fix is at least 80 m from the last scan position, or there is none, and
     * 60 s have passed. Example: 100 m after 70 s scans, 100 m after 30 s or 50 m after 10 min
     * skips.
     */
    private fun maybeHeavyScan(fix: Fix) {
        val now = System.currentTimeMillis()
        val last = lastHeavyScan
        val movedEnough = last == null ||
            Geo.distance(last.lat, last.lon, fix.lat, fix.lon) >= HEAVY_SCAN_MOVE_M
        if (!movedEnough || now - lastHeavyScanAt < HEAVY_SCAN_MIN_INTERVAL_MS) return
        // Recorded before scanning, so the limit counts from the attempt.
        lastHeavyScan = fix; lastHeavyScanAt = now
        if (Prefs.bool(this, "collect_wifi")) {
            WifiCollector.observeScan(this, fix)
            WifiCollector.triggerScan(this)
        }
        if (Prefs.bool(this, "collect_bluetooth")) {
            // Varredura de BT ativa, limitada.
            handler.post {
                // Skips the start if the service was destroyed in between, since onDestroy's
                // Bluetooth stop has already run.
                if (io.isShutdown) return@post
                BluetoothCollector.start(this) { lastFix }
                handler.postDelayed({ BluetoothCollector.stop(this) }, BT_WINDOW_MS)
            }
        }
    }

    /**
     * Runs on io from the tick; battery is logged at most every 30 min.
     */
    private fun periodic() {
        val now = System.currentTimeMillis()
        if (now - lastBatteryAt >= BATTERY_LOG_INTERVAL_MS) {
            lastBatteryAt = now
            val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager
            // Level is null when BatteryManager is unavailable, and null is logged as is.
            val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            EventLog.log(this, "BATTERY", lastFix, data = mapOf("level" to level))
        }
        handler.post { applyMode() }
    }

    /**
     * Active while the burst window is open or any machine is ENTERING or EXITING, so fixes stay
     * frequent until presence settles.
     */
    private fun wantsActive(): Boolean {
        if (System.currentTimeMillis() < burstUntil) return true
        return tracked.values.any {
            it.machine.state == PresenceState.ENTERING || it.machine.state == PresenceState.EXITING
        }
    }

    /**
     * Main thread only. Without force it returns when the wanted mode equals active. Active asks
     * for high accuracy every 10 s, no faster than 5 s; idle asks for balanced power every 3 min,
     * no faster than 90 s.
     */
    private fun applyMode(force: Boolean = false) {
        // After onDestroy no new location request is made.
        if (io.isShutdown) return
        val want = wantsActive()
        if (!force && want == active) return
        active = want
        val request = if (want) {
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, ACTIVE_INTERVAL_MS)
                .setMinUpdateIntervalMillis(5_000).build()
        } else {
            LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, IDLE_INTERVAL_MS)
                .setMinUpdateIntervalMillis(90_000).build()
        }
        try {
            // The old request is removed, then requested anew with the new settings.
            fused.removeLocationUpdates(callback)
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
            // Losing location permission ends the service.
            stopSelf()
        }
    }

    private fun updateNotification() {
        if (io.isShutdown) return
        // EXITING still counts as inside, so a place name stays until the exit is confirmed;
        // places A INSIDE and B EXITING show "Em A, B".
        val inside = tracked.values.filter {
            it.machine.state == PresenceState.INSIDE || it.machine.state == PresenceState.EXITING
        }
        val text = when {
            inside.isNotEmpty() -> "Em " + inside.joinToString(", ") { it.place.name }
            active == true -> "Em movimento — registrando"
            else -> "Monitorando ambiente"
        }
        Notifications.updateTracking(this, text)
    }

    companion object {
        private const val TAG = "MMService"
        private const val TICK_MS = 30_000L
        private const val BATTERY_LOG_INTERVAL_MS = 30 * 60_000L
        private const val ACTIVE_INTERVAL_MS = 10_000L
        private const val IDLE_INTERVAL_MS = 180_000L
        private const val BURST_MS = 90_000L
        private const val BT_WINDOW_MS = 10_000L
        private const val MOVE_THRESHOLD_M = 40.0
        private const val HEAVY_SCAN_MOVE_M = 80.0
        private const val HEAVY_SCAN_MIN_INTERVAL_MS = 60_000L
        const val REASON_START = "start"
        const val REASON_RECONCILE = "reconcile"
        const val REASON_GEOFENCE_ENTER = "geofence_enter"
        const val REASON_GEOFENCE_EXIT = "geofence_exit"
        private const val EXTRA_REASON = "reason"
        private const val EXTRA_FIX = "fix"
        private const val EXTRA_PLACES = "places"

        /**
         * Set by onStartCommand and cleared by onDestroy; kept in the companion so callers can
         * check it without binding.
         */
        @Volatile private var running = false
        val isRunning: Boolean get() = running

        /** Notificação de interface quando o estado de exibição muda. */
        @Volatile var onChange: (() -> Unit)? = null

        /**
         * Packs the fix in the order onStartCommand unpacks. A refused start is only logged, so
         * callers get no failure signal.
         */
        fun start(context: Context, reason: String, placeIds: List<String> = emptyList(), fix: Fix? = null) {
            val intent = Intent(context, MonitorService::class.java)
                .putExtra(EXTRA_REASON, reason)
                .putExtra(EXTRA_PLACES, placeIds.toTypedArray())
            fix?.let { intent.putExtra(EXTRA_FIX, doubleArrayOf(it.time.toDouble(), it.lat, it.lon, it.accuracy)) }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // O SO pode negar inícios de serviço em primeiro plano em contextos restritos.
                Log.w(TAG, "início negado: ${e.message}")
            }
        }

        /**
         * Stopping the service runs onDestroy, which clears running and releases location updates.
         */
        fun stop(context: Context) =
            context.stopService(Intent(context, MonitorService::class.java))
    }
}

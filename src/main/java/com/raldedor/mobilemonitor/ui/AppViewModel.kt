/*
 * Exposes to the UI the collector and monitoring settings, the events of a chosen day, places,
 * devices, export, and encrypted backup and restore. Changing selectedDay re-queries the database
 * for that day through dayEvents. Places and devices are passed through from database flows.
 * Writes go to the Engine or to preferences on the IO dispatcher. Backup settings are split
 * between Prefs and Crypto, and saving them also schedules or cancels the periodic backup job.
 */
package com.raldedor.mobilemonitor.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.data.DeviceRow
import com.raldedor.mobilemonitor.data.Place
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.BackupScheduler
import com.raldedor.mobilemonitor.engine.Engine
import com.raldedor.mobilemonitor.sync.BackupManager
import com.raldedor.mobilemonitor.sync.BackupResult
import com.raldedor.mobilemonitor.sync.RestoreManager
import com.raldedor.mobilemonitor.sync.RestoreResult
import com.raldedor.mobilemonitor.util.Crypto
import com.raldedor.mobilemonitor.util.DayStats
import com.raldedor.mobilemonitor.util.Export
import com.raldedor.mobilemonitor.util.Prefs
import com.raldedor.mobilemonitor.util.Stats
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A getter rather than a stored field, so dao on the next line can use it during construction.
     */
    private val ctx: Application get() = getApplication()
    private val dao = dao(ctx)

    // ---- collector toggles (live preferences) ----
    fun collector(key: String) = Prefs.bool(ctx, key)
    fun setCollector(key: String, value: Boolean) = Prefs.set(ctx, key, value)
    /**
     * Seeded from preferences once, at construction; refreshMonitoring re-reads them if they
     * change elsewhere.
     */
    val monitoring = MutableStateFlow(Prefs.monitoring(ctx))
    fun setMonitoring(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            Engine.setMonitoring(ctx, enabled)
            // Set only after Engine.setMonitoring returns, so if that call throws, the flow keeps
            // the old value.
            monitoring.value = enabled
        }
    }

    // ---- selected day (event history) ----
    val selectedDay = MutableStateFlow(startOfDay(System.currentTimeMillis()))
    /**
     * Any time of day maps to local midnight, so 14:30 and 09:00 of one date give the same value,
     * and the StateFlow does not re-emit.
     */
    fun selectDay(dayStartMs: Long) { selectedDay.value = startOfDay(dayStartMs) }
    @OptIn(ExperimentalCoroutinesApi::class)
    val dayEvents: StateFlow<List<Event>> = selectedDay.flatMapLatest { start ->
        dao.eventsBetween(start, start + DAY_MS)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * WhileSubscribed(5_000) keeps the upstream query alive for 5 seconds after the last collector
     * leaves, so a brief resubscription does not restart it.
     */
    val places: StateFlow<List<Place>> = dao.placesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val devices: StateFlow<List<DeviceRow>> = dao.devicesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Returns the Job, so a caller can join or cancel the write.
     */
    fun savePlace(place: Place) = viewModelScope.launch(Dispatchers.IO) { Engine.savePlace(ctx, place) }
    fun deletePlace(id: String) = viewModelScope.launch(Dispatchers.IO) { Engine.deletePlace(ctx, id) }

    /**
     * Uses the current time, so the same events can give different stats depending on when this is
     * called.
     */
    fun statsFor(events: List<Event>): DayStats = Stats.compute(events, System.currentTimeMillis())

    suspend fun exportAll(format: String): ByteArray = withContext(Dispatchers.IO) {
        val list = dao.allEvents()
        // Any format other than "csv" or "geojson", "xml" for example, produces JSON.
        val text = when (format) {
            "csv" -> Export.csv(list)
            "geojson" -> Export.geoJson(list)
            else -> Export.json(list)
        }
        text.toByteArray(Charsets.UTF_8)
    }

    fun refreshMonitoring() { monitoring.value = Prefs.monitoring(ctx) }

    /** Refreshes the engine when monitoring is enabled. */
    fun reconcile() = viewModelScope.launch(Dispatchers.IO) {
        // Does nothing while monitoring is off.
        if (Prefs.monitoring(ctx)) Engine.refresh(ctx)
    }

    // ---- Encrypted backup/restore ----
    fun backupEnabled() = Prefs.bool(ctx, "backup_enabled", false)
    fun backupEndpoint() = Prefs.string(ctx, "backup_endpoint", "https://backup.example/api/backup")
    fun backupToken() = Crypto.backupToken(ctx)
    fun backupPass() = Crypto.backupPassphrase(ctx)
    /**
     * Stored as a string; a missing or non-numeric value gives 0.
     */
    fun backupLast() = Prefs.string(ctx, "backup_last", "0").toLongOrNull() ?: 0L

    fun saveBackupConfig(enabled: Boolean, endpoint: String, token: String, pass: String) {
        Prefs.set(ctx, "backup_enabled", enabled)
        // A blank endpoint falls back to the built-in default.
        Prefs.setString(ctx, "backup_endpoint", endpoint.ifBlank { "https://backup.example/api/backup" })
        // The token and passphrase are written whether or not backup is enabled.
        Crypto.setBackupToken(ctx, token)
        Crypto.setBackupPassphrase(ctx, pass)
        if (enabled) BackupScheduler.schedule(ctx) else BackupScheduler.cancel(ctx)
    }

    /** Runs an upload on demand and returns a human-readable result. */
    suspend fun runBackupNow(): String = withContext(Dispatchers.IO) {
        // Size is reported in whole KB by integer division, so 1500 bytes shows as 1 KB and
        // anything under 1024 shows as 0.
        when (val r = BackupManager.run(ctx)) {
            is BackupResult.Ok -> "Backup enviado (${r.bytes / 1024} KB)"
            is BackupResult.Error -> "Falha: ${r.message}"
        }
    }

    /** Restores a backup file from [uri] with [pass] and returns a human-readable result. */
    suspend fun restoreFrom(uri: Uri, pass: String): String = withContext(Dispatchers.IO) {
        // A null stream and any thrown exception both lead to the read-failure message, which is
        // checked before the passphrase.
        val bytes = try {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) { null } ?: return@withContext "Falha: não foi possível ler o arquivo"
        if (pass.isBlank()) return@withContext "Falha: informe a senha de backup"
        when (val r = RestoreManager.restore(ctx, bytes, pass.toCharArray())) {
            is RestoreResult.Ok -> "Restaurado: ${r.events} eventos, ${r.places} locais, ${r.devices} dispositivos"
            is RestoreResult.Error -> "Falha: ${r.message}"
        }
    }

    companion object {
        const val DAY_MS = 86_400_000L
        /**
         * Uses the default time zone, so the result is local midnight, not UTC midnight.
         */
        fun startOfDay(ms: Long): Long {
            val cal = Calendar.getInstance().apply { timeInMillis = ms }
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
    }
}

/*
 * Restores an encrypted backup into the local database. It decrypts the blob with the passphrase,
 * parses the JSON into a Snapshot, checks the app tag, then writes places, devices and events
 * through the DAO and refreshes the engine. Each failure is returned as a RestoreResult.Error
 * rather than thrown.
 */
package com.raldedor.mobilemonitor.sync

import android.content.Context
import com.google.gson.Gson
import com.raldedor.mobilemonitor.data.DeviceRow
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.data.Place
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.Engine
import com.raldedor.mobilemonitor.util.Backup

/** Restaura um backup cifrado no banco local. */
object RestoreManager {

    private val gson = Gson()

    suspend fun restore(context: Context, blob: ByteArray, passphrase: CharArray): RestoreResult {
        val plain = try {
            Backup.decrypt(blob, passphrase)
        } catch (e: Exception) {
            // Any decryption failure gets this same message, so a wrong passphrase and a corrupt
            // file look alike to the caller.
            return RestoreResult.Error("senha incorreta ou arquivo inválido")
        }
        val snap = try {
            gson.fromJson(String(plain, Charsets.UTF_8), Snapshot::class.java)
        } catch (e: Exception) {
            return RestoreResult.Error("conteúdo do backup ilegível")
        }
        // If the app field is missing from the JSON, it stays null and also fails this check.
        if (snap.app != "mobilemonitor") {
            return RestoreResult.Error("não é um backup do Mobile Monitor")
        }
        return try {
            val dao = context.dao()
            // Writes places, then devices, then events, and skips any empty list.
            if (snap.places.isNotEmpty()) dao.restorePlaces(snap.places)
            if (snap.devices.isNotEmpty()) dao.restoreDevices(snap.devices)
            if (snap.events.isNotEmpty()) dao.restoreEvents(snap.events)
            Engine.refresh(context)
            RestoreResult.Ok(
                events = snap.events.size,
                places = snap.places.size,
                devices = snap.devices.size
            )
        } catch (e: Exception) {
            // Uses the exception's class name when the exception has no message.
            RestoreResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Conteúdo do backup. Campos preenchidos pelo Gson. */
    private class Snapshot {
        var app: String? = null
        var version: Int = 0
        var events: List<Event> = emptyList()
        var places: List<Place> = emptyList()
        var devices: List<DeviceRow> = emptyList()
    }
}

/*
 * Builds a JSON snapshot of stored events, active places and BLE, Bluetooth classic and Wi-Fi
 * device records, then encrypts it with the backup passphrase and POSTs the ciphertext to the
 * configured endpoint. run is the entry point. It checks the enable flag, token and passphrase,
 * then builds the payload, encrypts it and uploads it, blocking on the HTTP call. One lazily built
 * OkHttp client and one Gson instance are reused across calls. Exceptions from building,
 * encrypting or uploading come back as BackupResult.Error rather than being thrown.
 */
package com.raldedor.mobilemonitor.sync

import android.content.Context

import com.google.gson.GsonBuilder
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.util.Backup
import com.raldedor.mobilemonitor.util.Crypto
import com.raldedor.mobilemonitor.util.Prefs

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Cofre pessoal: backup criptografado enviado ao backend. */
object BackupManager {
    /**
     * The long write timeout leaves room to upload a large encrypted blob. The client is created
     * on first use.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    /**
     * serializeNulls keeps null fields in the JSON instead of dropping them.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    private suspend fun buildPayload(context: Context): ByteArray {
        val d = dao(context)
        val payload = mapOf(
            "app" to "mobilemonitor",
            "version" to 1,
            "exportedAt" to System.currentTimeMillis(),
            "device" to Prefs.deviceId(context),
            "events" to d.allEvents(),
            "places" to d.activePlaces(),
            "devices" to d.devicesByKind(listOf("BLE", "BT_CLASSIC", "WIFI")),
        )
        return gson.toJson(payload).toByteArray(Charsets.UTF_8)
    }

    suspend fun run(context: Context): BackupResult {
        // Backup stays off unless the flag has been set to true.
        if (!Prefs.bool(context, "backup_enabled", false)) return BackupResult.Error("backup desativado")
        val endpoint = Prefs.string(context, "backup_endpoint", "https://vault.example/api/backup")
        val token = Crypto.backupToken(context)
        val passphrase = Crypto.backupPassphrase(context)
        if (token.isBlank()) return BackupResult.Error("token ausente")
        if (passphrase.isBlank()) return BackupResult.Error("senha de backup ausente")

        return try {
            val plain = buildPayload(context)
            val blob = Backup.encrypt(plain, passphrase.toCharArray())
            val req = Request.Builder().url(endpoint)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("X-Device-Id", Prefs.deviceId(context))
                .post(blob.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            http.newCall(req).execute().use {
                // backup_last is saved only on a 2xx response, as epoch milliseconds in string
                // form. Ok reports the encrypted blob's size, not the size of the plain JSON.
                if (it.isSuccessful) { Prefs.setString(context, "backup_last", System.currentTimeMillis().toString()); BackupResult.Ok(blob.size.toLong()) }
                else BackupResult.Error("HTTP ${it.code}")
            }
        } catch (e: Exception) {
            // An exception without a message falls back to its class name, such as
            // SocketTimeoutException.
            BackupResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }
}

/*
 * Keeps app secrets and settings in EncryptedSharedPreferences, with key names encrypted by
 * AES256-SIV and values by AES256-GCM under an AES256-GCM master key. Every accessor rebuilds the
 * master key and preference file through prefs, so callers pass only a Context. Reads default to
 * false for the biometric flag and to an empty string for backup values.
 */
package com.raldedor.mobilemonitor.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom

object Crypto {
    private const val FILE = "mm_secure_prefs"
    private const val KEY_PASS = "db_passphrase_b64"
    const val KEY_BIOMETRIC = "require_biometric"

    private fun prefs(context: Context): SharedPreferences {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            FILE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Passphrase aleatória (cifrada em repouso pelo Keystore) para o banco de dados. */
    fun databasePassphrase(context: Context): ByteArray {
        val p = prefs(context)
        // A stored value is decoded and returned, so the database passphrase stays the same across
        // calls once created.
        p.getString(KEY_PASS, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        // Only on the first call: 32 random bytes are made, saved as unwrapped Base64 and
        // returned.
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        p.edit().putString(KEY_PASS, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply()
        return bytes
    }

    fun requireBiometric(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BIOMETRIC, false)

    fun setRequireBiometric(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BIOMETRIC, value).apply()
    }

    // ---- Configuração do backup (segredos, cifrados em repouso) ----

    // Token usado pelo backup.
    private const val KEY_BK_TOKEN = "backup_token"

    // Senha do backup.
    private const val KEY_BK_PASS = "backup_passphrase"

    /**
     * The elvis operator satisfies the nullable getString return; an absent key already yields the
     * empty default.
     */
    fun backupToken(context: Context): String =
        prefs(context).getString(KEY_BK_TOKEN, "") ?: ""

    fun setBackupToken(context: Context, v: String) {
        prefs(context).edit().putString(KEY_BK_TOKEN, v).apply()
    }

    fun backupPassphrase(context: Context): String =
        prefs(context).getString(KEY_BK_PASS, "") ?: ""

    fun setBackupPassphrase(context: Context, v: String) {
        prefs(context).edit().putString(KEY_BK_PASS, v).apply()
    }
}

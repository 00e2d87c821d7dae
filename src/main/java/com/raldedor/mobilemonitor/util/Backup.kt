/*
 * Encrypts and decrypts byte blobs under a user passphrase with AES-GCM, keyed by PBKDF2-SHA256.
 * encrypt emits MAGIC, a 16-byte salt, a 12-byte nonce, then the ciphertext with its 128-bit tag
 * appended; decrypt slices the same offsets back out. Salt and nonce lengths are not stored, so
 * both methods rely on the shared constants.
 */
package com.raldedor.mobilemonitor.util

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object Backup {
    private const val MAGIC = "MMB1"
    private const val SALT_LEN = 16
    private const val NONCE_LEN = 12
    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    private const val ITERATIONS = 120_000

    /** Cifra os bytes com uma senha do usuário. */
    fun encrypt(plaintext: ByteArray, passphrase: CharArray): ByteArray {
        val rng = SecureRandom()
        // A new random salt and nonce on each call make repeated encryptions of the same input
        // differ.
        val salt = ByteArray(SALT_LEN).also { rng.nextBytes(it) }
        val nonce = ByteArray(NONCE_LEN).also { rng.nextBytes(it) }
        val key = deriveKey(passphrase, salt)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        val ct = cipher.doFinal(plaintext)

        val out = ByteArrayOutputStream()
        out.write(MAGIC.toByteArray(Charsets.US_ASCII))
        out.write(salt)
        out.write(nonce)
        out.write(ct)
        return out.toByteArray()
    }

    /** Lança exceção se a senha estiver errada (tag GCM não bate). */
    fun decrypt(blob: ByteArray, passphrase: CharArray): ByteArray {
        // The header is 4+16+12 = 32 bytes, so at least 33 are required; a tail shorter than the
        // 16-byte tag still fails later in doFinal.
        require(blob.size > MAGIC.length + SALT_LEN + NONCE_LEN) { "blob inválido" }
        val magic = blob.copyOfRange(0, MAGIC.length)
        require(magic.contentEquals(MAGIC.toByteArray(Charsets.US_ASCII))) { "formato desconhecido" }
        var o = MAGIC.length
        val salt = blob.copyOfRange(o, o + SALT_LEN); o += SALT_LEN
        val nonce = blob.copyOfRange(o, o + NONCE_LEN); o += NONCE_LEN
        val ct = blob.copyOfRange(o, blob.size)

        val key = deriveKey(passphrase, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        // doFinal checks the GCM tag, so a wrong passphrase or an altered blob throws here.
        return cipher.doFinal(ct)
    }

    private fun deriveKey(passphrase: CharArray, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(passphrase, salt, ITERATIONS, KEY_BITS)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }
}

/*
 * Keeps string values in SharedPreferences, each sealed with an AES/GCM key that lives in the
 * Android Keystore and is created under a fixed alias on first use. A write encrypts the value
 * into a length-prefixed Base64 blob and commits it synchronously. A read checks the blob's layout
 * before decrypting it with the same key. Any failure in set, get or delete is logged, then
 * rethrown as an FfiStoreException.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import uniffi.daak_ffi.FfiStoreException
import uniffi.daak_ffi.SecureStore

/**
 * [SecureStore] that seals each value with an AES/GCM key kept in the Android Keystore
 * and stores the sealed blob in SharedPreferences.
 */
class KeystoreSecureStore(private val context: Context) : SecureStore {

    /**
     * Lazy, so the preferences file is only opened on the first store call, not when the object is
     * built.
     */
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE) }

    private fun loadOrCreateKey(): SecretKey {
        // The AndroidKeyStore must be loaded with a null parameter before entries can be looked
        // up.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }

        // Randomized encryption means the Keystore picks each IV itself, so encrypt reads it back
        // from cipher.iv instead of supplying one.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    override fun set(key: String, value: String) {
        try {
            // commit writes synchronously and reports failure by returning false; error turns that
            // into an exception, which the catch below wraps.
            if (!prefs.edit().putString(key, encrypt(value)).commit()) {
                error("keystore commit returned false for $key")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "keystore write failed for $key", e)
            // An FfiStoreException is rethrown as is, so it is not wrapped a second time; anything
            // else becomes a Store error carrying the original message.
            throw if (e is FfiStoreException) {
                e
            } else {
                FfiStoreException.Store("keystore write failed for $key: ${e.message ?: e}")
            }
        }
    }

    override fun get(key: String): String? {
        // A missing preference yields null without touching the Keystore.
        val blob = prefs.getString(key, null) ?: return null
        return try {
            decrypt(key, blob)
        } catch (e: Throwable) {
            Log.e(TAG, "keystore read failed for $key", e)
            throw if (e is FfiStoreException) {
                e
            } else {
                FfiStoreException.Store("keystore read failed for $key: ${e.message ?: e}")
            }
        }
    }

    override fun delete(key: String) {
        try {
            if (!prefs.edit().remove(key).commit()) {
                error("keystore commit returned false deleting $key")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "keystore delete failed for $key", e)
            throw if (e is FfiStoreException) {
                e
            } else {
                FfiStoreException.Store("keystore delete failed for $key: ${e.message ?: e}")
            }
        }
    }

    /**
     * `[iv length][ciphertext length][iv][ciphertext]`, Base64-encoded so it fits a
     * string preference.
     */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))

        val blob = ByteArrayOutputStream()
        // Each length is written as two big-endian bytes, since write keeps only the low 8 bits; a
        // 12-byte IV becomes 0x00, 0x0C.
        blob.write(iv.size ushr 8)
        blob.write(iv.size)
        blob.write(ciphertext.size ushr 8)
        // The ciphertext length includes the GCM tag, which doFinal appends to the encrypted
        // bytes.
        blob.write(ciphertext.size)
        blob.write(iv)
        blob.write(ciphertext)
        return Base64.encodeToString(blob.toByteArray(), Base64.NO_WRAP)
    }

    private fun decrypt(key: String, blob: String): String {
        val raw = Base64.decode(blob, Base64.NO_WRAP)
        require(raw.size >= 4) { "keystore blob for $key is truncated" }
        // Bytes are masked with 0xff because Kotlin bytes are signed; header bytes 0x01, 0x00 give
        // 256.
        val ivLen = ((raw[0].toInt() and 0xff) shl 8) or (raw[1].toInt() and 0xff)
        val ctLen = ((raw[2].toInt() and 0xff) shl 8) or (raw[3].toInt() and 0xff)
        require(ivLen in 1..MAX_PART && ctLen in 1..MAX_PART) {
            "keystore blob for $key has implausible lengths iv=$ivLen ct=$ctLen"
        }
        // The blob must be exactly header plus both parts: ivLen 12 and ctLen 21 require 37 bytes.
        require(raw.size == 4 + ivLen + ctLen) { "keystore blob for $key is inconsistent" }

        val iv = raw.copyOfRange(4, 4 + ivLen)
        val ciphertext = raw.copyOfRange(4 + ivLen, 4 + ivLen + ctLen)

        val cipher = Cipher.getInstance(TRANSFORM)
        // The 128-bit tag length must match the one used at encryption; a wrong key or altered
        // bytes make doFinal throw, and get then wraps that error.
        cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    companion object {
        private const val TAG = "KeystoreSecureStore"

        private const val PREFS_FILE = "dev.example.daak.keystore"
        private const val KEY_ALIAS = "dev.example.daak.identity"
        private const val TRANSFORM = "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"

        /** Largest accepted length for the IV or the ciphertext of a stored blob. */
        private const val MAX_PART = 64 * 1024
    }
}

/*
 * Keeps a device token in SharedPreferences, encrypted with AES-GCM under a key held in the
 * Android Keystore. save encrypts the token, stores the cipher's IV and the ciphertext as
 * "iv:ciphertext" in Base64, and commits synchronously. read splits that string and decrypts it
 * with the same key, clearing the stored value on any failure. encryptionKey creates the key on
 * first use and returns the same one after that.
 */
package com.tallevo.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

object TokenStore {
    private const val PREFS = "nor_iptv_secure"
    private const val TOKEN_KEY = "device_token"
    private const val KEY_ALIAS = "nor_iptv_device_token"

    fun read(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encoded = prefs.getString(TOKEN_KEY, null) ?: return null
        return try {
            val parts = encoded.split(":")
            // A value without ':' makes parts[1] throw, so a malformed entry ends in the catch,
            // just like a failed tag check or a missing key.
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) {
            // Any failure removes the stored token, so later reads return null at once instead of
            // failing again.
            clear(context)
            null
        }
    }

    fun save(context: Context, token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied; because the key requires randomized encryption, the cipher generates
        // one, which is then read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        val encoded = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(TOKEN_KEY, encoded)
            // Synchronous write so a failure to persist is reported.
            .commit()
        if (!saved) {
            throw IllegalStateException("Could not securely store the NOR IPTV device token.")
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(TOKEN_KEY).apply()
    }

    internal fun encryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        // The generated key is kept in the keystore under KEY_ALIAS, so the next call finds it
        // above.
        return generator.generateKey()
    }
}

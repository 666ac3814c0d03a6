/*
 * Keeps named strings in private SharedPreferences, each one encrypted with AES-GCM under a
 * 256-bit Android Keystore key that is created on first use. put writes the IV and the ciphertext
 * as two Base64 entries, "<name>.iv" and "<name>.value". get reverses this and returns null when
 * either entry is missing or decryption fails.
 */
package jp.renrevio.transport

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Device credentials are encrypted with a non-extractable Android Keystore key.
 * There is no plaintext fallback: a failed save throws.
 */
class SecureValueStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The alias depends on the package name. Under a different alias a new key would be generated,
     * and get would return null for every stored value.
     */
    private val keyAlias = "${context.packageName}.remotelink.tokens.v1"

    fun put(name: String, value: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the cipher creates a fresh one for each value, which is why
        // cipher.iv is stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        // commit writes synchronously and reports success, which lets a failed save throw.
        val saved = prefs.edit()
            .putString("$name.iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("$name.value", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()
        if (!saved) {
            throw IllegalStateException("認証情報を保存できませんでした。端末の空き容量を確認してください")
        }
    }

    fun get(name: String): String? {
        val iv = prefs.getString("$name.iv", null) ?: return null
        val cipherText = prefs.getString("$name.value", null) ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP))
            )
            // A wrong key or altered data fails the GCM tag check, and the catch turns that into
            // null.
            String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8)
        } catch (e: Throwable) {
            null
        }
    }

    fun remove(name: String) {
        // Both entries are removed in one commit, so neither is left behind on its own.
        if (!prefs.edit().remove("$name.iv").remove("$name.value").commit()) {
            throw IllegalStateException("認証情報を更新できませんでした")
        }
    }

    private fun secretKey(): SecretKey {
        // The Android Keystore must be loaded with null before keys can be read.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        // This runs only when no key exists under the alias, and generateKey stores the new key
        // there.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(AES_KEY_SIZE_BITS)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private companion object {
        const val PREFS = "remotelink_secure_values"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
        const val AES_KEY_SIZE_BITS = 256
    }
}

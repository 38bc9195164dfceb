/*
 * Supplies JavaScript with a stable database passphrase. On first use it creates 32 random bytes
 * and Base64-encodes them. It encrypts that string with an AES-GCM key kept in the Android
 * Keystore and saves the ciphertext and IV in private SharedPreferences. Later calls decrypt the
 * stored copy instead of generating a new one. Any exception along the way resolves with ok false
 * and the exception message.
 */
package com.obdanex.app.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

@CapacitorPlugin(name = "OfflineDbKey")
class OfflineDbKeyPlugin : Plugin() {
  /**
   * Both fields hold Base64 NO_WRAP text, ready to store as preference strings.
   */
  private data class EncryptedPassphrase(val encrypted: String, val iv: String)

  companion object {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "attendwise_offline_db_key"
    private const val PREFS_NAME = "attendwise_offline_key_store"
    private const val PREF_ENCRYPTED_KEY = "encrypted_database_key"
    private const val PREF_IV = "database_key_iv"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * 128 bits is the tag length the decrypt spec declares, and decryption needs it to verify the
     * GCM tag on the stored ciphertext.
     */
    private const val GCM_TAG_LENGTH_BITS = 128
  }

  @PluginMethod
  fun getOrCreateDatabaseKey(call: PluginCall) {
    try {
      val key = getOrCreatePassphrase()
      call.resolve(
        JSObject().apply {
          put("ok", true)
          put("key", key)
          put("provider", "android_keystore_wrapped_passphrase")
          put("backupExcluded", true)
        },
      )
    } catch (error: Exception) {
      // Failures such as a missing Keystore key or altered stored data (a GCM tag mismatch) land
      // here. They come back as ok false instead of rejecting the call.
      call.resolve(
        JSObject().apply {
          put("ok", false)
          put("provider", "android_keystore_wrapped_passphrase")
          put("message", error.message ?: "Offline DB key unavailable")
        },
      )
    }
  }

  /** Creates the random database passphrase once, then stores only a Keystore-wrapped copy. */
  private fun getOrCreatePassphrase(): String {
    val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val encryptedKey = preferences.getString(PREF_ENCRYPTED_KEY, null)
    val iv = preferences.getString(PREF_IV, null)

    // Both values must be present and non-blank. If either one is missing, a fresh passphrase is
    // generated and overwrites the old pair, so the previous passphrase can no longer be
    // recovered.
    if (!encryptedKey.isNullOrBlank() && !iv.isNullOrBlank()) {
      return decryptPassphrase(encryptedKey, iv)
    }

    val passphrase = createRandomPassphrase()
    val encrypted = encryptPassphrase(passphrase)
    // apply writes asynchronously, so the passphrase is returned before the write is certain to be
    // on disk.
    preferences.edit()
      .putString(PREF_ENCRYPTED_KEY, encrypted.encrypted)
      .putString(PREF_IV, encrypted.iv)
      .apply()
    return passphrase
  }

  /** Returns the AES wrapping key from the Android Keystore, generating it on first use. */
  private fun getOrCreateSecretKey(): SecretKey {
    // The Keystore must be loaded with load(null) before aliases can be read. An existing key
    // under the alias is reused, so every call wraps with the same key.
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    val parameters = KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .apply {
        // setUnlockedDeviceRequired exists only from API 28 onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          setUnlockedDeviceRequired(false)
        }
      }
      .build()

    keyGenerator.init(parameters)
    return keyGenerator.generateKey()
  }

  private fun encryptPassphrase(passphrase: String): EncryptedPassphrase {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // Randomized encryption is required on the key, so the cipher chooses its own IV. That IV is
    // read back from cipher.iv and must be stored next to the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
    val encrypted = cipher.doFinal(passphrase.toByteArray(Charsets.UTF_8))
    return EncryptedPassphrase(
      encrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP),
      iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
    )
  }

  private fun decryptPassphrase(encrypted: String, iv: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(
      Cipher.DECRYPT_MODE,
      getOrCreateSecretKey(),
      GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP)),
    )
    // doFinal checks the GCM tag first. A wrong IV, a wrong key or altered ciphertext throws
    // instead of returning text.
    return String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
  }

  private fun createRandomPassphrase(): String {
    // 32 random bytes encode to a 44-character Base64 string, and that string, not the raw bytes,
    // is the passphrase.
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
  }
}

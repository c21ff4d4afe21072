/*
 * Persists one ValidActivationDomain per set of credentials as an AES-encrypted JSON file under
 * the app's files directory. Each file is named by the MD5 hex of key plus secret, so the same
 * credentials always map to the same file and a later save replaces it. The AES key is generated
 * once and kept Base64-encoded in private SharedPreferences. Saves and loads both fetch that key,
 * so if those preferences are cleared, older files no longer decrypt with the new key.
 */
package com.syremex.services.library.activation

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import co.quavinia.syremex.services.activations.models.ActivationCredentials
import co.quavinia.syremex.services.activations.models.ValidActivationDomain
import com.syremex.services.library.context.AppContextProvider
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class ActivationFileStorage(context: Context) :
    ActivationStorage {
    companion object {
        private const val SECRET_KEY_PREF = "ActivationFileStorage.SECRET_KEY_PREF"

        private fun credentialsFileName(credentials: ActivationCredentials): String {
            // Md5Util pads the hex to 32 characters, so file names have a fixed length whatever
            // the credential lengths.
            return Md5Util.md5(credentials.key + credentials.secret)
        }

        private fun getOrCreateSecretKey(preferences: SharedPreferences): SecretKey {
            val key = preferences.getString(SECRET_KEY_PREF, null)
            // The first call generates a random 128-bit AES key and stores it. apply writes
            // asynchronously, but the key object is returned directly, so this call does not wait
            // on the write.
            if (key == null) {
                val secureRandom = SecureRandom()
                val keyGen = KeyGenerator.getInstance("AES")
                keyGen?.init(128, secureRandom)
                val secretKey = keyGen?.generateKey()
                val base64Key = Base64.encodeToString(secretKey!!.encoded, Base64.NO_WRAP)
                preferences.edit()
                    .putString(
                        SECRET_KEY_PREF,
                        base64Key
                    )
                    .apply()
                return secretKey
            }
            // Later calls rebuild the same key from the stored Base64 bytes.
            val decodedKey = Base64.decode(key, Base64.NO_WRAP)
            return SecretKeySpec(decodedKey, 0, decodedKey.size, "AES")
        }

        @Throws(Exception::class)
        private fun encrypt(key: SecretKey, fileData: ByteArray): ByteArray {
            val k = SecretKeySpec(key.encoded, 0, key.encoded.size, "AES")
            // getInstance throws unless a "BC" provider is registered. Encryption and
            // loadActivation both use the "AES" transformation with an all-zero IV of one block,
            // which lets files round-trip.
            val cipher = Cipher.getInstance("AES", "BC")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                k,
                IvParameterSpec(ByteArray(cipher.blockSize))
            )
            return cipher.doFinal(fileData)
        }
    }

    private val storageDir: File
    private val preferences: SharedPreferences

    /**
     * Creates the activations directory up front so that saves can create files inside it.
     */
    init {
        this.preferences = AppContextProvider.getContext(context)
            .getSharedPreferences("activation-storage", Context.MODE_PRIVATE)
        storageDir = File(AppContextProvider.getContext(context).filesDir, "/activations")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    fun saveActivation(
        credentials: ActivationCredentials,
        lastActivation: ValidActivationDomain
    ) {
        // Any failure, such as a missing provider or an I/O error, is logged at debug level and
        // swallowed, so callers cannot tell whether the save happened.
        try {
            val path = storageDir.absolutePath + "/" + credentialsFileName(credentials)
            val jsonData = Gson().toJson(lastActivation)
            val encryptedData = encrypt(getOrCreateSecretKey(preferences), jsonData.toByteArray())
            val file = File(path)
            if (!file.exists()) {
                file.createNewFile()
            }
            // Passing false opens the file in overwrite mode, replacing any earlier activation for
            // the same credentials.
            val buf = BufferedOutputStream(FileOutputStream(file, false))
            buf.write(encryptedData)
            buf.flush()
            buf.close()
        } catch (e: Exception) {
            Log.d("ActivationStorage.class", e.message ?: e.toString())
        }
    }

    fun loadActivation(credentials: ActivationCredentials): ValidActivationDomain? {
        val path = storageDir.absolutePath + "/" + credentialsFileName(credentials)
        try {
            val file = File(path)
            var fileData: ByteArray? = null
            if (file.exists()) {
                fileData = file.readBytes()
                val buf = BufferedInputStream(FileInputStream(file))
                buf.read(fileData)
                buf.close()
            }
            // A missing file yields null, meaning no activation is stored.
            if (fileData == null) {
                return null
            }
            val key = getOrCreateSecretKey(preferences)
            val cipher = Cipher.getInstance("AES", "BC")
            val iv = ByteArray(cipher.blockSize)
            val ivParameterSpec = IvParameterSpec(iv)
            val secretKeySpec = key
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            val decrypted = cipher.doFinal(fileData)
            val json = String(decrypted)
            return Gson().fromJson(json, ValidActivationDomain::class.java)
        } catch (e: Exception) {
            // Read, decrypt and parse failures also yield null, so callers see them the same as a
            // missing file.
            return null
        }
    }

    /**
     * Does nothing when no file exists; the stored encryption key is left in preferences.
     */
    fun deleteActivation(credentials: ActivationCredentials) {
        val path = storageDir.absolutePath + "/" + credentialsFileName(credentials)
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
    }
}

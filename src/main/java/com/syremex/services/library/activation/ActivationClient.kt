/*
 * Sends an activation request over HTTP and maps the HTTP result to an ActivationState. The client
 * ID is a SHA-1 hex digest of the Android ID and the app ID is the URL-encoded package name. Both
 * are lazy, but the init log forces them at construction. activate POSTs a signed JSON
 * ActivationRequest carrying a fresh random transaction ID. It then reads the body from the input
 * or error stream and classifies the result by status code.
 */
package com.syremex.services.library.activation

import android.util.Log
import co.quavinia.syremex.services.activations.models.ActivationCredentials
import co.quavinia.syremex.services.activations.models.ActivationRequest
import co.quavinia.syremex.services.activations.models.ActivationResponse
import co.quavinia.syremex.services.extensions.ByteArrayExtensions
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class ActivationClient(
    private val packageName: String,
    private val androidId: String
) {

    private val clientIdLazy: Lazy<String> = lazy { computeClientId() }
    private val appIdLazy: Lazy<String> = lazy { computeAppId() }
    private val gson: Gson = Gson()

    val clientId: String
        get() = clientIdLazy.value

    val appId: String
        get() = appIdLazy.value

    /**
     * Reading both properties here computes the lazy values during construction rather than on
     * first use.
     */
    init {
        Log.i("KeyboardSDK", "clientId:$clientId, appId:$appId")
    }

    fun activate(
        activationCredentials: ActivationCredentials,
        version: String
    ): ActivationState {

        // The system property is read on every call and, when set, overrides the default endpoint.
        val url = System.getProperty(URL_PROPERTY) ?: "https://api.activation-service.example/prod/activations"
        val connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection

        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; utf-8")
        connection.setRequestProperty("Accept", "application/json")
        // Both timeouts are 10 seconds; a timeout throws out of activate, which catches nothing.
        connection.connectTimeout = TIMEOUT_MILLIS.toInt()
        connection.readTimeout = TIMEOUT_MILLIS.toInt()
        connection.doOutput = true
        connection.connect()

        val transId = UUID.randomUUID().toString()
        val activationKey = activationCredentials.key
        val activationSecret = activationCredentials.secret

        // The secret is passed only to sign, while the key, client ID, app ID and version become
        // request fields.
        val requestData = gson.toJson(
            ActivationRequest(
                transId,
                activationKey,
                clientId,
                appId,
                version
            ).sign(activationSecret)
        )

        connection.outputStream.use { os ->
            val input: ByteArray = requestData.toByteArray()
            os.write(input, 0, input.size)
        }

        // Reading responseCode completes the request and blocks until the reply's status line
        // arrives.
        val responseCode = connection.responseCode

        // Codes of 400 and above read errorStream, so error bodies still reach the returned state.
        val stream: InputStream =
            if (responseCode in 100..399) connection.inputStream else connection.errorStream

        val responseBodyText =
            stream.use {
                ByteArrayExtensions.toUtf8String(
                    it.readBytes()
                )
            }

        connection.disconnect()

        // Worked cases: 201 gives ActivationValid with the parsed body, 302 or 404 give
        // ActivationInvalid, and 500 gives ActivationUnknown. Codes 100–199 also fall through to
        // ActivationUnknown.
        return when (responseCode) {
            in 200..299 -> {
                ActivationValid(
                    response = gson.fromJson(
                        responseBodyText, ActivationResponse::class.java
                    )
                )
            }
            in 300..499 -> {
                ActivationInvalid(responseBodyText)
            }
            else -> {
                ActivationUnknown(responseBodyText)
            }
        }
    }

    private fun computeAppId(): String {
        return URLEncoder.encode(packageName, "UTF-8")
    }

    /**
     * Hashes the Android ID's bytes, encoded with the platform default charset, into a 20-byte
     * SHA-1 digest rendered as hex.
     */
    private fun computeClientId(): String {
        val SHA1 = "SHA-1"
        // Create SHA-1 Hash
        val digest = java.security.MessageDigest
            .getInstance(SHA1)
        digest.update(androidId.toByteArray())
        val messageDigest = digest.digest()
        return ByteArrayExtensions.toHexString(messageDigest)
    }

    companion object {
        val TIMEOUT_MILLIS: Long = TimeUnit.SECONDS.toMillis(10)

        /**
         * System property naming the activation service's URL, e.g. a local server.
         */
        const val URL_PROPERTY = "syremex.activation.url"
    }
}

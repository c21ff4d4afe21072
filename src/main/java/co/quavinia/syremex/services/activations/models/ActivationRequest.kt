/*
 * The signature is absent until sign is called, and sign only builds a copy, so the receiver keeps
 * a null signature.
 */
package co.quavinia.syremex.services.activations.models

import co.quavinia.syremex.services.extensions.ByteArrayExtensions
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Body of an activation request, sent as JSON; the secret is never sent, it only signs the fields.
 */
data class ActivationRequest(
    val transId: String,
    val key: String,
    val clientId: String,
    val appId: String,
    val version: String,
    val signature: String? = null
) {
    /**
     * A copy carrying the lowercase hex HMAC-SHA256, keyed by the secret, of the five fields
     * joined by '|'.
     */
    fun sign(secret: String): ActivationRequest {
        // A fresh Mac on each call keeps sign free of state shared between threads.
        val mac = Mac.getInstance(SIGNATURE_ALGORITHM)
        mac.init(SecretKeySpec(secret.toByteArray(), SIGNATURE_ALGORITHM))
        // Field order and the '|' separator are part of what is signed, so changing either changes
        // every signature; the signature field itself stays out of the payload.
        val payload = listOf(transId, key, clientId, appId, version).joinToString("|")
        return copy(signature = ByteArrayExtensions.toHexString(mac.doFinal(payload.toByteArray())))
    }

    companion object {
        const val SIGNATURE_ALGORITHM = "HmacSHA256"
    }
}

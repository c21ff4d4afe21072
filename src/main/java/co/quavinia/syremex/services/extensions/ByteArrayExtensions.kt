/*
 * Byte array helpers: UTF-8 decoding, and the hex encoding that ActivationRequest.sign uses for
 * its signature.
 */
package co.quavinia.syremex.services.extensions

object ByteArrayExtensions {

    fun toUtf8String(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /**
     * Two lowercase hex digits per byte, so a SHA-1 digest always gives 40 characters.
     */
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

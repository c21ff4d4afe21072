package com.syremex.services.library.activation

object Md5Util {

    /**
     * Returns 32 lowercase hex chars; BigInteger(1, …) reads the digest as positive and drops
     * leading zero digits.
     */
    fun md5(s: String): String {
        val MD5 = "MD5"
        // Create MD5 Hash
        val digest = java.security.MessageDigest
            .getInstance(MD5)
        digest.update(s.toByteArray())
        val messageDigest = digest.digest()

        // Create Hex String
        val hexString = java.math.BigInteger(1, messageDigest).toString(16)
        // Now we need to zero pad it if you actually want the full 32 chars.
        return hexString.padStart(32, '0')
    }

}

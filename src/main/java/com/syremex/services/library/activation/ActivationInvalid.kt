package com.syremex.services.library.activation

/**
 * Activation is invalid and stores the message from the HTTP response
 * This is typically the result of a rejected call
 * to the activation service
 */
internal data class ActivationInvalid(
    val message: String
) : ActivationState() {
    /**
     * Drops the Activation prefix that the generated data-class string would show.
     */
    override fun toString(): String = "Invalid(message=$message)"
}

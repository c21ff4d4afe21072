package com.syremex.services.library.activation

/**
 * Activation is unknown, likely due to an error
 * This class stores the message from the HTTP error
 */
internal data class ActivationUnknown(
    val message: String
) : ActivationState() {
    /**
     * Drops the Activation prefix that the generated data-class string would show.
     */
    override fun toString(): String = "Unknown(message=$message)"
}

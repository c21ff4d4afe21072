package com.syremex.services.library.activation

import co.quavinia.syremex.services.activations.models.ActivationResponse

/**
 * Activation is valid and contains the ActivationResponse
 * This is typically the result of a successful call
 * to the activation service
 */
internal data class ActivationValid(
    val response: ActivationResponse
) : ActivationState() {
    /**
     * Drops the Activation prefix; the response prints through its own toString.
     */
    override fun toString(): String = "Valid(response=$response)"
}

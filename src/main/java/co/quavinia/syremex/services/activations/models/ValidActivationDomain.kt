package co.quavinia.syremex.services.activations.models

/**
 * A valid activation as stored on disk.
 * @param expiryTime absolute, in milliseconds
 */
data class ValidActivationDomain(
    val capabilities: Set<ActivationResponse.Capability>,
    val expiryTime: Long
)

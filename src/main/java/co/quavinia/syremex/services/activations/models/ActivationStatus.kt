/*
 * Invalid is a single object, so every Invalid status is the same instance; ActivationsManager
 * branches on whether the status is Valid after each update.
 */
package co.quavinia.syremex.services.activations.models

/**
 * The licence status the SDK gates predictions on: Invalid, or Valid with the capabilities the
 * activation service granted.
 */
sealed class ActivationStatus {
    object Invalid : ActivationStatus()

    /**
     * A data class, so that two Valid statuses with the same capabilities are equal.
     */
    data class Valid(val capabilities: Set<ActivationResponse.Capability>) : ActivationStatus()
}

/*
 * The response model with its capability enum. allFeaturesUnlocked is built from values(), so it
 * holds every constant, currently only CORESDK.
 */
package co.quavinia.syremex.services.activations.models

/**
 * Body of an accepted activation (HTTP 2xx), read by Gson.
 * @param validFor how long the activation holds, in milliseconds
 */
data class ActivationResponse(
    val validFor: Long,
    val capabilities: List<Capability>
) {
    enum class Capability {
        CORESDK;

        companion object {
            val allFeaturesUnlocked: Set<Capability> = values().toSet()
        }
    }
}

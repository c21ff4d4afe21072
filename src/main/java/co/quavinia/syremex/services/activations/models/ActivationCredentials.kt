/*
 * The credentials value that ActivationsManager.initialize sets on the session before any stored
 * activation is loaded or requested.
 */
package co.quavinia.syremex.services.activations.models

/**
 * The licence key and secret an activation is requested with; the secret only signs the request.
 */
data class ActivationCredentials(val key: String, val secret: String) {
    companion object {
        /**
         * Placeholder until the manager is initialized with the configured credentials.
         */
        fun emptyCredentials() = ActivationCredentials("", "")
    }
}

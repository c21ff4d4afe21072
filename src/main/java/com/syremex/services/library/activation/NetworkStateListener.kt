/*
 * Adapts ActivationsManager into an ActivationState callback, passing each state unchanged to
 * onUpdate.
 */
package com.syremex.services.library.activation

import co.quavinia.syremex.services.activations.ActivationsManager

internal class NetworkStateListener(
    private val manager: ActivationsManager
) : Function1<ActivationState, Unit> {
    override fun invoke(state: ActivationState) {
        manager.onUpdate(state)
    }
}

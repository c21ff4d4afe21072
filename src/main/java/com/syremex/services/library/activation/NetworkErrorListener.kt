/*
 * Adapts ActivationsManager into a Throwable callback, passing each error to onUpdateError.
 */
package com.syremex.services.library.activation

import co.quavinia.syremex.services.activations.ActivationsManager

internal class NetworkErrorListener(
    private val manager: ActivationsManager
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        manager.onUpdateError(p1)
    }
}

/*
 * The callback pair that SyremexLib's Job-returning prediction overloads hand to the prediction
 * lambdas they launch.
 */
package co.quavinia.syremex.lib.api

import co.quavinia.syremex.lib.model.Candidate

/**
 * Receives the answer of a listener-style prediction call, on a background thread.
 */
interface Listener {
    fun onSuccess(candidates: List<Candidate>)
    fun onError(t: Throwable)
}

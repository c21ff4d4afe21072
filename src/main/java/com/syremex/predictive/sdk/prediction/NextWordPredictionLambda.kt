/*
 * Requests next-word predictions for a possibly null typing context and sends the outcome to the
 * listener's onSuccess or onError within the caller's coroutine.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.syremex.lib.api.SyremexLib
import co.quavinia.syremex.lib.api.Listener
import co.quavinia.syremex.lib.model.TypingContext

internal suspend inline fun nextWordPredictionLambda(
    syremexLib: SyremexLib,
    typingContext: TypingContext?,
    listener: Listener,
) {
    val suggestions = syremexLib.nextWordPrediction(typingContext)
    suggestions
        .onSuccess(listener::onSuccess)
        .onFailure(listener::onError)
}

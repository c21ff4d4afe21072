/*
 * Requests predictions for the word being typed from a possibly null typing context and hands the
 * outcome to the listener.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.syremex.lib.api.SyremexLib
import co.quavinia.syremex.lib.api.Listener
import co.quavinia.syremex.lib.model.TypingContext

internal suspend inline fun currentWordPredictionLambda(
    syremexLib: SyremexLib,
    typingContext: TypingContext?,
    listener: Listener,
) {
    val suggestions = syremexLib.currentWordPrediction(typingContext)
    // Exactly one callback runs, with either the suggestions or the error.
    suggestions
        .onSuccess(listener::onSuccess)
        .onFailure(listener::onError)
}

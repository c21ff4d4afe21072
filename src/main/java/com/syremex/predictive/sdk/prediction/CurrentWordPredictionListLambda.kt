/*
 * Requests current-word predictions with selectedTexts passed alongside the possibly null typing
 * context, and forwards the result to the listener.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.syremex.lib.api.SyremexLib
import co.quavinia.syremex.lib.api.Listener
import co.quavinia.syremex.lib.model.TypingContext

internal suspend inline fun currentWordPredictionListLambda(
    syremexLib: SyremexLib,
    typingContext: TypingContext?,
    selectedTexts: List<String>,
    listener: Listener,
) {
    val suggestions = syremexLib.currentWordPrediction(typingContext, selectedTexts)
    // Success reaches onSuccess and failure reaches onError, so exactly one callback fires.
    suggestions
        .onSuccess(listener::onSuccess)
        .onFailure(listener::onError)
}

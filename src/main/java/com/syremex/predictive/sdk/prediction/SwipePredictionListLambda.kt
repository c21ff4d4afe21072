/*
 * Requests swipe predictions for a possibly null typing context together with selectedTexts, and
 * routes the result to the listener's onSuccess or onError callback.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.syremex.lib.api.SyremexLib
import co.quavinia.syremex.lib.api.Listener
import co.quavinia.syremex.lib.model.TypingContext

internal suspend inline fun swipePredictionListLambda(
    syremexLib: SyremexLib,
    typingContext: TypingContext?,
    selectedTexts: List<String>,
    listener: Listener,
) {
    val suggestions = syremexLib.swipePrediction(typingContext, selectedTexts)
    suggestions
        .onSuccess(listener::onSuccess)
        .onFailure(listener::onError)
}

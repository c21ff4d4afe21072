package com.syremex.predictive.sdk.prediction

import io.reactivex.exceptions.UndeliverableException

// Undeliverable errors are only logged; any other error is rethrown
internal val UndeliverableErrorHandler = { e: Throwable ->
    when (e) {
        is UndeliverableException -> e.printStackTrace()
        else -> {
            // Every other error is wrapped and thrown from the handler, even one that is already
            // unchecked.
            throw RuntimeException(e)
        }
    }
}

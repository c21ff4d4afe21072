/*
 * Reports the current activation status, first waiting for any pending status lookup and then
 * reading the status from the activations manager. Callers set pendingStatus and manager, and
 * fetchActivationStatus awaits the first before reading the second.
 */
package com.syremex.predictive.sdk.activation

import android.content.Context
import co.quavinia.syremex.services.activations.ActivationsManager
import co.quavinia.syremex.services.activations.models.ActivationStatus
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Logic for checking activation status.
 */
internal class ActivationChecker(internal val context: Context) {

    companion object {
        /**
         * Four hours, which is 14,400,000 ms.
         */
        val VALIDITY_MILLIS = TimeUnit.HOURS.toMillis(4)

        internal val INVALID_STATUS = ActivationStatus.Invalid
    }

    var pendingStatus: Deferred<ActivationStatus>? = null
    var manager: ActivationsManager? = null

    suspend fun fetchActivationStatus(): ActivationStatus {
        return try {
            // A timeout after 5000 ms and a null manager both give Invalid, so callers never get
            // an exception from a slow lookup.
            withTimeout(5000) {
                pendingStatus?.await()
                manager?.activationStatus ?: INVALID_STATUS
            }
        } catch (ex: TimeoutCancellationException) {
            INVALID_STATUS
        }
    }

}

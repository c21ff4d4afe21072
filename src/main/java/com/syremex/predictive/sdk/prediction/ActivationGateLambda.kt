/*
 * Gates prediction on a valid license. It asks the manager to activate if needed, then checks the
 * status and returns either success or a failure.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.syremex.services.activations.models.ActivationResponse
import co.quavinia.syremex.services.activations.models.ActivationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActivationGateLambda(private val owner: PredictionFacade) {
    suspend operator fun invoke(): Result<Boolean> {
        owner.activationsController.manager?.performActivationIfNeeded()
        val hasLicense = withContext(Dispatchers.Default) {
            val status = owner.activationsController.fetchActivationStatus()
            // Only a Valid status whose capabilities include CORESDK counts as licensed. Invalid,
            // including a timed-out fetch, leads to failure.
            when (status) {
                is ActivationStatus.Invalid -> false
                is ActivationStatus.Valid -> status.capabilities.contains(ActivationResponse.Capability.CORESDK)
            }
        }
        return if (hasLicense) {
            Result.success(true)
        } else {
            // The failure carries an IllegalStateException for callers to inspect.
            Result.failure(IllegalStateException("License not valid"))
        }
    }
}

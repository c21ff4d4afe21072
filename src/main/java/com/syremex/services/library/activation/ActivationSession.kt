package com.syremex.services.library.activation

import co.quavinia.syremex.services.activations.models.ActivationCredentials
import co.quavinia.syremex.services.activations.models.ActivationResponse
import co.quavinia.syremex.services.activations.models.ActivationStatus
import co.quavinia.syremex.services.activations.models.ValidActivationDomain
import co.quavinia.syremex.services.time.DefaultTimeProvider

/**
 * Container class to fully describe this ActivationSession.
 */
internal class ActivationSession(
    val initialStatus: ActivationStatus,
    private val gracePeriodMillis: Long,
    private val storage: ActivationFileStorage,
    private val timeProvider: DefaultTimeProvider
) {
    var status: ActivationStatus = initialStatus
    var credentials: ActivationCredentials = ActivationCredentials.emptyCredentials()
    /**
     * Starts out expired, since expiryTime equals the time of construction.
     */
    var expiryTime: Long = timeProvider.currentTime

    /**
     * Updates the session based on the given state
     * Updating a session saves or deletes the stored
     * ValidActivationDomain, updates the expiry time
     * and updates session status
     * @returns True if the state has changed, false otherwise
     */
    fun updateState(activationState: ActivationState): Boolean {
        // Shadows the property; it is written back only after storage is updated.
        var expiryTime = timeProvider.currentTime
        val prevStatus = status
        status = when (activationState) {
            is ActivationValid -> {
                // validFor is added as is, so it must use currentTime's unit; for example, 1,000
                // plus 3,600,000 gives 3,601,000.
                expiryTime += activationState.response.validFor
                val capabilities = activationState.response.capabilities.toSet()
                storage.saveActivation(
                    credentials,
                    ValidActivationDomain(
                        capabilities,
                        expiryTime
                    )
                )
                ActivationStatus.Valid(activationState.response.capabilities.toSet())
            }
            else -> {
                storage.deleteActivation(credentials)
                ActivationStatus.Invalid
            }
        }
        this.expiryTime = expiryTime
        return prevStatus != status
    }

    /**
     * Helper function to determine if this session has expired
     */
    fun isExpired(): Boolean {
        // Inclusive: the session counts as expired exactly at expiryTime.
        return timeProvider.currentTime >= expiryTime
    }

    /**
     * Used to invalidate a session, sets the state to invalid
     * @returns True if the state has changed, false otherwise
     */
    fun invalidate(): Boolean {
        // Unlike updateState, this leaves storage and expiryTime untouched.
        val prevStatus = status
        status = ActivationStatus.Invalid
        return prevStatus != status
    }

    /**
     * Updates the expiry time, in the case of a valid session
     * with a present stored ValidActivationDomain the expiryTime
     * becomes now plus the grace period, otherwise now
     */
    fun updateExpiry() {
        // For example, now 5,000 plus a 60,000 grace period gives 65,000; without a stored record
        // the session expires at once.
        expiryTime = if (status is ActivationStatus.Valid) {
            val storedSession = storage.loadActivation(credentials)
            if (storedSession != null) timeProvider.currentTime + gracePeriodMillis
            else timeProvider.currentTime
        } else {
            timeProvider.currentTime
        }
    }

    /**
     * Sets this session to be valid with all features
     * unlocked
     * @returns True if the state has changed, false otherwise
     */
    fun unlockAllFeatures(): Boolean {
        // Only status changes; storage and expiryTime stay as they were.
        val prevStatus = status
        status = ActivationStatus.Valid(ActivationResponse.Capability.allFeaturesUnlocked)
        return prevStatus != status
    }
}

/*
 * Suspends until the activations manager reports back from initialization, which is started with
 * the configured license key and secret.
 */
package com.syremex.predictive.sdk.activation

import co.quavinia.syremex.lib.api.LibraryConfiguration
import co.quavinia.syremex.services.activations.models.ActivationCredentials
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class InitializeActivationLambda(
    internal val checker: ActivationChecker,
    internal val configuration: LibraryConfiguration,
    internal val called: AtomicBoolean
) {
    /**
     * The three callbacks act the same way. Each resumes with true only if it switches called from
     * true to false, so at most one resume happens even if several callbacks fire. Callers must
     * set called to true beforehand.
     */
    suspend operator fun invoke() = suspendCoroutine<Boolean> { continuation ->
        checker.manager?.initialize(
            ActivationCredentials(configuration.license.licenseKey(), configuration.license.licenseSecret()),
            "1.2.0",
            { if (called.compareAndSet(true, false)) continuation.resume(true) },
            { if (called.compareAndSet(true, false)) continuation.resume(true) },
            { if (called.compareAndSet(true, false)) continuation.resume(true) })
    }

}

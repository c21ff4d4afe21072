/*
 * Starts activation checking and language loading, then serves current-word, swipe and next-word
 * predictions. Each prediction call first awaits validateActivation and returns a failed Result if
 * activation fails. Otherwise it copies the model TypingContext and LayoutPoints into the engine's
 * own types and takes ApiManager's shared lock for up to 10 units of
 * TimeoutConfig.LOCK_TIMEOUT_UNIT. It then queries the wrapper's syremexLib and maps the engine
 * Candidates back through CandidateMapper. A busy lock or a null library gives a successful empty
 * list, not a failure.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.engine.lib.Candidate
import co.quavinia.syremex.lib.api.LibraryConfiguration
import co.quavinia.syremex.lib.model.LanguageFile
import co.quavinia.syremex.lib.model.LayoutPoint
import co.quavinia.syremex.lib.model.TypingContext
import co.quavinia.syremex.services.activations.ActivationsManager
import com.syremex.predictive.sdk.activation.ActivationChecker
import com.syremex.predictive.sdk.activation.InitializeActivationLambda
import com.syremex.predictive.sdk.candidates.TimeoutConfig
import com.syremex.predictive.sdk.candidates.CandidateMapper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class PredictionFacade(
    private val apiManager: ApiManager,
    val activationsController: ActivationChecker,
) {

    /**
     * Activation runs in the background: pendingStatus is a Deferred started on Dispatchers.IO and
     * not awaited here. loadLanguage therefore proceeds at once and may finish before activation
     * does.
     */
    fun initialize(languageFile: LanguageFile, libraryConfiguration: LibraryConfiguration) {
        with(activationsController) {
            // Passed to InitializeActivationLambda as a thread-safe flag; this method does not
            // read it again.
            val activated = AtomicBoolean(true)
            // Each call to initialize replaces any earlier manager with a new one, built from the
            // checker's context and its validity and invalid-status constants.
            manager = ActivationsManager(
                context,
                ActivationChecker.VALIDITY_MILLIS,
                ActivationChecker.INVALID_STATUS
            )
            // The Deferred's value is the manager's activationStatus, read after the lambda
            // finishes. It falls back to INVALID_STATUS if manager is null by then.
            pendingStatus = CoroutineScope(Dispatchers.IO).async {
                InitializeActivationLambda(this@with, libraryConfiguration, activated)()
                manager?.activationStatus ?: ActivationChecker.INVALID_STATUS
            }
        }
        // Runs on the calling thread under ApiManager's lock and does not depend on the activation
        // result.
        apiManager.loadLanguage(languageFile, libraryConfiguration)
    }

    suspend fun currentWordPredictions(
        typingContext: TypingContext,
        currentWordTaps: List<LayoutPoint>
    ): Result<List<co.quavinia.syremex.lib.model.Candidate>> {
        // Activation is checked before any conversion or locking, so a failed check costs no lock
        // wait.
        val validation = validateActivation()
        if (validation.isFailure) {
            return Result.failure(validation.exceptionOrNull() ?: IllegalStateException("License not valid"))
        }
        // The model and engine types are distinct classes, so the context and cursor range are
        // copied field by field.
        val apiTypingContext = co.quavinia.engine.lib.TypingContext(
            context = typingContext.context,
            cursorStart = typingContext.cursorStart,
            cursorEnd = typingContext.cursorEnd
        )
        // Each tap keeps its x, y and timestamp, and map preserves the tap order.
        val apiLayoutPoints = currentWordTaps.map { layoutPoint ->
            co.quavinia.engine.lib.LayoutPoint(
                x = layoutPoint.x,
                y = layoutPoint.y,
                timestamp = layoutPoint.timestamp
            )
        }
        var candidates: List<Candidate>? = null
        // If the lock isn't acquired, candidates stays null and the method still returns success
        // with an empty list.
        if (apiManager.lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(apiManager.wrapper) {
                    // With no taps, the context-only overload is used. A null syremexLib gives an
                    // empty list rather than a failure.
                    candidates = (if (apiLayoutPoints.isEmpty()) this.syremexLib?.currentWordPredictions(
                        apiTypingContext
                    ) else this.syremexLib?.currentWordPredictions(
                        apiTypingContext,
                        apiLayoutPoints
                    )).orEmpty()
                }
            } finally {
                apiManager.lock.unlock()
            }
        }
        // convertCandidates turns the engine Candidate objects back into the model Candidate type
        // that callers receive.
        return Result.success(CandidateMapper.convertCandidates(candidates.orEmpty()))
    }

    /**
     * Same flow as currentWordPredictions, except that the points always go to the swipe call,
     * even when the list is empty.
     */
    suspend fun swipePredictions(
        typingContext: TypingContext,
        points: List<LayoutPoint>
    ): Result<List<co.quavinia.syremex.lib.model.Candidate>> {
        val validation = validateActivation()
        if (validation.isFailure) {
            return Result.failure(validation.exceptionOrNull() ?: IllegalStateException("License not valid"))
        }
        val apiTypingContext = co.quavinia.engine.lib.TypingContext(
            context = typingContext.context,
            cursorStart = typingContext.cursorStart,
            cursorEnd = typingContext.cursorEnd
        )
        val apiLayoutPoints = points.map { layoutPoint ->
            co.quavinia.engine.lib.LayoutPoint(
                x = layoutPoint.x,
                y = layoutPoint.y,
                timestamp = layoutPoint.timestamp
            )
        }
        var candidates: List<Candidate>? = null
        if (apiManager.lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(apiManager.wrapper) {
                    // orEmpty acts on the whole safe-call result, so a null syremexLib also gives
                    // an empty list here.
                    candidates = syremexLib?.swipePredictions(
                        apiTypingContext,
                        apiLayoutPoints
                    ).orEmpty()
                }
            } finally {
                apiManager.lock.unlock()
            }
        }
        return Result.success(CandidateMapper.convertCandidates(candidates.orEmpty()))
    }

    /**
     * Predicts the following word from the typing context alone, so there are no taps to convert.
     */
    suspend fun nextWordPredictions(
        typingContext: TypingContext
    ): Result<List<co.quavinia.syremex.lib.model.Candidate>> {
        val validation = validateActivation()
        if (validation.isFailure) {
            return Result.failure(validation.exceptionOrNull() ?: IllegalStateException("License not valid"))
        }
        val apiTypingContext = co.quavinia.engine.lib.TypingContext(
            context = typingContext.context,
            cursorStart = typingContext.cursorStart,
            cursorEnd = typingContext.cursorEnd
        )
        var candidates: List<Candidate>? = null
        if (apiManager.lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                candidates = apiManager.wrapper.syremexLib?.nextWordPredictions(apiTypingContext).orEmpty()
            } finally {
                apiManager.lock.unlock()
            }
        }
        return Result.success(CandidateMapper.convertCandidates(candidates.orEmpty()))
    }

    /**
     * Checks the activation state on the IO dispatcher before any prediction is served.
     */
    suspend fun validateActivation(): Result<Unit> = withContext(Dispatchers.IO) {
        // map { } discards the gate's value and keeps only its success or its exception.
        ActivationGateLambda(this@PredictionFacade)().map { }
    }

}

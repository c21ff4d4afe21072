/*
 * Wraps a PredictionFacade and an ApiManager behind one entry point. The suspend overloads return
 * the facade's Result. The listener overloads launch the matching prediction lambda in a private
 * scope on Dispatchers.Default and return its Job. Pack metadata calls are delegated straight to
 * the ApiManager, the same instance the facade uses. Selected labels become tap points through the
 * Custom keys stored by initialize, so before initialize, or with an Embedded layout, every label
 * list maps to no points.
 */
package co.quavinia.syremex.lib.api

import android.content.Context
import co.quavinia.syremex.lib.model.Candidate
import co.quavinia.syremex.lib.model.LanguageFile
import co.quavinia.syremex.lib.model.LayoutKey
import co.quavinia.syremex.lib.model.LayoutPoint
import co.quavinia.syremex.lib.model.LayoutType
import co.quavinia.syremex.lib.model.TypingContext
import co.quavinia.syremex.services.interfaces.ServicesEngineInterface
import com.syremex.predictive.sdk.activation.ActivationChecker
import com.syremex.predictive.sdk.prediction.ApiManager
import com.syremex.predictive.sdk.prediction.LanguageLoader
import com.syremex.predictive.sdk.prediction.PredictionFacade
import com.syremex.predictive.sdk.prediction.UndeliverableErrorHandler
import com.syremex.predictive.sdk.prediction.currentWordPredictionLambda
import com.syremex.predictive.sdk.prediction.currentWordPredictionListLambda
import com.syremex.predictive.sdk.prediction.nextWordPredictionLambda
import com.syremex.predictive.sdk.prediction.swipePredictionListLambda
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK's entry point: loads a language pack, activates the licence and serves word predictions
 * once the licence is valid. The pack metadata calls answer null until a pack is loaded.
 */
class SyremexLib private constructor(
    context: Context,
    internal val apiManager: ApiManager
) : ServicesEngineInterface by apiManager {

    /**
     * Builds the native-library holder, language loader and ApiManager from the context; the
     * private constructor lets one ApiManager feed both the facade and the delegation.
     */
    constructor(context: Context) : this(context, ApiManager(LanguageLoader(NativeLibraryHolder(context))))

    internal val facade = PredictionFacade(apiManager, ActivationChecker(context))
    /**
     * SupervisorJob keeps one failed listener call from cancelling the scope and the calls running
     * beside it; nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keys of a Custom layout, where selected texts are looked up.
     */
    private var keys: List<LayoutKey> = emptyList()

    init {
        // Process-wide: lost activation failures are logged instead of reaching the uncaught
        // handler.
        RxJavaPlugins.setErrorHandler(UndeliverableErrorHandler)
    }

    /**
     * Starts the licence activation in the background and loads the pack with its layout; an
     * invalid pack file throws IllegalArgumentException("Language file not valid").
     */
    fun initialize(languageFile: LanguageFile, configuration: LibraryConfiguration) {
        // keys is replaced on every initialize, before the facade starts, so a re-initialize with
        // an Embedded layout empties it.
        keys = (configuration.language.layoutType() as? LayoutType.Custom)?.keys.orEmpty()
        facade.initialize(languageFile, configuration)
    }

    suspend fun currentWordPrediction(typingContext: TypingContext?): Result<List<Candidate>> =
        facade.currentWordPredictions(typingContext ?: EMPTY_CONTEXT, emptyList())

    /**
     * The selected texts are key labels, tapped in order at the centres of their keys.
     */
    suspend fun currentWordPrediction(typingContext: TypingContext?, selectedTexts: List<String>): Result<List<Candidate>> =
        facade.currentWordPredictions(typingContext ?: EMPTY_CONTEXT, pointsOf(selectedTexts))

    /**
     * The selected texts are the labels of the keys the swipe passed, in order.
     */
    suspend fun swipePrediction(typingContext: TypingContext?, selectedTexts: List<String>): Result<List<Candidate>> =
        facade.swipePredictions(typingContext ?: EMPTY_CONTEXT, pointsOf(selectedTexts))

    suspend fun nextWordPrediction(typingContext: TypingContext?): Result<List<Candidate>> =
        facade.nextWordPredictions(typingContext ?: EMPTY_CONTEXT)

    /**
     * Returns at once; cancelling the returned Job cancels the launched lambda call.
     */
    fun currentWordPrediction(typingContext: TypingContext?, listener: Listener): Job =
        scope.launch { currentWordPredictionLambda(this@SyremexLib, typingContext, listener) }

    fun currentWordPrediction(typingContext: TypingContext?, selectedTexts: List<String>, listener: Listener): Job =
        scope.launch { currentWordPredictionListLambda(this@SyremexLib, typingContext, selectedTexts, listener) }

    fun swipePrediction(typingContext: TypingContext?, selectedTexts: List<String>, listener: Listener): Job =
        scope.launch { swipePredictionListLambda(this@SyremexLib, typingContext, selectedTexts, listener) }

    fun nextWordPrediction(typingContext: TypingContext?, listener: Listener): Job =
        scope.launch { nextWordPredictionLambda(this@SyremexLib, typingContext, listener) }

    /**
     * Adds words to the loaded pack's dictionary; dropped when no pack is loaded.
     */
    fun addUserWords(words: List<String?>) = apiManager.addUserWords(ArrayList(words))

    /**
     * ArrayList(words) copies the caller's list, null entries included, before it reaches the
     * ApiManager.
     */
    fun removeUserWords(words: List<String?>) = apiManager.removeUserWords(ArrayList(words))

    /**
     * Labels without a key in the layout are skipped; the points are 1 ms apart.
     */
    private fun pointsOf(selectedTexts: List<String>): List<LayoutPoint> {
        // One clock reading serves the whole gesture, so points are spaced by index, not by real
        // time: three found labels at time T get T, T+1 and T+2.
        val start = System.currentTimeMillis()
        // A label goes to the first key listing it, and unmatched labels are dropped before
        // indexing, so timestamps stay consecutive. Example: rect x 10, y 20, width 40, height 60
        // gives the centre (30, 50).
        return selectedTexts.mapNotNull { label -> keys.firstOrNull { label in it.labels } }
            .mapIndexed { i, key ->
                LayoutPoint(key.rect.x + key.rect.width / 2, key.rect.y + key.rect.height / 2, start + i)
            }
    }

    private companion object {
        /**
         * Empty text with the cursor at 0, sent in place of a null context.
         */
        val EMPTY_CONTEXT = TypingContext("", 0, 0)
    }
}

/*
 * Robolectric tests of the SyremexLib facade against a local LicenceServer. They cover pack
 * loading and metadata, user words, signed activation requests, stored activations, prediction
 * refusal without a valid licence, the RxJava error handler and candidate mapping. setUp points
 * ActivationClient at the server through its URL property; tearDown closes the server and resets
 * RxJava's global plugins, which creating a SyremexLib changes. engine() reaches the loaded engine
 * and fails when none is loaded.
 */
package co.quavinia.syremex.lib.api

import android.content.Context
import co.quavinia.licenceserver.LicenceServer
import co.quavinia.syremex.lib.model.Candidate
import co.quavinia.syremex.lib.model.CandidateType
import co.quavinia.syremex.lib.model.KeyRect
import co.quavinia.syremex.lib.model.LanguageFile
import co.quavinia.syremex.lib.model.LayoutKey
import co.quavinia.syremex.lib.model.LayoutType
import co.quavinia.syremex.lib.model.Replacement
import co.quavinia.syremex.lib.model.TypingContext
import co.quavinia.syremex.services.activations.ActivationsManager
import co.quavinia.syremex.services.activations.models.ActivationCredentials
import co.quavinia.syremex.services.activations.models.ActivationRequest
import co.quavinia.syremex.services.activations.models.ActivationResponse.Capability.CORESDK
import co.quavinia.syremex.services.activations.models.ActivationStatus
import co.quavinia.syremex.services.activations.models.ValidActivationDomain
import com.google.gson.Gson
import com.syremex.predictive.sdk.candidates.CandidateMapper
import com.syremex.services.library.activation.ActivationClient
import com.syremex.services.library.activation.ActivationFileStorage
import com.syremex.services.library.activation.Md5Util
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import co.quavinia.engine.lib.Candidate as EngineCandidate
import co.quavinia.engine.lib.CandidateType as EngineType
import co.quavinia.engine.lib.Replacement as EngineReplacement

@RunWith(RobolectricTestRunner::class)
class SyremexLibTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LicenceServer()
    private val credentials = ActivationCredentials("key-1", "secret-1")
    private val storage = ActivationFileStorage(context)
    private val asset = "syremex/en.pack"
    /**
     * The header lines up to the blank line back the expected metadata (version 2.1, default
     * qwerty, keyboards qwerty and azerty); the words hello, help and world follow.
     */
    private val pack = "#syremex-pack\nversion=2.1\ndefault=qwerty\nkeyboards=qwerty,azerty\n\nhello\nhelp\nworld\n"

    private fun config(layout: LayoutType) = LibraryConfiguration(object : LicenseConfiguration {
        override fun licenseKey() = credentials.key
        override fun licenseSecret() = credentials.secret
    }, LanguageConfiguration { layout })

    /**
     * Always writes the same file, so each call replaces the previous pack and returns its path.
     */
    private fun packFile(text: String) = File(context.filesDir, "test.pack").apply { writeText(text) }.path

    private fun engine(lib: SyremexLib) = lib.apiManager.wrapper.syremexLib!!

    @Before
    fun setUp() {
        System.setProperty(ActivationClient.URL_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ActivationClient.URL_PROPERTY)
        RxJavaPlugins.reset()
    }

    @Test
    fun filePack_embeddedLayoutByName_metadataFromPackOnlyOnceLoaded() {
        val lib = SyremexLib(context)
        val path = packFile(pack)
        // Metadata stays null before initialize, even for a readable pack path.
        assertNull(lib.defaultKeyboardName(path))
        assertNull(lib.resourceKeyboardNames(path))

        lib.initialize(LanguageFile.File(path), config(LayoutType.Embedded("azerty")))

        // Embedded("azerty") selects a keyboard named in the pack instead of the pack's default.
        assertEquals("azerty", engine(lib).layoutName)
        assertEquals("qwerty", lib.defaultKeyboardName(path))
        assertEquals("2.1", lib.languagePackVersion(path))
        assertArrayEquals(arrayOf("qwerty", "azerty"), lib.resourceKeyboardNames(path))
    }

    @Test
    fun assetPack_customKeysCentred_metadataByDescriptor() {
        val lib = SyremexLib(context)
        val afd = context.assets.openFd(asset)
        assertNull(lib.languagePackVersionFD(afd.fileDescriptor, afd.startOffset, afd.length))

        val key = LayoutKey(listOf("h"), KeyRect(10f, 0f, 30f, 40f))
        lib.initialize(LanguageFile.Asset(asset), config(LayoutType.Custom(listOf(key))))

        val rect = engine(lib).layoutKeys.single().rect
        // The key is moved to its centre: x 10 + 30/2 = 25 and y 0 + 40/2 = 20, with the size
        // unchanged.
        assertEquals(listOf(25f, 20f, 30f, 40f), listOf(rect.x, rect.y, rect.width, rect.height))
        assertEquals("qwerty", lib.defaultKeyboardFDName(afd.fileDescriptor, afd.startOffset, afd.length))
        // The asset pack has its own header: version 1.0.0 and a third keyboard, dvorak.
        assertEquals("1.0.0", lib.languagePackVersionFD(afd.fileDescriptor, afd.startOffset, afd.length))
        assertArrayEquals(arrayOf("qwerty", "azerty", "dvorak"),
            lib.resourceKeyboardFDNames(afd.fileDescriptor, afd.startOffset, afd.length))
    }

    @Test
    fun invalidPack_failsAndLoadsNothing() {
        val lib = SyremexLib(context)
        val e = assertThrows(IllegalArgumentException::class.java) {
            // Unlike the valid pack, this text lacks the "#syremex-pack" first line and the blank
            // separator line.
            lib.initialize(LanguageFile.File(packFile("version=1\nhello\n")), config(LayoutType.Embedded(null)))
        }
        assertEquals("Language file not valid", e.message)
        // A valid path still gives null afterwards, showing that the failed call loaded nothing.
        assertNull(lib.defaultKeyboardName(packFile(pack)))
    }

    @Test
    fun userWords_reachLoadedEngine_droppedWithoutPack() {
        val lib = SyremexLib(context)
        lib.addUserWords(listOf("zebra"))
        // Words given before any pack are dropped and create no engine.
        assertNull(lib.apiManager.wrapper.syremexLib)

        lib.initialize(LanguageFile.File(packFile(pack)), config(LayoutType.Embedded(null)))
        lib.addUserWords(listOf("zebra", null))
        lib.removeUserWords(listOf("help"))

        // The null was skipped and the first zebra was dropped, so the pack's words minus help are
        // followed by one zebra.
        assertEquals(listOf("hello", "world", "zebra"), engine(lib).words)
    }

    @Test
    fun initialize_sendsSignedActivation_refusalInvalidatesAndDeletesStored() {
        storage.saveActivation(credentials, ValidActivationDomain(setOf(CORESDK), 0L))
        assertNotNull(storage.loadActivation(credentials))
        val lib = SyremexLib(context)

        lib.initialize(LanguageFile.Asset(asset), config(LayoutType.Embedded(null)))
        // Waits for the server's answer to the activation that initialize started.
        val status = runBlocking { lib.facade.activationsController.pendingStatus!!.await() }

        assertEquals(ActivationStatus.Invalid, status)
        // The refusal also deleted the activation saved at the start.
        assertNull(storage.loadActivation(credentials))
        val body = server.requests.first()
        val request = Gson().fromJson(body, ActivationRequest::class.java)
        assertEquals(listOf("key-1", "1.2.0", context.packageName), listOf(request.key, request.version, request.appId))
        // Re-signing with the signature cleared must reproduce the request, so the signature
        // covers every other field and is keyed by the secret, which the body never carries.
        assertEquals(request.copy(signature = null).sign("secret-1"), request)
        assertFalse(body.contains("secret-1"))
    }

    @Test
    fun networkError_keepsStatus() {
        // A server closed at once leaves a URL that nobody answers, forcing a network error.
        System.setProperty(ActivationClient.URL_PROPERTY, LicenceServer().apply { close() }.url)
        val manager = ActivationsManager(context, 60_000, ActivationStatus.Invalid)
        val error = CountDownLatch(1)
        // Only the third callback may run, on the network error; either of the others fails the
        // test.
        manager.initialize(credentials, "1.2.0", { fail() }, { fail() }, { error.countDown() })
        assertTrue(error.await(20, TimeUnit.SECONDS))
        // The error leaves the status the manager started with.
        assertEquals(ActivationStatus.Invalid, manager.activationStatus)
    }

    @Test
    fun expiredStoredActivation_serverUnreachable_predictionsRefused() {
        System.setProperty(ActivationClient.URL_PROPERTY, LicenceServer().apply { close() }.url)
        // With no server reachable, the stored activation with time 0 must not allow predictions.
        storage.saveActivation(credentials, ValidActivationDomain(setOf(CORESDK), 0L))
        val lib = SyremexLib(context)
        lib.initialize(LanguageFile.Asset(asset), config(LayoutType.Embedded(null)))
        val typing = TypingContext("hel", 3, 3)

        val results = runBlocking {
            listOf(lib.currentWordPrediction(typing), lib.swipePrediction(typing, listOf("h")), lib.nextWordPrediction(typing))
        }

        assertEquals(List(3) { "License not valid" }, results.map { it.exceptionOrNull()?.message })
        // The engine was never asked, so the refusal happens before it.
        assertEquals(0, engine(lib).predictionCalls)
    }

    @Test
    fun fileStorage_roundTripsPerCredentials_failsClosed() {
        val stored = ValidActivationDomain(setOf(CORESDK), 123L)
        storage.saveActivation(credentials, stored)
        // The file is named by the MD5 of the key followed by the secret, so each credential pair
        // has its own file.
        val file = File(context.filesDir, "activations/" + Md5Util.md5("key-1secret-1"))

        assertEquals(stored, storage.loadActivation(credentials))
        // The capability name does not appear in plain text in the stored file.
        assertFalse(file.readText().contains("CORESDK"))
        assertNull(storage.loadActivation(ActivationCredentials("key-1", "secret-2")))
        // Replacing the file with plain JSON plus one space must make loading return null.
        file.writeText(Gson().toJson(stored) + " ")
        assertNull(storage.loadActivation(credentials))
    }

    @Test
    fun predictions_answerLicenseNotValid_withinCheckerTime_withoutEngine() {
        val lib = SyremexLib(context)
        val key = LayoutKey(listOf("h"), KeyRect(0f, 0f, 10f, 10f))
        lib.initialize(LanguageFile.Asset(asset), config(LayoutType.Custom(listOf(key))))
        val typing = TypingContext("say hel", 7, 7)
        val errors = CopyOnWriteArrayList<Throwable>()
        val listener = object : Listener {
            override fun onSuccess(candidates: List<Candidate>) = fail()
            override fun onError(t: Throwable) { errors.add(t) }
        }

        // Five calls: the callback form (joined), the suspend forms, and null typing contexts;
        // each must return within 5 s.
        val calls = listOf<suspend () -> Any>({ lib.swipePrediction(typing, listOf("h"), listener).join() },
            { lib.currentWordPrediction(typing) }, { lib.currentWordPrediction(null, listOf("h")) },
            { lib.swipePrediction(typing, listOf("h")) }, { lib.nextWordPrediction(null) })
        val results = runBlocking {
            calls.map { call ->
                val start = System.currentTimeMillis()
                // 5 s is half the engine lock's 10 s wait, so a refusal must not come from waiting
                // on that lock.
                call().also { assertTrue(System.currentTimeMillis() - start < 5000) }
            }
        }.filterIsInstance<Result<*>>()

        val failures = results.map { it.exceptionOrNull()?.message } + errors.map { it.message }
        // Four results plus one listener error make the five refusals.
        assertEquals(List(5) { "License not valid" }, failures)
        assertEquals(0, engine(lib).predictionCalls)
    }

    @Test
    fun undeliverableErrorHandler_registered_logsLostErrorsOnly() {
        SyremexLib(context)
        val handler = RxJavaPlugins.getErrorHandler()!!
        handler.accept(UndeliverableException(IOException("lost activation")))
        // The handler logs an UndeliverableException but throws for any other error.
        assertThrows(RuntimeException::class.java) { handler.accept(IllegalStateException("bug")) }
    }

    @Test
    fun candidateMapper_keepsOrder_grammarBecomesOther() {
        // The engine's GRAMMAR type becomes OTHER; word, score, replacements and list order are
        // kept.
        val mapped = CandidateMapper.convertCandidates(listOf(
            EngineCandidate("their", EngineType.GRAMMAR, 0.9f, listOf(EngineReplacement("there", "their", 4, 9))),
            EngineCandidate("hello", EngineType.COMPLETION, 0.5f, emptyList())))
        assertEquals(listOf(
            Candidate("their", CandidateType.OTHER, 0.9f, listOf(Replacement("there", "their", 4, 9))),
            Candidate("hello", CandidateType.COMPLETION, 0.5f, emptyList())), mapped)
    }
}

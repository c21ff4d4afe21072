package com.syremex.services.library.activation

import co.quavinia.syremex.services.activations.models.ActivationCredentials
import co.quavinia.syremex.services.activations.models.ActivationRequest
import co.quavinia.syremex.services.activations.models.ActivationResponse
import co.quavinia.syremex.services.activations.models.ActivationResponse.Capability.CORESDK
import co.quavinia.syremex.services.activations.models.ActivationStatus
import co.quavinia.syremex.services.activations.models.ValidActivationDomain
import co.quavinia.syremex.services.time.DefaultTimeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivationRulesTest {

    private var now = 1_000L
    private val clock = object : DefaultTimeProvider() {
        override val currentTime get() = now
    }
    private val storage = ActivationFileStorage(RuntimeEnvironment.getApplication())
    private val session = ActivationSession(ActivationStatus.Invalid, 60_000, storage, clock).apply {
        credentials = ActivationCredentials("key", "secret")
    }
    private val valid = ActivationValid(ActivationResponse(3_600_000, listOf(CORESDK)))

    @Test
    fun validAnswer_savesActivation_expiresAfterValidFor() {
        assertTrue(session.isExpired())
        assertTrue(session.updateState(valid))

        assertEquals(ActivationStatus.Valid(setOf(CORESDK)), session.status)
        assertEquals(ValidActivationDomain(setOf(CORESDK), 3_601_000), storage.loadActivation(session.credentials))
        now = 3_600_999
        assertFalse(session.isExpired())
        now = 3_601_000
        assertTrue(session.isExpired())
        assertFalse(session.updateState(valid))
    }

    @Test
    fun networkError_graceOnlyForValidSessionWithStoredActivation() {
        session.updateExpiry()
        assertEquals(1_000, session.expiryTime)

        session.updateState(valid)
        now = 5_000
        session.updateExpiry()
        assertEquals(65_000, session.expiryTime)

        storage.deleteActivation(session.credentials)
        session.updateExpiry()
        assertEquals(5_000, session.expiryTime)
    }

    @Test
    fun refusalOrUnknownAnswer_invalidatesAndDeletesStored() {
        for (answer in listOf(ActivationInvalid("refused"), ActivationUnknown("server error"))) {
            session.updateState(valid)
            now += 10
            assertTrue(session.updateState(answer))
            assertEquals(ActivationStatus.Invalid, session.status)
            assertNull(storage.loadActivation(session.credentials))
            assertEquals(now, session.expiryTime)
        }
    }

    @Test
    fun invalidate_reportsChangeOnce_keepsStoredActivation() {
        session.updateState(valid)
        assertTrue(session.invalidate())
        assertFalse(session.invalidate())
        assertNotNull(storage.loadActivation(session.credentials))
    }

    @Test
    fun requestSignature_keyedBySecret_coversTheFields() {
        val request = ActivationRequest("trans", "key", "client", "app", "1.2.0")
        val signature = request.sign("secret").signature!!

        assertTrue(signature.matches(Regex("[0-9a-f]{64}")))
        assertEquals(signature, request.sign("secret").signature)
        assertNotEquals(signature, request.sign("other").signature)
        assertNotEquals(signature, request.copy(version = "1.2.1").sign("secret").signature)
    }
}

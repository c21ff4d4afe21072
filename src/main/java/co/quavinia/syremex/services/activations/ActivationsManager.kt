/*
 * Holds one ActivationSession built from the initial status, grace period, file storage and clock,
 * and drives it through callbacks supplied to initialize. Until initialize runs, the version is
 * empty and the three callbacks do nothing, so it must come before performActivationIfNeeded for
 * any answer to be seen. Every public method and the status getter share this instance's lock, as
 * do the callbacks they invoke.
 */
package co.quavinia.syremex.services.activations

import android.content.Context
import android.provider.Settings
import co.quavinia.syremex.services.activations.models.ActivationCredentials
import co.quavinia.syremex.services.activations.models.ActivationStatus
import co.quavinia.syremex.services.time.DefaultTimeProvider
import com.syremex.services.library.activation.ActivationClient
import com.syremex.services.library.activation.ActivationFileStorage
import com.syremex.services.library.activation.ActivationSession
import com.syremex.services.library.activation.ActivationState
import com.syremex.services.library.activation.NetworkErrorListener
import com.syremex.services.library.activation.NetworkStateListener
import com.syremex.services.library.context.AppContextProvider
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Runs the licence activation of one session: requests it on the RxJava io scheduler and applies
 * the answer (onUpdate) or the network failure (onUpdateError) to the session. Session fields are
 * written on the io thread and read from coroutines, so every access is synchronized.
 */
internal class ActivationsManager(
    context: Context,
    gracePeriodMillis: Long,
    initialStatus: ActivationStatus
) {
    private val appContext = AppContextProvider.getContext(context)
    private val storage = ActivationFileStorage(appContext)
    private val timeProvider = DefaultTimeProvider()
    private val session = ActivationSession(initialStatus, gracePeriodMillis, storage, timeProvider)
    /**
     * Lazy, so ANDROID_ID is read and the client built on the first activation, inside the locked
     * activate, not at construction.
     */
    private val client by lazy { ActivationClient(appContext.packageName, androidId()) }
    private var version = ""
    /**
     * The latest request's subscription; activate starts a new one only when this is null or
     * disposed.
     */
    private var inFlight: Disposable? = null
    private var onValid: () -> Unit = {}
    private var onInvalid: () -> Unit = {}
    private var onError: () -> Unit = {}

    /**
     * Synchronized so a coroutine reading the status sees the latest write made under the lock.
     */
    val activationStatus: ActivationStatus
        @Synchronized get() = session.status

    /**
     * Keeps the credentials and version for later activations, restores a stored activation only
     * while it is unexpired (an expired one leaves the initial status, and the server decides),
     * then activates if the session has expired; a restored activation answers onValid at once.
     */
    @Synchronized
    fun initialize(
        credentials: ActivationCredentials,
        version: String,
        onValid: () -> Unit,
        onInvalid: () -> Unit,
        onError: () -> Unit
    ) {
        this.version = version
        this.onValid = onValid
        this.onInvalid = onInvalid
        this.onError = onError
        session.credentials = credentials
        // Example: a stored activation expiring at 5000 with the clock at 4000 is restored as
        // Valid until 5000; with the clock at 6000 it is skipped.
        storage.loadActivation(credentials)?.takeIf { it.expiryTime > timeProvider.currentTime }?.let {
            session.status = ActivationStatus.Valid(it.capabilities)
            session.expiryTime = it.expiryTime
        }
        // activate only starts the request and returns; its answer reaches the callbacks later,
        // through onUpdate or onUpdateError.
        if (session.isExpired()) activate() else onValid()
    }

    /**
     * Starts an activation when the session has expired; does not wait for the answer.
     */
    @Synchronized
    fun performActivationIfNeeded() {
        if (session.isExpired()) activate()
    }

    /**
     * One request at a time: while one is in flight, further calls are ignored.
     */
    @Synchronized
    private fun activate() {
        if (inFlight?.isDisposed == false) return
        // fromCallable defers the blocking client call until subscription, and subscribeOn moves
        // it to the io scheduler, so the lock is released before the network call runs.
        inFlight = Single.fromCallable { client.activate(session.credentials, version) }
            .subscribeOn(Schedulers.io())
            .subscribe(NetworkStateListener(this), NetworkErrorListener(this))
    }

    /**
     * Valid saves the activation until now plus validFor; anything else (a refusal, or 1xx/5xx)
     * deletes the stored activation and makes the session Invalid.
     */
    @Synchronized
    fun onUpdate(state: ActivationState) {
        session.updateState(state)
        // Callbacks run with this manager's lock held, so they must not wait on another thread
        // that needs it.
        if (session.status is ActivationStatus.Valid) onValid() else onInvalid()
    }

    /**
     * The status stays; a Valid session with a stored activation gets the grace period, any other
     * expires now.
     */
    @Synchronized
    fun onUpdateError(error: Throwable) {
        session.updateExpiry()
        onError()
    }

    private fun androidId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

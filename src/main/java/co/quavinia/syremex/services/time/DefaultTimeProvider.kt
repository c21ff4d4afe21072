package co.quavinia.syremex.services.time

/**
 * The clock of the activation session.
 */
open class DefaultTimeProvider {
    /**
     * Now, in milliseconds; read from the clock on every access.
     */
    open val currentTime: Long
        get() = System.currentTimeMillis()
}

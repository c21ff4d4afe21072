/*
 * Holds the time unit paired with the engine lock's timeout as one shared constant.
 */
package com.syremex.predictive.sdk.candidates

import java.util.concurrent.TimeUnit

object TimeoutConfig {
    /**
     * Unit of the engine lock's 10-unit wait: a load or prediction waits up to 10 s for another.
     */
    val LOCK_TIMEOUT_UNIT: TimeUnit = TimeUnit.SECONDS
}

package com.syremex.services.library.activation

/**
 * Marks a store of valid activations (see ActivationFileStorage).
 */
internal interface ActivationStorage

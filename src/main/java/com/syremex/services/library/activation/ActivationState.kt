package com.syremex.services.library.activation

/**
 * Result of one activation request: ActivationValid, ActivationInvalid or ActivationUnknown.
 */
internal sealed class ActivationState

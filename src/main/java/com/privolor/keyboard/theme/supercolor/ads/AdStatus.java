/*
 * Constants only; their ordinals follow the declaration, CREATED first and IMPRESSION last.
 */
package com.privolor.keyboard.theme.supercolor.ads;

/**
 * The stages an ad goes through, as the loaders publish them.
 */
public enum AdStatus {
    CREATED, LOADING, READY, ERROR, CLOSED, CLICK, IMPRESSION
}

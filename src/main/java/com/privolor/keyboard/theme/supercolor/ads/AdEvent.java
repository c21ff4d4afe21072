/*
 * One constant, OPEN, emitted from BannerAdListener.onAdOpened.
 */
package com.privolor.keyboard.theme.supercolor.ads;

/**
 * User actions on a banner, published by AdmobBannerLoader.
 */
public enum AdEvent {
    OPEN
}

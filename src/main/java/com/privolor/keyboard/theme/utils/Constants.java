/*
 * Holds the app's store listing address as one shared constant.
 */
package com.privolor.keyboard.theme.utils;

public class Constants {
    public static final String STORE_URL =
            "https://play.google.com/store/apps/details?id=com.privolor.keyboard.theme.supercolor";
}

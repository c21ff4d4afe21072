/*
 * Resolves server URLs from JVM system properties, with built-in fallbacks.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;

/**
 * Where the content server is. Both URLs are settings, read from system properties, so a run or a
 * test points them at its own server; they end with '/'.
 */
public class AppSettings {

    public static final String PROP_BASE_URL = "privolor.base_url";
    public static final String PROP_CONTENT_BASE_URL = "privolor.content_base_url";

    private static final String DEFAULT_BASE_URL = "http://localhost:8765/";

    /** Base of the packages served by package name (".../res/<package>.zip"). */
    public static String getBaseUrl() {
        // Returns the property unchanged when it is set; the trailing slash is not checked here.
        return System.getProperty(PROP_BASE_URL, DEFAULT_BASE_URL);
    }

    /** Base of the resource paths that the config names (e.g. a paired wallpaper's resource). */
    public static String getContentBaseUrl(Context context) {
        // Defaults to the base URL plus "content/", so a base of B/ gives B/content/; setting this
        // property replaces both.
        return System.getProperty(PROP_CONTENT_BASE_URL, getBaseUrl() + "content/");
    }
}

/*
 * Creates the system light typeface on first request and returns that same cached instance
 * afterwards.
 */
package com.privolor.keyboard.utils;

import android.graphics.Typeface;

public class TypeFaceManager {
    private static Typeface typeface;

    /** The app's light typeface: the system "sans-serif-light" family. */
    public static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface;
    }
}

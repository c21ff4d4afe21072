/*
 * Finds a country code by trying each source in turn and upper-casing the first non-empty answer,
 * so callers get one consistent format whichever source answered.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The user's country, for country-dependent ad settings.
 */
public class GDPRHelper {

    /**
     * Upper-case ISO code: the SIM's country, else the network's, else the locale's; "" when none
     * is known.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (tm != null) {
            country = tm.getSimCountryIso();
            // An empty SIM answer is treated like null, so it falls through to the network.
            if (country == null || country.isEmpty()) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language; for example, "de"
        // becomes "DE".
        return country == null ? "" : country.toUpperCase(Locale.US);
    }
}

/*
 * Static helpers that check the manifest for SDK keys, build a content preview URL, and query
 * connectivity and the installed package count.
 */
package com.privolor.livewallpaper.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

public class Utility {

    /** Singular is on when the manifest names its API key (meta-data "singular_api_key"). */
    public static boolean isSingularEnabled(Context context) {
        return hasMetaData(context, "singular_api_key");
    }

    /** Facebook is on when the manifest names its app id, as the Facebook SDK reads it. */
    public static boolean isFacebookEnabled(Context context) {
        return hasMetaData(context, "com.facebook.sdk.ApplicationId");
    }

    private static boolean hasMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Only presence counts, whatever the value's type; a missing meta-data bundle, or this
            // package not being found, gives false.
            return metaData != null && metaData.get(key) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The preview video of a theme on the content server. */
    public static String getPreviewUrl(Context context, String shortName) {
        // For example, base "B/" and "neon" give "B/preview/neon.mp4", so the base must end with a
        // slash.
        return AppSettings.getContentBaseUrl(context) + "preview/" + shortName + ".mp4";
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network counts as offline; only the active
        // network is checked.
        return info != null && info.isConnected();
    }

    public static int getInstalledAppsCount(Context context) {
        // Flag 0 requests no extra data; on newer Android versions, the count covers only packages
        // visible to this app.
        return context.getPackageManager().getInstalledApplications(0).size();
    }
}

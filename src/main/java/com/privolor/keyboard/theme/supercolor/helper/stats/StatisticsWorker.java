/*
 * Posts a one-off install-count comparison to the main thread and logs a Firebase event when the
 * count grew.
 */
package com.privolor.keyboard.theme.supercolor.helper.stats;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.util.Utility;

/**
 * Install-count job run after an ad click: it counts the installed apps and, when there are more
 * than the stored count, reports how many were added ("installs_after_ad_click") and stores the
 * new count.
 */
public class StatisticsWorker {

    public static void enqueue(Context context) {
        final Context appContext = context.getApplicationContext();
        // Runs later on the main thread; using the application context keeps no activity alive
        // while waiting.
        new Handler(Looper.getMainLooper()).post(() -> run(appContext));
    }

    private static void run(Context context) {
        try {
            // The run counter is stored before counting apps, so runs that fail afterwards are
            // still counted.
            int runs = ThemeSettings.getInstallCountJobTotalRuns(context) + 1;
            ThemeSettings.setInstallCountJobTotalRuns(context, runs);
            int prevCount = ThemeSettings.getPrevInstallCount(context);
            int currCount = Utility.getInstalledAppsCount(context);
            // Example: a stored count of 120 and a current count of 123 logs count 3 and stores
            // 123. A stored count of zero, or no growth, logs and stores nothing.
            if (prevCount > 0 && currCount > prevCount) {
                Bundle bundle = new Bundle();
                bundle.putInt("count", currCount - prevCount);
                bundle.putInt("runs", runs);
                FirebaseAnalytics.getInstance(context).logEvent("installs_after_ad_click", bundle);
                ThemeSettings.setPrevInstallCount(context, currCount);
            }
        } catch (Exception e) {
            Log.e("StatisticsWorker", "run", e);
        }
    }
}

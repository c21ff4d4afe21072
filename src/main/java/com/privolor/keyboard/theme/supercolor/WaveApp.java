/*
 * Application class: on process start it fixes the themes folder location and registers AppState
 * for activity lifecycle callbacks, and it exposes the shared multiprocess preference store.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.livewallpaper.util.AppState;

public class WaveApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so InstalledAppRepository lookups made by
        // activities find the folder set.
        InstalledAppRepository.init(this);
        registerActivityLifecycleCallbacks(AppState.getInstance());
    }

    /** The store that the keyboard and the wallpaper processes both read. */
    public static SharedPreferences getMultiprocessPreferences(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context);
    }
}

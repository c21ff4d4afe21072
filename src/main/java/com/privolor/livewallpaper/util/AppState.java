/*
 * Keeps a single field updated from every activity lifecycle callback, so it reflects whichever
 * activity fired last, not the app as a whole.
 */
package com.privolor.livewallpaper.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The stage of the app's last active activity, kept from the activity lifecycle callbacks it is
 * registered for (null until the first callback).
 */
public class AppState implements Application.ActivityLifecycleCallbacks {
    private static final AppState INSTANCE = new AppState();

    /**
     * Volatile because the callbacks write on the main thread while other threads may read.
     * Switching from A to B fires A paused, then B created, started and resumed, then A stopped,
     * so the field ends at STOPPED while B is in front.
     */
    public volatile ActivityState activityState;

    public enum ActivityState {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED;

        public boolean isResumed() {
            return this == RESUMED;
        }
    }

    public static AppState getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityState = ActivityState.CREATED;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityState = ActivityState.STARTED;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityState = ActivityState.RESUMED;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityState = ActivityState.PAUSED;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityState = ActivityState.STOPPED;
    }

    /**
     * Saving instance state is not a stage change, so the field is left as it is.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityState = ActivityState.DESTROYED;
    }
}

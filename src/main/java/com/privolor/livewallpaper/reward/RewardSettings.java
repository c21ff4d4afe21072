/*
 * Stores the rewards start time once in multi-process preferences and returns that same value on
 * every later call.
 */
package com.privolor.livewallpaper.reward;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;

public class RewardSettings {
    private static final String KEY_REWARDS_START_TIME = "key_pref_rewards_start_time";

    /**
     * The time the daily rewards started: recorded on the first call, then kept.
     */
    public static long getRewardsStartTime(Context context) {
        SharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
        long startTime = prefs.getLong(KEY_REWARDS_START_TIME, 0);
        // 0 doubles as "not yet set"; apply() writes asynchronously, so the value just computed is
        // returned even before the write lands.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            prefs.edit().putLong(KEY_REWARDS_START_TIME, startTime).apply();
        }
        return startTime;
    }
}

package com.privolor.keyboard.theme.supercolor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.reward.RewardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DailyRewardsTest {
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rewardItemsAreComputedSavedAndReadBack() {
        long start = RewardSettings.getRewardsStartTime(app);
        List<RewardItem> items = ThemeSettings.computeRewardItemTimes(app, Arrays.asList(new RewardItem(), new RewardItem()));
        ThemeSettings.saveRewardItems(app, items);

        List<RewardItem> read = ThemeSettings.readRewardItems(app);
        assertEquals(2, read.size());
        assertEquals(start + 20 * MINUTE, read.get(0).unlockTime);
        assertFalse(read.get(0).unlocked);
        assertEquals(0, read.get(1).unlockTime);
        assertEquals(start, RewardSettings.getRewardsStartTime(app));
    }

    @Test
    public void brokenJsonIsReportedAndGivesAnEmptyList() {
        assertTrue(ThemeSettings.readRewardItems(app).isEmpty());

        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putString("key_pref_reward_items", "[{\"unlockTime\":").apply();
        ShadowLog.clear();
        assertTrue(ThemeSettings.readRewardItems(app).isEmpty());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseHelper");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).throwable instanceof Exception);
        assertEquals("readRewardItems=[{\"unlockTime\":", logs.get(1).msg);
    }

    @Test
    public void firstItemUnlocksTwentyMinutesAfterTheStart() {
        startedAgo(21 * MINUTE);
        RewardItem first = compute(new RewardItem()).get(0);
        assertTrue(first.unlocked);

        startedAgo(19 * MINUTE);
        first = compute(new RewardItem()).get(0);
        assertFalse(first.unlocked);

        // A stored unlock time is kept, but the flag is still judged against start + 20 min.
        RewardItem stored = new RewardItem();
        stored.unlockTime = 42;
        assertEquals(42, compute(stored).get(0).unlockTime);
        assertFalse(stored.unlocked);
    }

    @Test
    public void laterItemsUnlockADayAfterThePreviousClaim() {
        startedAgo(3 * 24 * HOUR);
        long now = System.currentTimeMillis();

        List<RewardItem> items = compute(claimed(now - 25 * HOUR), claimed(now - 23 * HOUR), new RewardItem());
        assertTrue(items.get(1).unlocked);
        assertEquals(now - HOUR, items.get(1).unlockTime);
        assertFalse(items.get(2).unlocked);
        assertEquals(now + HOUR, items.get(2).unlockTime);

        // Time has passed but the previous item is not marked claimed.
        RewardItem unclaimed = claimed(now - 25 * HOUR);
        unclaimed.claimed = false;
        items = compute(unclaimed, new RewardItem());
        assertFalse(items.get(1).unlocked);

        // No claim yet: no unlock time, and the flag keeps its value.
        RewardItem kept = new RewardItem();
        kept.unlocked = true;
        items = compute(new RewardItem(), kept);
        assertEquals(0, items.get(1).unlockTime);
        assertTrue(items.get(1).unlocked);
    }

    @Test
    public void forcedUnlocksWin() {
        startedAgo(0);
        long now = System.currentTimeMillis();

        RewardItem first = new RewardItem();
        first.forceUnlocked = true;
        RewardItem second = new RewardItem();
        second.forceUnlocked = true;
        RewardItem third = new RewardItem();
        third.forceUnlocked = true;
        third.unlockTime = now + 10 * HOUR;

        List<RewardItem> items = compute(first, second, third);
        assertTrue(items.get(0).unlocked);
        assertTrue(items.get(1).unlocked);
        assertTrue(items.get(1).unlockTime >= now);
        assertTrue(items.get(2).unlocked);
        assertEquals(now + 10 * HOUR, items.get(2).unlockTime);
    }

    @Test
    public void currentRewardIsSavedAndReadBack() {
        AppAttrib nothing = ThemeSettings.readCurrentReward(app);
        assertNotSame(AppAttrib.EMPTY, nothing);
        assertNull(nothing.shortname);

        AppAttrib reward = new AppAttrib();
        reward.shortname = "waves";
        reward.preview_video = "preview/waves.mp4";
        reward.resource = "res/waves.zip";
        ThemeSettings.saveCurrentReward(app, reward);

        AppAttrib read = ThemeSettings.readCurrentReward(app);
        assertEquals("waves", read.shortname);
        assertEquals("preview/waves.mp4", read.preview_video);
        assertEquals("res/waves.zip", read.resource);
    }

    private void startedAgo(long millis) {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putLong("key_pref_rewards_start_time", System.currentTimeMillis() - millis).apply();
    }

    private List<RewardItem> compute(RewardItem... items) {
        return ThemeSettings.computeRewardItemTimes(app, new ArrayList<>(Arrays.asList(items)));
    }

    private static RewardItem claimed(long claimTime) {
        RewardItem item = new RewardItem();
        item.claimTime = claimTime;
        item.claimed = true;
        return item;
    }
}

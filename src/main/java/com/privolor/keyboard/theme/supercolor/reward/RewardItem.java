/*
 * Plain data holder; Gson fills fields by name, and fields absent from the JSON stay 0 or false.
 */
package com.privolor.keyboard.theme.supercolor.reward;

/**
 * One daily reward, stored as Gson JSON by ThemeSettings.saveRewardItems.
 */
public class RewardItem {
    public long unlockTime;
    public long claimTime;
    public boolean unlocked;
    public boolean claimed;
    public boolean forceUnlocked;
}

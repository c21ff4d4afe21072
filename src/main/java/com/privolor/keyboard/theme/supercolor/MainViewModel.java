/*
 * LiveData holder that outlives Main's recreation: both flags start false and the screen starts
 * unset. Every setter uses setValue, so each must be called on the main thread.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Main's state, set by its sheets: whether the exit popup is up, whether the keyboard was
 * applied, and the screen the user asked for.
 */
public class MainViewModel extends ViewModel {

    public static final String SCREEN_KEYBOARD_DETAIL = "keyboard_detail";
    public static final String SCREEN_LOCAL_THEMES = "local_themes";

    private final MutableLiveData<Boolean> exitPopupShown = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> keyboardApplied = new MutableLiveData<>(false);
    /**
     * No initial value, so a new observer gets nothing until a screen is requested.
     */
    private final MutableLiveData<String> screen = new MutableLiveData<>();

    public LiveData<Boolean> getExitPopupShown() {
        return exitPopupShown;
    }

    public LiveData<Boolean> getKeyboardApplied() {
        return keyboardApplied;
    }

    public LiveData<String> getScreen() {
        return screen;
    }

    public void setExitPopupShown(Activity activity, boolean shown) {
        exitPopupShown.setValue(shown);
    }

    public void setKeyboardApplied(boolean applied) {
        keyboardApplied.setValue(applied);
    }

    public void openKeyboardDetail(Activity activity, boolean keyboardApplied) {
        setKeyboardApplied(keyboardApplied);
        // The applied flag is set before the screen, so an observer reacting to the screen already
        // sees the new flag.
        screen.setValue(SCREEN_KEYBOARD_DETAIL);
    }

    public void openLocalThemes() {
        screen.setValue(SCREEN_LOCAL_THEMES);
    }

    /** Main has opened the screen asked for, so a recreated Main does not open it again. */
    public void clearScreen() {
        screen.setValue(null);
    }
}

/*
 * Data holder whose public fields are filled by name from config JSON; EMPTY is one shared
 * instance with every field null.
 */
package com.privolor.livewallpaper.data;

/**
 * A live wallpaper as named in the app config (Gson POJO).
 */
public class AppAttrib {
    public static final AppAttrib EMPTY = new AppAttrib();

    public String shortname;
    public String preview_video;
    public String resource;
}

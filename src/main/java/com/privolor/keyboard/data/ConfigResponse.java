/*
 * Gson model of the stored config: load reads the file as UTF-8 into this class, and the paired
 * keyboard helpers guard against a missing entry.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The app config kept as JSON in the file "config.json" of the app's files dir.
 */
public class ConfigResponse {
    static final String FILE_NAME = "config.json";

    public AppAttrib pairedLW;
    private AppAttrib pairedKB;

    /**
     * Returns null when no config is stored or it cannot be read.
     */
    public static ConfigResponse load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // A missing path or a directory ends here without logging.
        if (!file.isFile()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ConfigResponse.class);
        } catch (Exception e) {
            Log.e("ConfigResponse", "load", e);
            return null;
        }
    }

    public boolean hasPairedKeyboard() {
        // Paired means an entry with a non-empty short name.
        return pairedKB != null && StringUtils.isNotEmpty(pairedKB.shortname);
    }

    public String getPreviewVideo() {
        return pairedKB != null ? pairedKB.preview_video : null;
    }
}

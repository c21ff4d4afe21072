package com.privolor.keyboard.theme.supercolor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void valuesAreReadBackFromTheStoreTheyAreWrittenTo() {
        ThemeSettings.setColor(app, "neon");
        ThemeSettings.setPremiumFeaturesAllowed(app, true);
        ThemeSettings.setUnityWallpaperShortname(app, "waves");

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences multi = MultiprocessPreferences.getDefaultSharedPreferences(app);
        assertEquals("neon", ThemeSettings.getColor(app));
        assertEquals("neon", defaults.getString("color", null));
        assertFalse(multi.contains("color"));

        assertTrue(ThemeSettings.isPremiumFeaturesAllowed(app));
        assertTrue(multi.getBoolean("key_pref_allow_premium_features", false));
        assertFalse(defaults.contains("key_pref_allow_premium_features"));

        assertEquals("waves", ThemeSettings.getUnityWallpaperShortname(app));
        assertEquals("waves", WaveApp.getMultiprocessPreferences(app).getString("pref_key_unity_wallpaper_shortname", null));
        assertFalse(defaults.contains("pref_key_unity_wallpaper_shortname"));
    }

    @Test
    public void emptyInputLeavesTheStoredValue() {
        assertEquals("nocolor", ThemeSettings.getColor(app));
        ThemeSettings.setColor(app, "neon");
        ThemeSettings.setFirstButton(app, "themes");
        ThemeSettings.setMainFeature(app, "lw");
        ThemeSettings.setKeyboardApp(app, "wave");
        for (String empty : new String[]{"", null}) {
            ThemeSettings.setColor(app, empty);
            ThemeSettings.setFirstButton(app, empty);
            ThemeSettings.setMainFeature(app, empty);
            ThemeSettings.setKeyboardApp(app, empty);
        }
        assertEquals("neon", ThemeSettings.getColor(app));
        assertEquals("themes", ThemeSettings.getFirstButton(app));
        assertTrue(ThemeSettings.isLiveWallpaperMode(app));
        assertEquals("wave", ThemeSettings.getKeyboardApp(app));
    }

    @Test
    public void countersCountUpAndNativeClicksReachTheLimitAtEquality() {
        assertEquals(1, ThemeSettings.incrementAdsClicksThisSession(app));
        assertEquals(2, ThemeSettings.incrementAdsClicksThisSession(app));

        // No remote value: the limit is 3 native clicks in a session.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<>());
        ThemeSettings.incrementNativeAdsClicksThisSession(app);
        ThemeSettings.incrementNativeAdsClicksThisSession(app);
        assertFalse(ThemeSettings.hasExceededAdsClickLimit(app));
        ThemeSettings.incrementNativeAdsClicksThisSession(app);
        assertTrue(ThemeSettings.hasExceededAdsClickLimit(app));
    }

    @Test
    public void unlocksAreKeptPerKindAndShortname() {
        ThemeSettings.markKbUnlocked(app, "neon");
        ThemeSettings.markLwUnlocked(app, "waves");

        assertTrue(ThemeSettings.isKbUnlocked(app, "neon"));
        assertFalse(ThemeSettings.isCsUnlocked(app, "neon"));
        assertFalse(ThemeSettings.isLwUnlocked(app, "neon"));
        assertFalse(ThemeSettings.isKbUnlocked(app, "waves"));
        assertTrue(ThemeSettings.isLwUnlocked(app, "waves"));
    }

    @Test
    public void pairedWallpaperComesFromTheConfigWhenTheResourceNamesNone() throws IOException {
        assertEquals("none", ThemeSettings.getPairedLwShortname(app));
        assertSame(AppAttrib.EMPTY, ThemeSettings.getPairedLw(app));
        assertFalse(ThemeSettings.hasAppResources(app));

        writeConfig("{\"pairedLW\":{\"shortname\":\"\"}}");
        assertEquals("none", ThemeSettings.getPairedLwShortname(app));
        assertSame(AppAttrib.EMPTY, ThemeSettings.getPairedLw(app));

        writeConfig("{\"pairedLW\":{\"shortname\":\"waves\",\"resource\":\"res/waves.zip\"}}");
        assertEquals("waves", ThemeSettings.getPairedLwShortname(app));
        assertEquals("res/waves.zip", ThemeSettings.getPairedLw(app).resource);
        assertFalse(ThemeSettings.hasAppResources(app));

        File pkg = new File(WallpaperDiskManager.getAppsDir(app, "downloadedThemes/"), "com.privolor.livewallpaper.waves");
        assertTrue(pkg.mkdirs());
        assertFalse(ThemeSettings.hasAppResources(app));
        assertTrue(new File(pkg, "scene.bin").createNewFile());
        assertTrue(ThemeSettings.hasAppResources(app));
    }

    @Test
    public void pairedWallpaperResourceWinsOverTheConfig() throws IOException {
        writeConfig("{\"pairedLW\":{\"shortname\":\"waves\"}}");
        Context flavour = withPairedLwResource("aurora");

        assertEquals("aurora", ThemeSettings.getPairedLwShortname(flavour));
        // getPairedLw reads only the config.
        assertEquals("waves", ThemeSettings.getPairedLw(flavour).shortname);

        File pkg = new File(WallpaperDiskManager.getAppsDir(app, "downloadedThemes/"), "com.privolor.livewallpaper.waves");
        assertTrue(pkg.mkdirs() && new File(pkg, "scene.bin").createNewFile());
        assertFalse(ThemeSettings.hasAppResources(flavour));
        assertTrue(ThemeSettings.hasAppResources(app));
    }

    @Test
    public void onlyTheFirstPositiveInstalledAppsCountIsKept() {
        shadowOf(app.getPackageManager()).deletePackage(app.getPackageName());
        ThemeSettings.saveFirstTimeTotalInstalledApps(app);
        assertEquals(0, ThemeSettings.getPrevInstallCount(app));

        install("com.privolor.livewallpaper.waves");
        ThemeSettings.saveFirstTimeTotalInstalledApps(app);
        assertEquals(1, ThemeSettings.getPrevInstallCount(app));

        install("com.privolor.livewallpaper.rain");
        ThemeSettings.saveFirstTimeTotalInstalledApps(app);
        assertEquals(1, ThemeSettings.getPrevInstallCount(app));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void writeConfig(String json) throws IOException {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "config.json"))) {
            w.write(json);
        }
    }

    /** The app as a build whose R.string.pairedlw names a wallpaper. */
    @SuppressWarnings("deprecation")
    private Context withPairedLwResource(String shortname) {
        Resources base = app.getResources();
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.pairedlw ? shortname : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }
}

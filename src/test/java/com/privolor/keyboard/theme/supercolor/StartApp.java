/*
 * Runs outside the test suite as a plain main method. JUnitCore executes the nested Screens test
 * under Robolectric with native graphics, so views really draw. Screens writes PNG pictures of
 * Main and of its exit popup into outDir. Failure traces go to standard error, and the exit code
 * is 0 only when the run succeeds.
 */
package com.privolor.keyboard.theme.supercolor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric: builds Main, draws its screen, presses back and draws
 * the exit popup. The pictures go to the folder given as the first argument (target/).
 */
public class StartApp {

    static File outDir = new File("target");

    public static void main(String[] args) {
        if (args.length > 0) outDir = new File(args[0]);
        Result result = JUnitCore.runClasses(Screens.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {
        @Test
        public void start() throws IOException {
            ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
            Main main = controller.get();
            save(main.getWindow().getDecorView(), "main.png");

            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(Main.EXIT_POPUP_TAG);
            save(popup.getDialog().getWindow().getDecorView(), "exit_popup.png");
        }

        private static void save(View view, String name) throws IOException {
            // Uses the view's laid-out size: setup has already laid out Main, and the looper is
            // idled before the popup is drawn so its dialog window has a size. A zero width or
            // height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(outDir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + file.getAbsolutePath());
        }
    }
}

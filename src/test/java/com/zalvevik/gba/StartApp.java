/*
 * Starts the app's launcher activity under Robolectric with native graphics, prints its title and
 * the rows of its ROM list, and draws every open window into one PNG. The launcher class comes
 * from the package manager's launch intent, so it follows the manifest rather than a fixed class
 * name. Everything is drawn onto one bitmap the size of the activity's decor view, with each other
 * window centred on top of it.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric starts the launcher activity named in the manifest, as Android
 * would, prints its title and ROM rows, and writes a picture of the screen to target/screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        var launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        var activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity to a shown, laid-out state, which the bitmap size below
        // depends on. idle() then lets results posted by background work arrive before the list is
        // read.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        TestUtil.idle();

        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.findViewById(com.emulator.R.id.rom_list);
        for (int i = 0; i < list.getCount(); ++i) {
            System.out.println("  " + list.getItemAtPosition(i));
        }

        // The activity's window first, then each window above it (the first-run prompt), centred.
        View screen = activity.getWindow().getDecorView();
        var bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        var canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root != screen) {
                canvas.save();
                // Centring offset: a 1080-pixel-wide screen and an 800-pixel-wide dialog give a
                // shift of (1080 - 800) / 2 = 140. Save and restore keep one window's shift from
                // adding to the next.
                canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (var out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}

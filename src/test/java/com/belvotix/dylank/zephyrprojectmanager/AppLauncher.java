/*
 * Runs the app end to end under Robolectric. It starts the site and relay server with one account
 * and points the app's realtime setting at the relay. It then launches SplashActivity and follows
 * the one activity the splash starts. Finally it prints the visible texts and renders the window
 * to a PNG.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.stubs.server.SiteStub;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README): the site and relay stand-ins with the user demo/demo, then
 * the app from its launcher under Robolectric. Prints the screen it reached and its texts, and writes
 * a PNG of it to target/screen.png. Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        SiteStub site = SiteStub.start(0, 0, "demo:demo:Demo User");
        System.out.println("Site stand-in: " + site.url() + " (user demo, password demo); relay: " + site.realtimeUrl());
        // Registers Picasso's provider by hand, because Robolectric does not create manifest
        // content providers and Picasso.get() needs the context this provider supplies.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belvotix.dylank.zephyrprojectmanager.com.squareup.picasso");
        // Saved before any activity starts, so the app finds the relay address when it runs.
        Settings.saveString("realtime_url", site.realtimeUrl());

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the tasks the splash has posted so far, so an activity started from them is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            // Only one hop is followed, and the next activity is built with the same intent so its
            // extras reach it.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);

        // Measuring and laying out at a fixed 720 by 1280 gives the views sizes to draw at, and
        // the bitmap matches that frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        site.stop();
    }

    private static void printTexts(View view) {
        // isShown skips views that are hidden themselves or that sit under a hidden parent.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. A missing hint becomes the string "null"
            // through String.valueOf, and the next check drops it.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.equals("null")) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

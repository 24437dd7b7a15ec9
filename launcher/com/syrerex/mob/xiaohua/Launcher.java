/*
 * Runs the app's start-up under Robolectric as a standalone program rather than inside a test
 * suite. main hands this class to JUnitCore, which runs start as a single test, prints the stack
 * trace of each failure and exits with 0 on success or 1 otherwise. start gives the telephony
 * shadow a fixed device ID, builds StartActivity and steps both wall time and looper time until it
 * launches another activity. It then builds MainActivity from the intent it caught, walks the
 * shown view tree printing texts, and draws the decor view into a PNG.
 */
package com.syrerex.mob.xiaohua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android would, with Robolectric as the host: StartActivity first, its
 * clock running with real time until it starts the main screen, then MainActivity with the intent
 * it was handed. Prints the main screen's visible texts and saves it as target/main-screen.png.
 * With -Dserver.port=N the app reaches its server through the proxy 127.0.0.1:N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * JUnitCore is needed because start relies on RobolectricTestRunner and its annotations;
     * calling start directly would run it without the Android environment.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // An empty default means the property was not given, and then the JVM proxy properties are
        // left as they are.
        String port = System.getProperty("server.port", "");
        if (!port.isEmpty()) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        }
        Context app = RuntimeEnvironment.getApplication();
        // Fixes the value TelephonyManager reports as device ID, so the run does not depend on the
        // shadow's unset default.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("robolectric-device");

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("start screen: " + ((TextView) start.findViewById(R.id.tvVersion)).getText());
        Intent next = null;
        // Each pass sleeps 50 ms of wall time so background threads can make progress, then moves
        // the paused main looper's clock 50 ms; after 300 passes, about 15 s of each, the loop
        // gives up.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(start).getNextStartedActivity();
        }
        // Reached only when all 300 passes ran and StartActivity started nothing.
        if (next == null) {
            throw new IllegalStateException("the start screen opened no other screen");
        }
        // The caught intent is passed on unchanged, so MainActivity sees every extra StartActivity
        // put into it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the tasks already queued on the main looper without moving its clock, so posted UI
        // work is done before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        System.out.println("main screen shows:");
        printTexts(root);

        // Uses the decor view's size after setup; createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; try-with-resources closes the stream even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    /**
     * Depth-first walk that skips a whole subtree when its root is not shown and prints each
     * non-empty TextView indented by two spaces; Button and EditText extend TextView, so their
     * text is printed too.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

/*
 * Starts the app for a look rather than an assertion. Screen starts the test server and
 * MainActivity and confirms the notice. The main looper is then idled for about four seconds of
 * wall time so the first page can load. The visible texts are printed and the whole window is
 * drawn into a PNG under target.
 */
package com.org.aksm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (README): the stand-in server, then MainActivity under Robolectric pointed at
 * it. It lets the first screen load, prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @After public void close() { Screen.closeAll(); }

    @Test public void start() throws Exception {
        Screen screen = new Screen();
        long end = System.currentTimeMillis() + 4_000;
        // Wall time bounds this loop, not device time; the sleeps give work on other threads time
        // to finish between idles.
        while (System.currentTimeMillis() < end) { screen.idle(); Thread.sleep(50); }
        View root = screen.activity.getWindow().getDecorView();
        System.out.println("On screen:");
        print(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

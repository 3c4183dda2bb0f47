package com.org.aksm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives MainActivity as a user would: start it, find views by their words, tap, and wait. */
final class Screen {
    final MainActivity activity;

    Screen() {
        // The app reaches only this machine; nothing listens on port 9 unless a test starts a server.
        if (System.getProperty("aksm.origin") == null) System.setProperty("aksm.origin", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, letting background work finish. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen never got there");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    View top() { return activity.visible(); }

    /** The first view under root whose text or content description equals words. */
    static View find(View root, String words) {
        if (words.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())
                || root instanceof TextView && words.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean shows(String words) { return find(top(), words) != null; }

    void tap(String words) {
        View view = find(top(), words);
        assertNotNull("no \"" + words + "\" on screen", view);
        tap(view);
    }

    void tap(View view) {
        // A word inside a tile or row passes the tap to the nearest clickable parent.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    void tab(int index) { tap(activity.findViewById(new int[]{gov.ambvt.axxuvc.R.id.tab0, gov.ambvt.axxuvc.R.id.tab1,
            gov.ambvt.axxuvc.R.id.tab2, gov.ambvt.axxuvc.R.id.tab3, gov.ambvt.axxuvc.R.id.tab4}[index])); }

    void back() { activity.onBackPressed(); idle(); }
}

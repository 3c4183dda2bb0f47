package com.org.aksm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import standin.StandInServer;

/** Drives MainActivity as a user would: start it, find views by their words, tap, and wait. */
final class Screen {
    final MainActivity activity;

    /** The stand-in server, started once for all tests and reached through the origin setting. */
    static StandInServer server;

    static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(new File("stubs"));
                System.setProperty("aksm.origin", server.start(0));
            } catch (Exception error) { throw new AssertionError(error); }
        }
        return server;
    }

    Screen() { this(null); }

    /** Starts MainActivity, with intent when a test opens a link. */
    Screen(Intent intent) {
        server();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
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

    /** The first view under root whose text, hint or content description passes the test. */
    static View find(View root, Predicate<String> words) {
        if (root.getContentDescription() != null && words.test(root.getContentDescription().toString())
                || root instanceof TextView && (words.test(((TextView) root).getText().toString())
                || ((TextView) root).getHint() != null && words.test(((TextView) root).getHint().toString()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(View root, String words) { return find(root, words::equals); }

    boolean shows(String words) { return find(top(), words) != null; }

    /** Types into the field that shows hint. */
    void type(String hint, String text) {
        View field = find(top(), hint);
        assertNotNull("no field \"" + hint + "\"", field);
        ((EditText) field).setText(text);
        idle();
    }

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

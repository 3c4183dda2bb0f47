package com.org.aksm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Drives MainActivity as a user would: start it, find views by their words, tap, and wait. */
final class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** The site notice the start showed. */
    final String notice;

    /** The stand-in server, started once for all tests and reached through the origin setting. */
    static StandInServer server;

    static synchronized StandInServer server() {
        if (server == null) {
            HostHttp.allowPatch();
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
        Decoders.install();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(controller);
        activity = controller.get();
        // The site notice shows once per text; a user confirms it first.
        await(() -> shows("站点公告"));
        notice = ((TextView) find(surface(), text -> text.startsWith("欢迎"))).getText().toString();
        tap("我知道了");
    }

    private static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    /**
     * Closes the activities a test started, so no reply of theirs reaches the next test; every
     * test class runs it after each test.
     */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : opened) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** A VIEW link arriving while the app runs. */
    void open(String address) {
        controller.newIntent(link(address));
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets millis of device time pass, as playback needs. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Lets the app run, device time passing as for a user who waits, until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            play(20);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen never got there: " + describe(surface()) + " (toast: " + toast() + ")");
        }
    }

    View top() { return activity.visible(); }

    /** The page's class and the words it shows, for failure messages. */
    static String describe(View root) {
        StringBuilder words = new StringBuilder(root.getClass().getSimpleName());
        collect(root, words);
        return words.toString();
    }

    private static void collect(View view, StringBuilder words) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) words.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), words);
    }

    /** The first shown view under root whose text, hint or content description passes the test. */
    static View find(View root, Predicate<String> words) {
        if (root.getVisibility() != View.VISIBLE) return null;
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

    /** What the user sees on top: a showing dialog, else the visible page. */
    View surface() {
        Dialog dialog = dialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top();
    }

    boolean shows(String words) { return find(surface(), words) != null; }

    /** The text fields on screen, top to bottom. */
    List<EditText> fields() {
        List<EditText> found = new ArrayList<>();
        collectFields(surface(), found);
        return found;
    }

    private static void collectFields(View view, List<EditText> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), found);
    }

    /** Types into the field that shows hint. */
    void type(String hint, String text) {
        View field = find(surface(), hint);
        assertNotNull("no field \"" + hint + "\"", field);
        ((EditText) field).setText(text);
        idle();
    }

    void tap(String words) {
        View view = find(surface(), words);
        assertNotNull("no \"" + words + "\" on screen", view);
        tap(view);
    }

    void tap(View view) {
        click(view);
        idle();
    }

    /** Taps without letting the app run, so what the user does next comes before any reply. */
    void click(String words) { click(find(surface(), words)); }

    private void click(View view) {
        // A word inside a tile or row passes the tap to the nearest clickable parent.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    void tab(int index) { tap(activity.findViewById(new int[]{gov.ambvt.axxuvc.R.id.tab0, gov.ambvt.axxuvc.R.id.tab1,
            gov.ambvt.axxuvc.R.id.tab2, gov.ambvt.axxuvc.R.id.tab3, gov.ambvt.axxuvc.R.id.tab4}[index])); }

    void back() { activity.onBackPressed(); idle(); }

    static Intent link(String address) { return new Intent(Intent.ACTION_VIEW, Uri.parse(address)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Logs out through the settings page, as 我的 → 设置 → 退出登录. */
    void logout() {
        tab(4);
        tap("设置");
        tap("退出登录");
        tap("退出");
        await(() -> activity.api.token.isEmpty());
    }

    /** Logs in through the 我的 tab's form, after logging out whoever is in; the app then goes home. */
    void login(String name, String password) {
        if (!activity.api.token.isEmpty()) logout();
        tab(4);
        tap("登录 / 注册");
        type("请输入账号", name);
        type("请输入密码", password);
        tap("登录");
        await(() -> !activity.api.token.isEmpty());
    }

    void loginAsViewer() { login("viewer", "viewer123"); }

    /** Registers a new account with no coins through the form and returns its name. */
    String register() {
        if (!activity.api.token.isEmpty()) logout();
        String name = "user" + System.nanoTime() % 1_000_000_000L;
        tab(4);
        tap("登录 / 注册");
        tap("没有账号？  去注册");
        type("3 至 32 位", name);
        type("至少 6 位", "secret1");
        type("再次输入密码", "secret1");
        tap("注册");
        await(() -> !activity.api.token.isEmpty());
        return name;
    }

    /** Waits for the visible WatchPage's player to be ready. */
    WatchPage watching() {
        await(() -> top() instanceof WatchPage && ((WatchPage) top()).player != null
                && ((WatchPage) top()).player.getPlaybackState() == Player.STATE_READY);
        return (WatchPage) top();
    }

    /** Lets playback run until the condition holds, at most a minute of device time. */
    void playUntil(BooleanSupplier condition) {
        for (int step = 0; step < 600 && !condition.getAsBoolean(); step++) play(100);
        if (!condition.getAsBoolean()) throw new AssertionError("playback never got there");
    }

    /** Drags a finger dy pixels up (negative) or down across view, then lets the page settle. */
    void swipe(View view, float dy) {
        long time = android.os.SystemClock.uptimeMillis();
        float x = 100, y = 600;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y + dy * step / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        play(600);
    }

    /** Answers the system document picker the app opened with file, as a user picking it. */
    Intent pick(File file) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return request;
    }

    /** A photo of one colour, written as JPEG or PNG, that a picker can hand in. */
    File photo(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(format, 90, output); }
        return file;
    }

    /** Calls the stand-in server as the signed-in app does, to read what it stored. */
    JSONObject stored(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("aksm.origin") + "/api" + path).openConnection();
        if (!activity.api.token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + activity.api.token);
        try (InputStream input = connection.getInputStream()) { return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
    }
}

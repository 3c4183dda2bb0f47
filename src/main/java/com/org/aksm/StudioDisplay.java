/*
 * Holds the studio display configuration from "/ai/display", cached in the activity's private
 * preferences, and serves per-tool fields, prompt templates and images from it. bind ties a render
 * callback to a view's attach state: on attach the callback draws from the cached config at once,
 * then refresh fetches a newer one and reruns the callback only if the JSON text changed. A
 * request counter drops responses that a later refresh has superseded. image tags each ImageView
 * with a fresh owner so late bitmaps from earlier calls are ignored, and readImage is the blocking
 * downloader it relies on.
 */
package com.org.aksm;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class StudioDisplay {
    private final MainActivity activity;
    /**
     * Never null: starts from the cache or an empty object, and refresh replaces it as a whole.
     */
    private JSONObject config;
    private View page;
    private Runnable render;
    /**
     * Bumped by every refresh; only the response whose id still matches may update config.
     */
    private int request;

    StudioDisplay(MainActivity activity) {
        this.activity = activity;
        // An empty or malformed cache falls back to an empty object, so every accessor returns its
        // default instead of failing.
        String cache = activity.getPreferences(Context.MODE_PRIVATE).getString("studio_display", "");
        try { config = new JSONObject(cache); } catch (JSONException ignored) { config = new JSONObject(); }
    }

    void bind(View root, Runnable callback) {
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Rendering before refresh lets the page show cached values while the network
                // request is pending.
                page = view; render = callback; callback.run(); refresh();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                // Cleared only if the detaching view is the current page, so an older page
                // detaching after a newer one attached leaves the newer binding intact.
                if (page == view) { page = null; render = null; }
            }
        });
    }

    void refresh() {
        // Nothing is fetched while no page is bound.
        if (render == null) return;
        int id = ++request;
        activity.api.get("/ai/display", body -> {
            // Bodies lacking a settings object or a revision are ignored, so the last good config
            // and cache survive a bad response.
            if (id != request || body.optJSONObject("settings") == null || !body.has("revision")) return;
            // Text comparison: an identical response skips the preference write and the rerender,
            // though config is still replaced.
            boolean changed = !config.toString().equals(body.toString());
            config = body;
            if (changed) {
                activity.getPreferences(Context.MODE_PRIVATE).edit().putString("studio_display", body.toString()).apply();
                // Checked again because the page may have detached while the request was in
                // flight.
                if (render != null) render.run();
            }
        }, ignored -> { });
    }

    /**
     * -1 when there is no revision, as with an empty cache; image passes this value on to
     * studioImage.
     */
    long revision() { return config.optLong("revision", -1L); }
    String header() {
        JSONObject settings = config.optJSONObject("settings");
        return settings == null ? "" : settings.optString("header_image");
    }
    /**
     * Walks settings.tools.<key>; a missing level at any step yields an empty object, so field
     * then returns an empty string.
     */
    private JSONObject tool(TechPage.Tool current) {
        JSONObject settings = config.optJSONObject("settings");
        JSONObject tools = settings == null ? null : settings.optJSONObject("tools");
        JSONObject value = tools == null ? null : tools.optJSONObject(current.key);
        return value == null ? new JSONObject() : value;
    }

    String field(TechPage.Tool current, String name) {
        return tool(current).optString(name).trim();
    }

    List<JSONObject> templates(TechPage.Tool current) {
        return NativeApi.items(tool(current), "prompt_templates");
    }

    /**
     * Server templates, when there are any, replace labels and fixed completely; otherwise labels
     * and fixed are used as parallel arrays, and a tap on entry i sends fixed[i].
     */
    void choose(TechPage.Tool current, String title, String[] labels,
                String[] fixed, TemplateChoice callback) {
        List<JSONObject> values = templates(current);
        String[] names = labels;
        String[] texts = fixed;
        if (!values.isEmpty()) {
            names = new String[values.size()];
            texts = new String[values.size()];
            for (int index = 0; index < values.size(); index++) {
                names[index] = values.get(index).optString("label");
                texts[index] = values.get(index).optString("text");
            }
        }
        // An effectively final copy, because texts is reassigned above and the lambda cannot
        // capture it.
        String[] choices = texts;
        new AlertDialog.Builder(activity).setTitle(title)
            .setItems(names, (dialog, index) -> callback.select(choices[index]))
            .setNegativeButton("取消", null)
            .show();
    }

    void image(ImageView view, String path, Runnable loaded) {
        String address = activity.api.absolute(path);
        // A new owner on every call means only the latest image() call for a view may set its
        // bitmap.
        Object owner = new Object();
        view.setTag(owner);
        // The tag is set before this check, so a non-https path still cancels any earlier pending
        // load for the view.
        if (!address.startsWith("https://")) return;
        activity.api.studioImage(address, revision(), bitmap -> {
            if (view.getTag() != owner) return;
            view.setImageBitmap(bitmap);
            if (loaded != null) loaded.run();
        });
    }

    /**
     * Blocking network read. Returns null when the bytes are not a decodable image or are too
     * large in pixels, and throws once the data passes 8 MiB.
     */
    static Bitmap readImage(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(6000); connection.setReadTimeout(9000);
            connection.setUseCaches(false);
            // The declared length is -1 when unknown, so the loop below enforces the same 8 MiB
            // limit on the bytes actually received.
            if (connection.getContentLength() > 8 * 1024 * 1024) throw new IOException("图片过大");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (output.size() + read > 8 * 1024 * 1024) throw new IOException("图片过大");
                    output.write(chunk, 0, read);
                }
                byte[] bytes = output.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This pass reads only the dimensions; undecodable bytes leave them at zero or
                // below, which returns null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth * (long) bounds.outHeight > 24_000_000L) return null;
                bounds.inSampleSize = 1;
                // Doubles the sample size until the longer side is at most 2000: 5000×3000 gives
                // 5000, then 2500, then 1250 at size 4.
                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2000) {
                    bounds.inSampleSize *= 2;
                }
                bounds.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            }
        } finally { connection.disconnect(); }
    }

    /**
     * The placeholder is always added; for a non-empty path the image sits on top of it, and the
     * placeholder is hidden only once a bitmap arrives.
     */
    void preview(FrameLayout target, String path, String fallback) {
        TextView placeholder = activity.text(fallback, 13, 0xffaaaaaf, false);
        placeholder.setGravity(Gravity.CENTER);
        target.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        if (path.isEmpty()) return;
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        target.addView(image, new FrameLayout.LayoutParams(-1, -1));
        image(image, path, () -> placeholder.setVisibility(View.GONE));
    }

    void info(TechPage.Tool current, boolean tutorial, String fallback) {
        LinearLayout content = activity.column();
        activity.pad(content, 16, 8);
        String path = field(current, tutorial ? "tutorial_image" : "example_image");
        FrameLayout frame = new FrameLayout(activity);
        preview(frame, path, fallback);
        content.addView(frame, new LinearLayout.LayoutParams(-1,
            activity.dp(path.isEmpty() ? 68 : 240)));
        if (!tutorial) {
            String prompt = field(current, "example_prompt");
            if (!prompt.isEmpty()) content.addView(activity.text(prompt, 14, 0xffffffff, false));
            // Template listings appear only in the example dialog, and only for the FACE and
            // UNDRESS tools.
            if (current == TechPage.Tool.FACE || current == TechPage.Tool.UNDRESS) addTemplates(content, current);
        }
        ScrollView scroll = new ScrollView(activity); scroll.setBackgroundColor(0xff0b0b0d); scroll.addView(content);
        new AlertDialog.Builder(activity)
            .setTitle(tutorial ? "新手教程" : "生成效果示例")
            .setView(scroll)
            .setPositiveButton("关闭", null).show();
    }

    /**
     * Read-only listing: each template's label and text on two lines, with no selection.
     */
    void addTemplates(LinearLayout parent, TechPage.Tool current) {
        for (JSONObject value : templates(current)) {
            TextView text = activity.text(value.optString("label") + "\n" + value.optString("text"), 13, 0xffaaaaaf, false);
            activity.pad(text, 0, 6);
            parent.addView(text);
        }
    }

    /**
     * Receives the text of the chosen entry, not its label.
     */
    interface TemplateChoice { void select(String value); }
}

/*
 * Builds a full-screen page that lists the signed-in account's AI jobs from "/ai/jobs", filtered
 * by one tool tab and one status tab. The constructor lays out a header, a scrolling tool row, a
 * status row and a results frame, then draws the tabs. Attaching the page to a window starts
 * load(). Tab clicks change tool or status, then call filters() and render(). render() reads the
 * shared fields (tool, status, records, loading, failed) to show one of these: a login prompt, a
 * loading note, a retry prompt, empty-state art, or the filtered list.
 */
package com.org.aksm;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class StudioShelfPage extends LinearLayout {
    /**
     * Positions here match the numbers category() and state() return, so tool and status serve
     * both as those codes and as indexes into these arrays.
     */
    private static final String[] TOOLS = {"AI生图", "图生视频", "AI换脸", "AI脱衣", "AI小说"};
    private static final String[] STATES = {"成功", "处理中", "失败"};
    private final MainActivity activity;
    private final LinearLayout tools;
    private final LinearLayout states;
    private final FrameLayout results;
    /**
     * Replaced as a whole on each load and never changed in place, so render() only reads it.
     */
    private List<JSONObject> records = Collections.emptyList();
    private boolean loading;
    private boolean failed;
    /**
     * Bumped on every load; callbacks compare their captured copy against it so only the newest
     * request may update the page.
     */
    private int request;
    /**
     * Both start at 0, which selects the first tab of each row.
     */
    private int tool;
    private int status;

    StudioShelfPage(TechPage page) {
        super(page.activity);
        activity = page.activity;
        setOrientation(VERTICAL);
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff131728, 0xff0b0b0c, 0xff0b0b0c, 0xff0b0b0c}));

        FrameLayout header = new FrameLayout(activity);
        TextView back = center("‹", 30, 0xffffffff);
        back.setContentDescription("返回");
        back.setOnClickListener(view -> activity.onBackPressed());
        header.addView(back, new FrameLayout.LayoutParams(activity.dp(48), -1, Gravity.START));
        header.addView(center("我的作品", 18, 0xffffffff), new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
        TextView local = center("本机作品", 13, 0xffffcf31);
        local.setOnClickListener(view -> page.worksLocal(this));
        header.addView(local, new FrameLayout.LayoutParams(activity.dp(75), -1, Gravity.END));
        addView(header, new LayoutParams(-1, activity.dp(44)));

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setHorizontalScrollBarEnabled(false);
        tools = activity.row();
        scroll.addView(tools);
        addView(scroll, new LayoutParams(-1, activity.dp(42)));

        states = activity.row();
        activity.pad(states, 4, 4);
        states.setBackground(activity.shape(0xff222226, 9));
        LayoutParams stateParams = new LayoutParams(-1, activity.dp(38));
        stateParams.setMargins(activity.dp(12), activity.dp(9), activity.dp(12), activity.dp(5));
        addView(states, stateParams);

        results = new FrameLayout(activity);
        // Zero height with weight 1 gives the results frame all vertical space left after the
        // header and both tab rows.
        addView(results, new LayoutParams(-1, 0, 1));
        filters();
    }

    private TextView center(String value, int size, int color) {
        TextView view = activity.text(value, size, color, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void filters() {
        // Both rows are rebuilt from scratch on every selection, so highlight colours, the
        // underline mark and selected flags always match the current tool and status.
        tools.removeAllViews();
        states.removeAllViews();
        for (int index = 0; index < TOOLS.length; index++) {
            FrameLayout item = new FrameLayout(activity);
            TextView label = center(TOOLS[index], 15, index == tool ? 0xffffcf31 : 0xffaaaaaf);
            activity.pad(label, 6, 0);
            // Minimum width is the measured label text plus dp(12), so a short label still gets
            // room for its padding.
            int labelWidth = (int) Math.ceil(label.getPaint().measureText(TOOLS[index]))
                    + activity.dp(12);
            item.setMinimumWidth(labelWidth);
            item.addView(label, new FrameLayout.LayoutParams(-1, -1));
            if (index == tool) {
                View mark = new View(activity);
                mark.setBackground(activity.shape(0xffffcf31, 3));
                item.addView(mark, new FrameLayout.LayoutParams(activity.dp(20), activity.dp(3),
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
            }
            item.setContentDescription(TOOLS[index]);
            item.setSelected(index == tool);
            // Copied into a final local because the click lambda cannot capture the changing loop
            // variable.
            final int selected = index;
            item.setOnClickListener(view -> {
                tool = selected;
                filters();
                render();
            });
            // Wrap-content width with weight 1 lets tabs share spare width when the fill-viewport
            // scroll row is wider than their content.
            tools.addView(item, new LinearLayout.LayoutParams(-2, -1, 1));
        }
        for (int index = 0; index < STATES.length; index++) {
            TextView item = center(STATES[index], 13, index == status ? 0xff252018 : 0xffaaaaaf);
            item.setSelected(index == status);
            if (index == status) {
                item.setBackground(activity.shape(0xffffcf31, 6));
            }
            final int selected = index;
            item.setOnClickListener(view -> {
                status = selected;
                filters();
                render();
            });
            // Zero width with weight 1 splits the status row into three equal segments.
            states.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Maps a tool string to a TOOLS index after trimming and lowercasing, so " Motion " becomes
     * "motion" and returns 1. Unknown values return -1, which never equals tool, so such records
     * are never listed.
     */
    private static int category(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "poster":
            case "海报生图":
            case "ai生图":
                return 0;
            case "motion":
            case "图生视频":
                return 1;
            case "face":
            case "ai换脸":
                return 2;
            case "undress":
            case "outfit":
            case "ai脱衣":
                return 3;
            case "story":
            case "故事手稿":
            case "ai小说":
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Same scheme for job status: "Completed" becomes "completed" and returns 0, while any queued,
     * running or pending form returns 1.
     */
    private static int state(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "success":
            case "completed":
            case "done":
            case "成功":
                return 0;
            case "queued":
            case "processing":
            case "running":
            case "pending":
            case "处理中":
                return 1;
            case "failed":
            case "error":
            case "失败":
                return 2;
            default:
                return -1;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so coming back to this page always refetches the list.
        load();
    }

    private void load() {
        // The incremented value is captured before the request goes out, so later loads make this
        // one stale.
        final int current = ++request;
        records = Collections.emptyList();
        failed = false;
        // Without a token nothing is fetched and loading stays false, so render() shows the login
        // prompt instead of a spinner note.
        loading = !activity.api.token.isEmpty();
        render();
        if (!loading) {
            return;
        }
        activity.api.get("/ai/jobs", response -> {
            // Drops the response if a newer load started or the page left the window meanwhile, so
            // a stale reply cannot overwrite the current list.
            if (current != request || !isAttachedToWindow()) {
                return;
            }
            loading = false;
            // A response without an "items" array counts as a failure, so render() shows the retry
            // prompt.
            failed = response.optJSONArray("items") == null;
            records = NativeApi.items(response, "items");
            render();
        }, error -> {
            if (current == request && isAttachedToWindow()) {
                loading = false;
                failed = true;
                render();
            }
        });
    }

    private void render() {
        results.removeAllViews();
        if (activity.api.token.isEmpty()) {
            // After login, a page that is not currently visible is pushed, and attaching it
            // triggers load(). If it is already visible, onAttachedToWindow will not fire again,
            // so load() is called directly.
            message("登录后可查看账号作品", "登录", () -> activity.account.loginThen(() -> {
                if (activity.visible() != this) {
                    activity.push(this);
                } else {
                    load();
                }
            }));
            return;
        }
        if (loading) {
            message("正在读取作品", null, null);
            return;
        }
        if (failed) {
            message("作品读取失败", "重试", this::load);
            return;
        }
        LinearLayout column = activity.column();
        for (JSONObject record : records) {
            // optString yields an empty string for a missing key, which maps to -1 and skips the
            // record; only records matching both selected tabs reach the list.
            if (category(record.optString("tool")) != tool
                    || state(record.optString("status")) != status) {
                continue;
            }
            // optInt gives 0 when the record has no numeric id.
            String value = "任务号 " + record.optInt("id") + "  ·  " + record.optString("created_at");
            activity.menu(column, TOOLS[tool] + "   " + STATES[status] + "\n" + value, () -> new AlertDialog.Builder(activity)
                    .setTitle(TOOLS[tool])
                    .setMessage(value + "\n" + STATES[status])
                    .setPositiveButton("关闭", null)
                    .show());
        }
        // No record matched both filters, so the empty state replaces the list.
        if (column.getChildCount() == 0) {
            message("暂无作品", null, null);
            return;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        results.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    private void message(String value, String action, Runnable runnable) {
        LinearLayout column = activity.column();
        column.setGravity(Gravity.CENTER);
        // The art is chosen by comparing message text, so this string must stay identical to the
        // one render() passes for the empty case.
        if (value.equals("暂无作品")) {
            ImageView art = new ImageView(activity);
            try (InputStream input = activity.getAssets()
                    .open("technology/figma_record_empty_art.webp")) {
                art.setImageBitmap(BitmapFactory.decodeStream(input));
            } catch (IOException ignored) {
            }
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            column.addView(art, new LinearLayout.LayoutParams(activity.dp(95), activity.dp(108)));
        }
        column.addView(center(value, 14, 0xffaaaaaf));
        if (action != null) {
            TextView button = center(action, 14, 0xffffcf31);
            activity.pad(button, 15, 10);
            // Every caller passes action and runnable together or both null, so runnable is set
            // whenever a button exists.
            button.setOnClickListener(view -> runnable.run());
            column.addView(button);
        }
        results.addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
    }
}

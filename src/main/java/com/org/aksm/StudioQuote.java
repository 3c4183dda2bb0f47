/*
 * Horizontal card showing, for one tool variant, the coin cost and estimated time, together with
 * the user's coin balance. Each attach clears the pricing rows, fetches "/ai/pricing" keeping the
 * items for this tool keyed by variant, and fetches "/auth/me" for the balance when a token is
 * present. loadId ties every response to the latest attach, and balance responses are also dropped
 * if the token changed meanwhile. select only switches variant and rerenders from the rows already
 * loaded.
 */
package com.org.aksm;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudioQuote extends LinearLayout {
    private final MainActivity activity;
    private final String tool;
    private final TextView price;
    private final TextView estimate;
    private final TextView balance;
    /**
     * Keyed by variant, with later duplicates overwriting earlier ones; insertion order is kept
     * because render's motion fallback takes the first row.
     */
    private final Map<String, JSONObject> rows = new LinkedHashMap<>();
    /**
     * May be null; render reads rows.get(null) in that case.
     */
    private String variant;
    private int loadId;

    StudioQuote(MainActivity activity, String tool, String variant) {
        super(activity);
        this.activity = activity;
        this.tool = tool;
        this.variant = variant;
        setOrientation(HORIZONTAL);
        activity.pad(this, 12, 8);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xff51431a, 0xff231f19 });
        background.setCornerRadius(activity.dp(9));
        background.setStroke(activity.dp(1), 0xffa88723);
        setBackground(background);
        price = activity.text("消耗：待计算", 13, 0xffffcf31, false);
        estimate = activity.text("预计耗时：待计算", 13, 0xffffffff, false);
        LinearLayout first = column("ai_image_coin", price);
        balance = activity.text("", 12, 0xffaaaaaf, false);
        first.addView(balance);
        LinearLayout second = column("ai_image_clock", estimate);
        second.addView(activity.text("生成服务待开通", 12, 0xffaaaaaf, false));
        addView(first, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(second, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Builds an icon and value line; a missing asset is ignored, leaving a blank 16dp icon.
     */
    private LinearLayout column(String icon, TextView value) {
        LinearLayout result = activity.column();
        LinearLayout line = activity.row();
        result.addView(line);
        ImageView image = new ImageView(activity);
        try (InputStream input = activity.getAssets().open("technology/" + icon + ".webp")) {
            image.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException ignored) { }
        line.addView(image, new LayoutParams(activity.dp(16), activity.dp(16)));
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setPadding(activity.dp(3), 0, 0, 0);
        line.addView(value);
        line.setPadding(0, 0, 0, activity.dp(5));
        return result;
    }

    void select(String current) {
        variant = current;
        render();
    }

    private void render() {
        JSONObject row = rows.get(variant);
        Object coins = row == null ? null : row.opt("coins");
        // Zero counts as a price, while a missing, negative or non-numeric value shows the pending
        // text.
        price.setText(coins instanceof Number && ((Number) coins).longValue() >= 0
            ? "消耗：金币 " + ((Number) coins).longValue() : "消耗：待计算");
        // Only for motion with no variant, the time falls back to the "default" row or else the
        // first row. Price still uses the exact variant, so it stays pending.
        if (variant == null && tool.equals("motion") && !rows.isEmpty()) {
            row = rows.get("default");
            if (row == null) row = rows.values().iterator().next();
        }
        Object seconds = row == null ? null : row.opt("seconds");
        // Seconds must be positive; 0 shows the pending text.
        estimate.setText(seconds instanceof Number && ((Number) seconds).longValue() > 0
            ? "预计耗时：" + ((Number) seconds).longValue() + "秒" : "预计耗时：待计算");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        int id = ++loadId;
        // Cleared before fetching so prices from an earlier attach are not shown while the new
        // request runs.
        rows.clear();
        render();
        activity.api.get("/ai/pricing", body -> {
            // A detach, or a later attach that bumped loadId, makes this response stale.
            if (!isAttachedToWindow() || id != loadId) return;
            JSONArray values = body.optJSONArray("items");
            if (values != null) {
                for (int index = 0; index < values.length(); index++) {
                    JSONObject item = values.optJSONObject(index);
                    if (item != null && tool.equals(item.optString("tool"))) {
                        rows.put(item.optString("variant"), item);
                    }
                }
            }
            render();
        }, e -> {
            if (isAttachedToWindow() && id == loadId) {
                // On failure both lines return to the pending text.
                rows.clear(); render();
            }
        });
        // Captured so a balance reply is dropped if the user logged out or in while it was in
        // flight; an empty token skips the request.
        String currentToken = activity.api.token;
        if (currentToken.isEmpty()) {
            balance.setText("当前余额：未登录");
            return;
        }
        balance.setText("正在读取余额");
        activity.api.get("/auth/me", body -> {
            if (isAttachedToWindow() && id == loadId && currentToken.equals(activity.api.token)) {
                JSONObject user = body.optJSONObject("user");
                Object coins = user == null ? null : user.opt("coins");
                // A user with a non-numeric or missing coins value shows the unavailable text.
                balance.setText(coins instanceof Number
                    ? "当前余额 " + ((Number) coins).longValue() + " 金币" : "余额暂不可用");
            }
        }, e -> {
            if (isAttachedToWindow() && id == loadId && currentToken.equals(activity.api.token)) {
                balance.setText("余额暂不可用");
            }
        });
    }
}

/*
 * Shows the user's four personal film lists, one per tab, each fetched page by page from its own
 * endpoint and appended to a shared list. A second chip row splits the loaded films by a per-film
 * preference flag without refetching. choose resets paging and starts load; load's callback
 * appends a page and calls render, which rebuilds the whole body from the list. A generation
 * counter drops responses for tabs the user has already left, and the loading flag blocks
 * overlapping requests and switches the empty placeholder to a loading message.
 */
package com.org.aksm;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ProfileContent extends LinearLayout {
    /**
     * Indexed by tab in step with LABELS, so both arrays must keep the same length and order.
     */
    private static final String[] URLS = new String[]{"/history", "/favorites", "/likes", "/purchases"};
    static final String[] LABELS = new String[]{"观看历史", "我的收藏", "我的点赞", "我的购买"};
    private final MainActivity activity;
    private final AccountPages owner;
    private final ScrollView scroll;
    private final LinearLayout body, tabs, sources;
    private final List<JSONObject> films = new ArrayList<>();
    private int tab, page, total, generation;
    private boolean loading, library;

    ProfileContent(MainActivity activity, AccountPages parent, int selected) {
        super(activity);
        this.activity = activity;
        owner = parent;
        tab = selected;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B0B0D);
        activity.pad(this, 12, 6);
        activity.heading(this, "我的内容", true);
        tabs = activity.row();
        addView(tabs);
        sources = activity.row();
        addView(sources);
        scroll = new ScrollView(activity);
        body = activity.column();
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll area all the space left below the heading and
        // both chip rows.
        addView(scroll, new LayoutParams(-1, 0, 1));
        for (int i = 0; i < LABELS.length; ++i) {
            int index = i;
            tabs.addView(chip(LABELS[i], () -> choose(index)), new LayoutParams(0, -2, 1));
        }
        sources.addView(chip("剧场", () -> filter(false)));
        sources.addView(chip("片库", () -> filter(true)));
        // Runs last so both chip rows already hold their children when mark colours them.
        choose(selected);
    }

    private TextView chip(String label, Runnable action) {
        TextView out = activity.text(label, 14, 0xFFAAAAAF, false);
        out.setGravity(Gravity.CENTER);
        activity.pad(out, 8, 12);
        out.setOnClickListener(x -> action.run());
        return out;
    }

    /**
     * Casts every child to TextView, so the rows passed in must hold only chips.
     */
    private void mark(LinearLayout row, int active) {
        for (int i = 0; i < row.getChildCount(); ++i) {
            TextView out = (TextView) row.getChildAt(i);
            out.setTextColor(i == active ? 0xFFFFCF31 : 0xFFAAAAAF);
            out.setTypeface(i == active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    private void choose(int selected) {
        tab = selected;
        // Bumping generation makes a still-pending response for the old tab return early instead
        // of appending to the new list, and clearing loading lets the new tab's request start at
        // once.
        ++generation;
        loading = false;
        page = total = 0;
        films.clear();
        scroll.scrollTo(0, 0);
        mark(tabs, selected);
        mark(sources, library ? 1 : 0);
        // Without a token nothing is fetched and render shows the empty state with a login button.
        if (activity.api.token.isEmpty()) {
            render();
        } else {
            load();
        }
    }

    /**
     * Only changes which already-loaded films pass render's flag check; paging state and films
     * stay as they are.
     */
    private void filter(boolean value) {
        library = value;
        mark(sources, value ? 1 : 0);
        scroll.scrollTo(0, 0);
        render();
    }

    private void load() {
        if (loading) {
            return;
        }
        int marker = generation;
        // page advances only inside the success callback, so a failed request leaves it unchanged
        // and a retry asks for the same page again.
        int next = page + 1;
        loading = true;
        // Rendering before the request shows the loading placeholder while the list is still
        // empty.
        render();
        activity.api.get(URLS[tab] + "?size=40&page=" + next, response -> {
            if (marker != generation) {
                return;
            }
            loading = false;
            page = next;
            List<JSONObject> list = NativeApi.items(response, "items");
            films.addAll(list);
            // An empty page sets total to the count already held, which ends "load more"; for
            // example, with 80 held and a total of 95, the third page brings 15 more, and 95 held
            // equals total, so the button goes away.
            total = list.isEmpty() ? films.size() : response.optInt("total", films.size());
            render();
        }, error -> {
            if (marker != generation) {
                return;
            }
            loading = false;
            render();
            activity.menu(body, "重试 · " + error, this::load);
        });
    }

    private void render() {
        body.removeAllViews();
        int shown = 0;
        for (JSONObject film : films) {
            int id = film.optInt("id");
            // A missing flag reads as false, so such films appear only under the first source
            // chip.
            if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("library_video_" + id, false) != library) {
                continue;
            }
            ++shown;
            LinearLayout row = activity.row();
            activity.pad(row, 4, 6);
            ImageView cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(cover, new LayoutParams(activity.dp(66), activity.dp(87)));
            activity.api.cover(cover, film);
            LinearLayout info = activity.column();
            activity.pad(info, 10, 0);
            info.addView(activity.text(film.optString("title"), 16, 0xFFFFFFFF, true));
            // Clamps a zero or negative ep to episode 1.
            int episode = Math.max(1, film.optInt("ep", 1));
            String text = tab == 0 ? "看到第 " + episode
                    : tab == 3 ? "已解锁第 " + episode
                    : "全 " + film.optInt("ep_count");
            info.addView(activity.text(text + " 集", 12, 0xFFAAAAAF, false));
            row.addView(info, new LayoutParams(0, -2, 1));
            body.addView(row);
            row.setOnClickListener(x -> activity.openDrama(
                    film, episode, film.optLong("position") * 1000L));
        }
        // shown counts only films that passed the filter, so the placeholder can appear while
        // films is non-empty.
        if (shown == 0) {
            LinearLayout empty = activity.column();
            empty.setGravity(Gravity.CENTER);
            activity.pad(empty, 0, 45);
            empty.addView(activity.text(loading ? "正在加载…"
                    : "暂无" + LABELS[tab].replace("我的", "") + "记录", 14, 0xFFAAAAAF, false));
            if (!loading) {
                TextView go = activity.button("去发现好内容", () -> activity.select(library ? 2 : 1));
                go.setTextColor(0xFFFFCF31);
                LayoutParams margin = new LayoutParams(-2, -2);
                margin.topMargin = activity.dp(14);
                empty.addView(go, margin);
                if (activity.api.token.isEmpty()) {
                    empty.addView(activity.button("登录查看", () -> owner.loginThen(() -> owner.content(tab))));
                }
            }
            body.addView(empty);
        }
        // Compares the unfiltered count, so "load more" can still show below an empty filtered
        // view.
        if (!loading && films.size() < total) {
            activity.menu(body, "加载更多", this::load);
        }
    }
}

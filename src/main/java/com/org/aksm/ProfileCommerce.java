/*
 * Builds a store screen with a membership tab, a coin tab and a recharge-history tab that share
 * one scrolling body and one checkout footer. choose() resets the shared state, bumps a generation
 * counter and starts the network requests, and every reply compares the epoch it captured with
 * generation so replies for an abandoned tab are dropped. Once plans arrive, layoutStore() builds
 * a looping ViewPager2 deck of PlanCards, and each page selection flows into showBenefits().
 * showBenefits() refreshes the buy label, dots, member count, countdown and perk grid for
 * plans.get(selected), and purchase() acts on that same selected plan.
 */
package com.org.aksm;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import gov.ambvt.axxuvc.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Membership and coin store tabs plus a recharge history tab; the footer
// holds the buy action for the selected plan.
final class ProfileCommerce extends LinearLayout {
    private static final int INK = 0xFF30220C;
    private static final int HONEY = 0xFFFFD56E;
    private static final int DIM = 0xFFB7AA91;
    private final MainActivity activity;
    private final AccountPages account;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final TextView buy;
    private final TextView support;
    private final TextView[] tabs = new TextView[3];
    private final View[] indicators = new View[2];
    /**
     * Active tab index: 0 is membership, 1 is coins, 2 is recharge history, matching the order of
     * tabs.
     */
    private int section;
    /**
     * Bumped on every choose(); callbacks that captured an older value return without touching the
     * views.
     */
    private int generation;
    /**
     * Index into plans, not an adapter position; the looping deck maps its positions back to this
     * with a modulo.
     */
    private int selected;
    /**
     * Plan id to preselect when the next /plans reply arrives; 0 means none, and it is cleared
     * once used.
     */
    private int desiredPlan;
    private List<JSONObject> plans = new ArrayList<>();
    private List<JSONObject> methods = new ArrayList<>();
    /**
     * Kept across tab switches because choose() never resets it, so the support label can show the
     * last loaded value before the refresh returns.
     */
    private JSONObject config = new JSONObject();
    private ViewPager2 deck;
    private LinearLayout benefits;
    private TextView deadline;
    private TextView dots;
    private TextView members;
    private TextView status;
    /**
     * Stored once so removeCallbacks matches the exact instance that postDelayed queued.
     */
    private final Runnable clockTick = this::showTime;
    /**
     * Renders each plan as a card, reading plans, section and config from the outer view at bind
     * time, so notifyDataSetChanged after config loads re-binds posters and badges.
     */
    private final class PlanCards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() {
            // Several plans are repeated three times so the deck can loop.
            return plans.size() == 1 ? 1 : plans.size() * 3;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout v = new FrameLayout(activity);
            v.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            activity.pad(v, 4, 4);
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder owner, int position) {
            // Maps a repeated position back to a plan: with 4 plans, position 9 gives index 1.
            int planIndex = position % plans.size();
            JSONObject plan = plans.get(planIndex);
            FrameLayout root = (FrameLayout) owner.itemView;
            // Holders are recycled, so the card is rebuilt from nothing on every bind.
            root.removeAllViews();
            FrameLayout card = new FrameLayout(activity);
            card.setBackground(panel(0xFF201422, 0xFFCCAA57, 9));
            card.setClipToOutline(true);
            root.addView(card, new FrameLayout.LayoutParams(-1, -1));
            ImageView bg = new ImageView(activity);
            bg.setScaleType(ImageView.ScaleType.FIT_XY);
            bg.setImageResource(section == 0
                ? R.drawable.profile_vip_bg
                : R.drawable.profile_coin_bg);
            card.addView(bg, new FrameLayout.LayoutParams(-1, -1));

            // A poster may belong to a specific membership plan.
            JSONObject pack = null;
            // Poster lookup runs only on the membership tab; coin cards never find a pack and
            // always use the plan's own tag.
            if (section == 0) for (JSONObject item : NativeApi.items(config, "cards")) {
                if (item.optInt("plan_id") == plan.optInt("id")) {
                    pack = item;
                    break;
                }
            }
            String cover = pack == null ? "" : pack.optString("poster").trim();

            ImageView fallback = new ImageView(activity);
            fallback.setImageResource(section == 0
                ? R.drawable.profile_vip_art
                : R.drawable.profile_coin_art);
            fallback.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams art = new FrameLayout.LayoutParams(
                activity.dp(65), activity.dp(59), Gravity.CENTER);
            card.addView(fallback, art);
            // The poster is added after the fallback art so it covers it, and the gradient darkens
            // the top and bottom where the name and price sit.
            if (!cover.isEmpty()) {
                ImageView poster = new ImageView(activity);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                card.addView(poster, new FrameLayout.LayoutParams(-1, -1));
                activity.api.cover(poster, NativeApi.body("cover", cover));
                View depth = new View(activity);
                depth.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xB5000000, 0x00000000, 0xD9000000}));
                card.addView(depth, new FrameLayout.LayoutParams(-1, -1));
            }
            // With a matching pack its badge wins, even when that badge is empty and the plan has
            // a tag.
            String badge = pack == null ? plan.optString("tag") : pack.optString("badge");
            TextView name = center(planName(plan), 17, 0xFFFFE4A2, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.TOP);
            nameParams.topMargin = activity.dp(15);
            card.addView(name, nameParams);
            if (!badge.isEmpty()) {
                TextView tag = center(badge, 9, INK, true);
                tag.setSingleLine();
                tag.setEllipsize(TextUtils.TruncateAt.END);
                activity.pad(tag, 7, 1);
                tag.setBackground(activity.shape(HONEY, 4));
                card.addView(tag, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
            }

            // Entitlement line above the price at the bottom of the card.
            LinearLayout copy = activity.column();
            copy.setGravity(Gravity.CENTER_HORIZONTAL);
            String days = section == 0
                ? plan.optInt("days") + " 天会员"
                : "含赠送 " + plan.optInt("bonus") + " 金币";
            copy.addView(center(days, 11, 0xFFEED9B3, false));
            copy.addView(center(price(plan), 22, HONEY, true));
            activity.pad(copy, 2, 7);
            card.addView(copy, new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM));
            // Spoken description joins the name, entitlement line and price shown on the card.
            card.setContentDescription(planName(plan) + "，" + days + "，" + price(plan));
            card.setOnClickListener(v -> {
                // The position is read at click time because the holder may since have been
                // rebound; NO_POSITION during a pending layout makes the tap do nothing.
                int slot = owner.getAdapterPosition();
                if (slot != RecyclerView.NO_POSITION) deck.setCurrentItem(slot, true);
            });
        }
    }

    /**
     * Builds header, scroll body and footer first, because the closing choose() call touches tabs,
     * indicators, body, buy and support.
     */
    ProfileCommerce(MainActivity activity, AccountPages account, int initialSection) {
        super(activity);
        this.activity = activity;
        this.account = account;
        setOrientation(VERTICAL);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0E1826, 0xFF100D10, 0xFF080706, 0xFF151311}));

        FrameLayout header = new FrameLayout(activity);
        addView(header, new LayoutParams(-1, activity.dp(48)));
        TextView back = center("‹", 31, Color.WHITE, false);
        back.setContentDescription("返回");
        back.setOnClickListener(v -> activity.onBackPressed());
        header.addView(back, new FrameLayout.LayoutParams(
                activity.dp(48), -1, Gravity.START));
        LinearLayout switcher = activity.row();
        header.addView(switcher, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
        // Only the two store tabs get an underline indicator; the history tab sits apart at the
        // end, which is why indicators has two slots.
        for (int i = 0; i < 2; i++) {
            FrameLayout cell = new FrameLayout(activity);
            tabs[i] = center(i == 0 ? "会员" : "金币", 18, Color.WHITE, true);
            int target = i;
            tabs[i].setOnClickListener(v -> choose(target));
            cell.addView(tabs[i], new FrameLayout.LayoutParams(-1, -1));

            indicators[i] = new View(activity);
            indicators[i].setBackground(activity.shape(HONEY, 3));
            cell.addView(indicators[i], new FrameLayout.LayoutParams(
                    activity.dp(18), activity.dp(3), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            switcher.addView(cell, new LayoutParams(activity.dp(56), -1));
        }
        tabs[2] = center("充值记录", 13, 0xFFAAAAAF, false);
        tabs[2].setOnClickListener(v -> choose(2));
        header.addView(tabs[2], new FrameLayout.LayoutParams(
                activity.dp(78), -1, Gravity.END));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        body = activity.column();
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll area fill whatever the header and footer
        // leave.
        addView(scroll, new LayoutParams(-1, 0, 1f));

        footer = activity.column();
        activity.pad(footer, 12, 6);
        footer.setBackgroundColor(0xFF14120F);
        addView(footer, new LayoutParams(-1, -2));
        buy = center("", 17, INK, true);
        GradientDrawable buyFace = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFDF77, 0xFFFFC238});
        buyFace.setCornerRadius(activity.dp(7));
        buy.setBackground(buyFace);
        buy.setOnClickListener(v -> purchase());
        footer.addView(buy, new LayoutParams(-1, activity.dp(46)));
        support = center("", 13, HONEY, false);
        support.setOnClickListener(v -> activity.push(new ProfileSupport(activity)));
        footer.addView(support, new LayoutParams(-1, activity.dp(34)));
        choose(initialSection);
    }

    private TextView center(String text, int sp, int color, boolean bold) {
        TextView view = activity.text(text, sp, color, bold);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * The body parameter shadows the field of the same name; here it is just a fill colour.
     */
    private GradientDrawable panel(int body, int edge, int radius) {
        GradientDrawable drawable = activity.shape(body, radius);
        drawable.setStroke(activity.dp(1), edge);
        return drawable;
    }

    /**
     * Switching tabs always starts from scratch: old timers, views, plans and deck are discarded
     * before new requests go out.
     */
    void choose(int target) {
        section = target;
        int epoch = ++generation;
        removeCallbacks(clockTick);
        body.removeAllViews();
        scroll.scrollTo(0, 0);
        selected = 0;
        plans = new ArrayList<>();
        // Clearing deck keeps a late /membership-page reply from notifying an adapter that is no
        // longer shown.
        deck = null;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == target
                    ? HONEY
                    : i == 2 ? 0xFFAAAAAF : Color.WHITE);
            tabs[i].setSelected(i == target);
            if (i < 2) {
                indicators[i].setVisibility(i == target ? VISIBLE : GONE);
            }
        }

        // Checkout stays disabled until the plans have loaded.
        footer.setVisibility(target == 2 ? GONE : VISIBLE);
        if (target == 2) {
            // Without a token the history tab shows one login row, whose login continues to
            // account.orders rather than back here.
            if (activity.api.token.isEmpty()) {
                activity.menu(body, "登录查看充值记录",
                        () -> account.loginThen(account::orders));
                return;
            }
            activity.api.get("/orders", data -> {
                if (epoch != generation) return;
                List<JSONObject> rows = NativeApi.items(data, "items");
                // An empty list shows the message and the loop below then adds nothing.
                if (rows.isEmpty()) {
                    message("暂无充值记录", null);
                }
                for (JSONObject row : rows) {
                    activity.menu(body, row.optString("plan_name")
                                    + "    " + MainActivity.money(row.optInt("amount"))
                                    + "    " + account.state(row.optString("status")),
                            () -> account.check(row.optString("order_no"), true));
                }
            }, error -> {
                // Retry calls choose() again, which bumps generation so any stray reply from this
                // attempt is ignored.
                if (epoch == generation) message(error + " · 点此重试", () -> choose(target));
            });
            return;
        }
        // Buy stays disabled and dimmed until layoutStore() finishes building the deck.
        buy.setEnabled(false);
        buy.setAlpha(.55f);
        buy.setText("正在读取套餐");
        support.setText("支付问题反馈，联系" + config.optString("support_label", "在线客服"));
        message("正在读取套餐…", null);
        // Page config and plans load in parallel in either order: if config comes last the
        // existing deck is re-bound, and if it comes first layoutStore() reads it directly. A
        // failed config load keeps the previous config.
        activity.api.get("/membership-page", data -> {
            if (epoch != generation) return;
            config = data;
            support.setText("支付问题反馈，联系"
                + config.optString("support_label", "在线客服"));
            if (deck != null) {
                deck.getAdapter().notifyDataSetChanged();
                showBenefits();
            }
        }, error -> { });
        activity.api.get("/plans", data -> {
            if (epoch != generation) return;
            body.removeAllViews();
            // The list key follows the tab being loaded, while payment_methods is shared by both
            // tabs.
            plans = NativeApi.items(data, target == 0 ? "vip" : "coin");
            methods = NativeApi.items(data, "payment_methods");
            if (plans.isEmpty()) {
                buy.setText("暂无可用套餐");
                message("暂无可用套餐", () -> choose(target));
                return;
            }
            // If no plan has the wanted id, selected stays 0; clearing desiredPlan stops later tab
            // switches from reapplying it.
            if (desiredPlan != 0) {
                for (int i = 0; i < plans.size(); i++) {
                    if (plans.get(i).optInt("id") == desiredPlan) selected = i;
                }
                desiredPlan = 0;
            }
            layoutStore(epoch);
        }, error -> {
            if (epoch != generation) return;
            body.removeAllViews();
            buy.setText("套餐暂不可用");
            message(error + " · 点此重试", () -> choose(target));
        });
    }

    /**
     * Builds the deck, counter, pills, status line and perk panel into body in that vertical
     * order, then enables checkout.
     */
    private void layoutStore(int epoch) {
        // Card width follows the screen width, clamped between 124dp and 212dp.
        int deckWidth = getWidth() > 0
            ? getWidth()
            : getResources().getDisplayMetrics().widthPixels;
        // getWidth() is 0 before the first layout, hence the display width. Example: 1080 px at
        // density 3 gives 1080 × .39 = 421, inside the 372 to 636 px clamp, so cards are 421 px
        // wide with 329 px gutters.
        int width = Math.min(
            activity.dp(212), Math.max(activity.dp(124), Math.round(deckWidth * .39f)));
        deck = new ViewPager2(activity);
        // The first child of ViewPager2 is its RecyclerView; padding it without clipping lets
        // neighbouring cards show in the gutters.
        RecyclerView track = (RecyclerView) deck.getChildAt(0);
        int gutter = Math.max(0, (deckWidth - width) / 2);
        track.setPadding(gutter, 0, gutter, 0);
        track.setClipToPadding(false);

        // Neighbouring cards are shrunk, faded and turned away from the centre.
        track.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Keeping two pages bound on each side means the peeking neighbours are already drawn.
        deck.setOffscreenPageLimit(2);
        // Position 0 is the centred card; at half a page away scaleY is .915, alpha .87 and
        // rotationY -5°, and beyond one page the effect stops growing.
        deck.setPageTransformer((page, position) -> {
            float distance = Math.min(1f, Math.abs(position));
            page.setScaleY(1f - .17f * distance);
            page.setScaleX(1f - .07f * distance);
            page.setAlpha(1f - .26f * distance);
            float angle = Math.max(-1f, Math.min(1f, position));
            page.setRotationY(-10f * angle);
        });
        deck.setAdapter(new PlanCards());
        body.addView(deck, new LayoutParams(
            -1, Math.round(width * 1.37f)));
        dots = center("", 11, HONEY, false);
        body.addView(dots, new LayoutParams(-1, activity.dp(27)));
        members = pill();
        deadline = pill();
        status = center("", 12, DIM, false);
        status.setVisibility(GONE);
        body.addView(status);

        // Coin tab shows the balance; membership tab shows the expiry only for a VIP user,
        // otherwise the status line stays hidden.
        if (!activity.api.token.isEmpty()) {
            activity.api.get("/auth/me", data -> {
                if (epoch != generation) return;
                JSONObject me = data.optJSONObject("user");
                if (me == null) return;
                if (section == 1) {
                    status.setText("当前余额  " + me.optInt("coins") + " 金币");
                } else if (me.optBoolean("vip")) {
                    status.setText("我的会员有效至 " + me.optString("vip_expire_at"));
                } else {
                    return;
                }
                activity.pad(status, 0, 4);
                status.setVisibility(VISIBLE);
            }, error -> { });
        }
        benefits = activity.column();
        benefits.setBackground(panel(0xFF16130F, 0xFF534328, 10));
        activity.pad(benefits, 8, 12);
        LayoutParams benefitParams = new LayoutParams(-1, -2);
        benefitParams.setMargins(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(16));
        body.addView(benefits, benefitParams);
        // Starts in the middle copy so both directions can scroll: 4 plans with selected 2 opens
        // at item 6; a single plan has one item and opens at 0.
        int loopSize = plans.size();
        deck.setCurrentItem(loopSize > 1 ? loopSize + selected : 0, false);
        // The plans are repeated three times; once the deck settles outside the
        // middle set it jumps back into it, so swiping feels endless.
        deck.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                if (epoch != generation) return;
                selected = position % loopSize;
                showBenefits();
            }

            @Override public void onPageScrollStateChanged(int state) {
                if (epoch != generation || state != ViewPager2.SCROLL_STATE_IDLE
                    || loopSize < 2) return;
                int page = deck.getCurrentItem();
                // Recentres by whole copies so the plan index is unchanged: with 4 plans page 3
                // jumps to 7 and page 8 to 4.
                if (page < loopSize || page >= loopSize * 2) {
                    deck.setCurrentItem(loopSize + (page % loopSize), false);
                }
            }
        });
        buy.setEnabled(true);
        buy.setAlpha(1f);
        showBenefits();
    }

    /**
     * Each pill adds itself to body at call time and stays hidden until showBenefits() or
     * showTime() fills it.
     */
    private TextView pill() {
        TextView view = center("", 13, 0xFFFFE1A4, false);
        view.setBackground(panel(0xFF201A10, 0xFF443722, 20));
        activity.pad(view, 12, 4);
        LayoutParams layout = new LayoutParams(-2, -2);
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        layout.topMargin = activity.dp(3);
        body.addView(view, layout);
        view.setVisibility(GONE);
        return view;
    }

    private String price(JSONObject plan) {
        // API prices are in fen.
        return "¥" + BigDecimal.valueOf(plan.optInt("price"), 2)
                .stripTrailingZeros().toPlainString();
    }

    private String planName(JSONObject plan) {
        // Coin plans are named by the number of coins they give.
        return section == 0
            ? plan.optString("name")
            : plan.optInt("total") + " 金币";
    }

    /**
     * Called on every page selection, after layoutStore() and when config arrives, so it rebuilds
     * everything that depends on the selected plan.
     */
    private void showBenefits() {
        if (plans.isEmpty() || benefits == null || section == 2) return;
        JSONObject plan = plans.get(selected);
        boolean vipSection = section == 0;
        buy.setText((vipSection ? "立即开通 " : "立即充值 ") + price(plan));

        // Dots for up to ten plans, a position counter beyond that.
        dots.setText("");
        // A single plan shows no dots at all; eleven plans show a counter such as 3 / 11.
        if (plans.size() > 1 && plans.size() <= 10) {
            for (int i = 0; i < plans.size(); i++) {
                dots.append(i == selected ? " ● " : " · ");
            }
        } else if (plans.size() > 10) {
            dots.setText((selected + 1) + " / " + plans.size());
        }
        // The member count needs both the flag and the key; with grouping, 12345 shows as 12,345.
        boolean floatingMetrics = vipSection
            && config.optBoolean("show_member_count")
            && config.has("member_count");
        members.setVisibility(floatingMetrics ? VISIBLE : GONE);
        if (floatingMetrics) {
            members.setText("当前共有 "
                + NumberFormat.getInstance(Locale.CHINA).format(
                    config.optLong("member_count")) + " 位有效会员");
        }
        // Restarts the countdown, which also drops any tick still pending.
        showTime();

        // The perk grid exists only on the membership tab; the coin tab returns with the panel
        // hidden.
        benefits.removeAllViews();
        benefits.setVisibility(GONE);
        if (!vipSection) return;
        LinearLayout row = null;
        LinearLayout table = activity.column();
        JSONArray items = config.optJSONArray("benefits");
        int count = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject perk = items.optJSONObject(i);
            if (perk == null || !applies(perk, plan.optInt("id"))) continue;
            // A new row starts every four matching perks, so six perks make two rows and the
            // second is padded with two blank cells.
            if (count % 4 == 0) {
                row = new LinearLayout(activity);
                table.addView(row);
            }
            LinearLayout cell = activity.column();
            cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            activity.pad(cell, 2, 6);
            row.addView(cell, new LayoutParams(0, -2, 1));
            cell.addView(new BenefitIcon(activity, perk.optString("icon")),
                new LayoutParams(activity.dp(40), activity.dp(40)));
            TextView title = center(perk.optString("title"), 13, Color.WHITE, false);
            title.setPadding(0, activity.dp(5), 0, activity.dp(2));
            cell.addView(title, new LayoutParams(-1, -2));
            cell.addView(center(perk.optString("subtitle"), 11, DIM, false),
                new LayoutParams(-1, -2));
            count++;
        }
        // With no matching perk the panel stays hidden; this also guarantees row is set before the
        // padding loop runs.
        if (count == 0) return;
        // Fill the last row so every cell keeps a quarter of the width.
        while (count % 4 != 0) {
            row.addView(new View(activity), new LayoutParams(0, 1, 1));
            count++;
        }
        TextView heading = activity.text(config.optString("title", "会员专属权益"),
                17, Color.WHITE, true);
        heading.setPadding(activity.dp(4), 0, 0, activity.dp(8));
        benefits.addView(heading);
        benefits.addView(table);
        benefits.setVisibility(VISIBLE);
    }

    /**
     * A perk with missing or empty plan_ids applies to every plan; the local plans array shadows
     * the field.
     */
    private boolean applies(JSONObject perk, int planId) {
        JSONArray plans = perk.optJSONArray("plan_ids");
        if (plans == null || plans.length() == 0) return true;
        for (int i = 0; i < plans.length(); i++) {
            if (plans.optInt(i) == planId) return true;
        }
        return false;
    }

    private void showTime() {
        removeCallbacks(clockTick);
        if (deadline == null) return;
        // countdown_end is compared in epoch seconds; a missing key reads as 0, so remaining is
        // negative and the line hides.
        long remaining = config.optLong("countdown_end")
            - System.currentTimeMillis() / 1000;
        if (section == 0 && remaining > 0) {
            // Example: 93,784 seconds left shows as 1天 02:03:04.
            long days = remaining / 86_400;
            long hours = remaining / 3_600 % 24;
            long minutes = remaining / 60 % 60;
            long seconds = remaining % 60;
            deadline.setText(config.optString("countdown_label", "限时特惠倒计时")
                + "  " + String.format(Locale.CHINA,
                    "%d天 %02d:%02d:%02d", days, hours, minutes, seconds));
            deadline.setVisibility(VISIBLE);
            // Ticks are only reposted while attached; onAttachedToWindow() starts them again.
            if (isAttachedToWindow()) postDelayed(clockTick, 1_000);
        } else {
            deadline.setVisibility(GONE);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showTime();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(clockTick);
        super.onDetachedFromWindow();
    }

    private void purchase() {
        // The history tab has no plan to buy, so clicks there do nothing.
        if (plans.isEmpty() || section > 1) return;
        JSONObject plan = plans.get(selected);
        String type = section == 0 ? "vip" : "coin";
        if (activity.api.token.isEmpty()) {
            int wanted = plan.optInt("id");
            int targetSection = section;
            // Without a token the plan id and tab are captured, and after login a new screen opens
            // with that plan preselected; desiredPlan is read only inside its /plans reply, not in
            // the constructor.
            account.loginThen(() -> {
                ProfileCommerce reopened = new ProfileCommerce(activity, account, targetSection);
                reopened.desiredPlan = wanted;
                activity.push(reopened);
            });
            return;
        }
        // Hands the plan type, plan, display name and last loaded payment methods to
        // account.methods for the payment step.
        account.methods(type, plan, planName(plan), methods);
    }

    /**
     * A null retry leaves the message as plain text; otherwise tapping it runs the retry.
     */
    private void message(String text, Runnable retry) {
        TextView view = center(text, 14, DIM, false);
        activity.pad(view, 12, 26);
        if (retry != null) view.setOnClickListener(v -> retry.run());
        body.addView(view);
    }
}

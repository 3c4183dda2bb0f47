/*
 * Builds the account screen: a scrolling column of header art, tool icons, a profile row, three
 * cards, an optional campaign banner, quick actions, social links and a menu list, plus an
 * optional floating shortcut laid over the scroll. The constructor creates every view once and
 * routes each tap to AccountPages. Each attach to the window sends network requests that fill in
 * campaign, balance, VIP and profile text. A shared refresh counter lets callbacks from an earlier
 * attach drop out. The stored campaignAction decides where both the banner and the floating
 * shortcut lead, and closing either one sets a flag on AccountPages so it is not built again.
 */
package com.org.aksm;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gov.ambvt.axxuvc.R;

import org.json.JSONObject;

final class ProfileHome extends FrameLayout {
    private final MainActivity activity;
    private final AccountPages account;
    private final LinearLayout body;
    private final AccountAvatar avatar;
    private final TextView name;
    private final TextView id;
    private final TextView biography;
    /**
     * Both hold the middle line of a card as returned by card(), so the /auth/me reply can
     * overwrite it in place.
     */
    private TextView vipSummary;
    private TextView coins;
    /**
     * The banner fields stay null when banner() was skipped because account.bannerClosed was
     * already true, which is why applyCampaign checks bannerView first.
     */
    private FrameLayout bannerView;
    private TextView bannerTitle;
    private TextView bannerSubtitle;
    private TextView bannerAction;
    /**
     * Empty until /account/profile answers; the id click copies only a non-empty value.
     */
    private String userId = "";
    /**
     * Defaults to "vip", so a tap on the banner or shortcut before any campaign data arrives opens
     * the VIP plans.
     */
    private String campaignAction = "vip";
    private FrameLayout floatView;
    private TextView floatLabel;
    /**
     * Null until a /profile/links reply arrives; while it is null, social link taps fetch it on
     * demand.
     */
    private JSONObject links;
    /**
     * Counts attaches; each request captures its value and ignores its reply once the counter has
     * moved on.
     */
    private int refresh;

    ProfileHome(MainActivity activity, AccountPages account) {
        super(activity);
        this.activity = activity;
        this.account = account;
        setBackgroundColor(0xFF090909);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the other layout params below.
        addView(scroll, new LayoutParams(-1, -1));
        FrameLayout content = new FrameLayout(activity);
        scroll.addView(content);
        content.addView(
            image(R.drawable.profile_header, ImageView.ScaleType.CENTER_CROP),
            new LayoutParams(-1, activity.dp(146))
        );
        // body goes into the same FrameLayout after the 146dp header, so the tools and profile row
        // draw on top of the header image rather than below it.
        body = activity.column();
        activity.pad(body, 12, 4);
        content.addView(body, new LayoutParams(-1, -2));

        LinearLayout tools = activity.row();
        tools.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tool(tools, "消息", R.drawable.profile_message, account::messages);
        tool(tools, "设置", R.drawable.profile_settings, account::settings);
        body.addView(tools, new LinearLayout.LayoutParams(-1, activity.dp(44)));

        // Read once at construction, so the placeholder labels and click behaviour keep this value
        // even if the token changes later; onAttachedToWindow rereads the token on each attach.
        final boolean loggedIn = !activity.api.token.isEmpty();
        LinearLayout profile = activity.row();
        avatar = new AccountAvatar(activity);
        avatar.setBackground(activity.shape(0xFF000000, 32));
        avatar.setClipToOutline(true);
        profile.addView(avatar, new LinearLayout.LayoutParams(activity.dp(58), activity.dp(58)));
        LinearLayout profileText = activity.column();
        profileText.setPadding(activity.dp(14), 0, 0, 0);
        name = activity.text(loggedIn ? "我的账号" : "登录 / 注册", 20, Color.WHITE, true);
        profileText.addView(name);
        id = activity.text(loggedIn ? "正在读取账号" : "黄果短剧 · drama.example",
            12, 0xffaaaaaf, false);
        id.setPadding(0, activity.dp(4), 0, 0);
        profileText.addView(id);
        biography = activity.text("", 12, 0xffaaaaaf, false);
        biography.setSingleLine();
        biography.setEllipsize(TextUtils.TruncateAt.END);
        biography.setVisibility(GONE);
        profileText.addView(biography);
        profile.addView(profileText, new LinearLayout.LayoutParams(0, -2, 1));
        profile.setOnClickListener(view -> {
            if (loggedIn) account.settings();
            else account.auth(false);
        });
        if (loggedIn) {
            // Until the profile reply sets userId, tapping the id opens settings instead of
            // copying.
            id.setOnClickListener(view -> {
                if (!userId.isEmpty()) account.copy("用户 ID", userId);
                else account.settings();
            });
        }
        body.addView(profile, new LinearLayout.LayoutParams(-1, activity.dp(75)));

        LinearLayout cards = activity.row();
        // margin(60, 7) gives a full-width row 60dp tall with a 7dp top margin; the three cards
        // below share it by weight.
        body.addView(cards, margin(60, 7));
        vipSummary = card(cards, "会员中心", "畅享精彩权益", "立即开通",
            R.drawable.profile_vip_bg, R.drawable.profile_vip_art, () -> account.plans("vip"), false);
        // Until /auth/me answers, this shows a label where the balance will go.
        coins = card(cards, "金币钱包", loggedIn ? "金币余额" : "登录查看余额", 
            "充值享更多优惠", R.drawable.profile_coin_bg, 
            R.drawable.profile_coin_art, () -> account.plans("coin"), true);
        // Its middle text is never updated, so the return value is dropped; middle=true adds the
        // 5dp gap before the second and third cards.
        card(cards, "邀请好友", "邀请好友一起看剧", "领取丰厚奖励",
            R.drawable.profile_invite_bg, R.drawable.profile_invite_art,
            () -> account.invite(false), true);

        if (!account.bannerClosed) banner();
        quickActions();
        socialLinks();
        menu("帮助客服", R.drawable.profile_service, account::help);
        menu("账号凭证", R.drawable.profile_credential, account::credential);
        menu("填写邀请码", R.drawable.profile_invite_code, () -> account.codePage(false));
        menu("填写兑换码", R.drawable.profile_redeem, () -> account.codePage(true));
        menu("关于我们", R.drawable.profile_avatar, account::about);
        menu("我的订单", R.drawable.profile_purchase, account::orders);
        menu("钻石明细", R.drawable.profile_coin_art, account::diamonds);
        menu("二级密码", R.drawable.profile_credential, () -> account.diamondPassword(true));
        // Keeps the other three sides of body's padding and sets the bottom to 18dp after all rows
        // are added.
        body.setPadding(body.getPaddingLeft(), body.getPaddingTop(),
            body.getPaddingRight(), activity.dp(18));

        // Added to this FrameLayout rather than to body, so the shortcut stays fixed while the
        // page scrolls, and being the last child it draws above the scroll view.
        if (!account.floatClosed) floating();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Responses belonging to an earlier attach are ignored.
        final int request = ++refresh;
        // Requested even when logged out, since the campaign drives the banner and the shortcut.
        activity.api.get("/profile/links", result -> {
            if (!isAttachedToWindow() || request != refresh) return;
            links = result;
            applyCampaign(result.optJSONObject("campaign"));
        }, error -> {});
        if (!activity.api.token.isEmpty()) {
            activity.api.get("/auth/me", result -> {
                JSONObject user = result.optJSONObject("user");
                if (user == null || !isAttachedToWindow() || request != refresh) return;
                // optInt yields 0 when coins is missing; the VIP line shows vip_expire_at exactly
                // as the server sends it.
                coins.setText(String.valueOf(user.optInt("coins")));
                vipSummary.setText(user.optBoolean("vip") ? "有效至 " + user.optString("vip_expire_at") : "畅享精彩权益");
            }, error -> {});
        }
        if (!activity.api.token.isEmpty()) {
            activity.api.get("/account/profile", result -> {
                JSONObject user = result.optJSONObject("user");
                if (user == null || !isAttachedToWindow() || request != refresh) return;
                userId = user.optString("public_id");
                // Falls back to username when the reply has no nickname key.
                name.setText(user.optString("nickname", user.optString("username")));
                id.setText("ID： " + userId + "  ▣");
                id.setContentDescription("复制用户 ID " + userId);
                String bio = user.optString("bio");
                biography.setText(bio);
                biography.setVisibility(bio.isEmpty() ? GONE : VISIBLE);
                avatar.setKey(user.optString("avatar_key"));
            }, error -> {
                if (!isAttachedToWindow() || request != refresh) return;
                id.setText("资料加载失败，点击查看设置");
            });
        }
    }

    private void applyCampaign(JSONObject value) {
        // With no campaign object, the views keep their current state; on a first attach that
        // means hidden.
        if (value == null) return;
        boolean enabled = value.optBoolean("enabled");
        // Only "coin" and "invite" are told apart; any other action is handled as VIP here and in
        // promotion().
        campaignAction = value.optString("action", "vip");
        boolean coinCampaign = "coin".equals(campaignAction);
        boolean inviteCampaign = "invite".equals(campaignAction);
        // Example: action "coin" gives the wallet entry text and the coin label on the shortcut;
        // action "promo" gives the VIP texts.
        String entry = coinCampaign ? "前往金币钱包" :
            inviteCampaign ? "邀请好友" : "查看会员权益";
        if (bannerView != null) {
            // bannerClosed is checked again because a closed banner is removed from body but still
            // referenced here, so updating it has no visible effect.
            bannerView.setVisibility(enabled && !account.bannerClosed ? VISIBLE : GONE);
            bannerTitle.setText(value.optString("title"));
            bannerSubtitle.setText(value.optString("subtitle"));
            bannerAction.setText(entry + "   ›");
            bannerView.setContentDescription(value.optString("title"));
        }
        if (floatView != null) {
            // The shortcut needs both enabled and floating to be true, as well as not having been
            // closed.
            floatView.setVisibility(enabled && value.optBoolean("floating") && !account.floatClosed ?
                VISIBLE : GONE);
            floatLabel.setText(coinCampaign ? "金币\n活动" : inviteCampaign ? "邀请\n活动" : "会员\n专区");
            floatLabel.setContentDescription(entry);
        }
    }

    private void promotion() {
        // Mirrors the branch in applyCampaign, so the target always matches the label shown, e.g.
        // "invite" opens invite and anything unknown opens plans("vip").
        if ("invite".equals(campaignAction)) account.invite(false);
        else account.plans("coin".equals(campaignAction) ? "coin" : "vip");
    }

    private ImageView image(int resource, ImageView.ScaleType type) {
        ImageView image = new ImageView(activity);
        image.setScaleType(type);
        image.setImageResource(resource);
        return image;
    }

    /**
     * Returns full-width params of the given height, with height and top margin in dp.
     */
    private LinearLayout.LayoutParams margin(int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(height));
        params.topMargin = activity.dp(top);
        return params;
    }

    /**
     * Adds a 40dp square icon with 8dp padding; the label is used only as the content description.
     */
    private void tool(LinearLayout row, String label, int icon, Runnable action) {
        ImageView view = image(icon, ImageView.ScaleType.FIT_CENTER);
        activity.pad(view, 8, 8);
        view.setContentDescription(label);
        view.setOnClickListener(item -> action.run());
        row.addView(view, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
    }

    /**
     * Weight 1 with zero width splits the row equally, and the returned view is the middle text so
     * callers can update it later.
     */
    private TextView card(LinearLayout row, String top, String value, String bottom,
                          int art, int icon, Runnable action, boolean middle) {
        FrameLayout card = new FrameLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        if (middle) params.leftMargin = activity.dp(5);
        row.addView(card, params);
        card.addView(image(art, ImageView.ScaleType.FIT_XY), new FrameLayout.LayoutParams(-1, -1));
        // The small icon sits at the top end corner over the stretched background art.
        FrameLayout.LayoutParams mark = new FrameLayout.LayoutParams(activity.dp(32), activity.dp(26),
            Gravity.TOP | Gravity.END);
        mark.topMargin = activity.dp(3);
        mark.rightMargin = activity.dp(2);
        card.addView(image(icon, ImageView.ScaleType.FIT_CENTER), mark);
        LinearLayout content = activity.column();
        activity.pad(content, 6, 3);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(activity.text(top, 13, 0xffffe5aa, true));
        TextView middleText = activity.text(value, 9, 0xffd9c596, false);
        middleText.setSingleLine();
        middleText.setPadding(0, activity.dp(3), 0, 0);
        content.addView(middleText);
        content.addView(activity.text(bottom + "  ›", 8, 0xffdfc891, false));
        card.addView(content, new FrameLayout.LayoutParams(-1, -1));
        card.setContentDescription(top);
        card.setOnClickListener(view -> action.run());
        return middleText;
    }

    /**
     * Draws a diagonal gradient from top-left to bottom-right, with the corner radius and a 1dp
     * stroke both in dp.
     */
    private GradientDrawable panel(int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        drawable.setCornerRadius(activity.dp(radius));
        drawable.setStroke(activity.dp(1), stroke);
        return drawable;
    }

    private void banner() {
        FrameLayout banner = new FrameLayout(activity);
        bannerView = banner;
        // Starts hidden; only applyCampaign makes it visible, once an enabled campaign arrives.
        banner.setVisibility(GONE);
        banner.setBackground(panel(0xff5a190f, 0xff29070c, 0xff8b4c28, 10));
        banner.setOnClickListener(item -> promotion());
        body.addView(banner, margin(83, 14));
        ImageView art = image(R.drawable.profile_vip_art, ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(
            activity.dp(68), activity.dp(67), Gravity.START | Gravity.CENTER_VERTICAL);
        artParams.leftMargin = activity.dp(8);
        banner.addView(art, artParams);
        LinearLayout text = activity.column();
        text.setGravity(Gravity.CENTER);
        // The text column covers the whole banner and centres its lines; the 48dp start padding
        // shifts them away from the art.
        text.setPadding(activity.dp(48), 0, activity.dp(4), 0);
        bannerTitle = activity.text("", 20, 0xffffd16e, true);
        bannerTitle.setSingleLine();
        bannerTitle.setEllipsize(TextUtils.TruncateAt.END);
        bannerSubtitle = activity.text("", 12, 0xffefd394, true);
        bannerSubtitle.setSingleLine();
        bannerSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        bannerAction = activity.text("", 10, 0xffe7bd7c, false);
        // The subtitle is added above the title, so the display order is subtitle, title, action.
        text.addView(bannerSubtitle);
        text.addView(bannerTitle);
        text.addView(bannerAction);
        banner.addView(text, new FrameLayout.LayoutParams(-1, -1));
        // Besides removing the banner, the flag stops later instances from building it and keeps
        // applyCampaign from showing it again.
        close(banner, "关闭会员横幅", () -> {
            account.bannerClosed = true;
            body.removeView(banner);
        });
    }

    /**
     * The 25dp close button is added last, so it sits above the parent's other children at the top
     * end and takes the taps there.
     */
    private void close(FrameLayout parent, String description, Runnable action) {
        TextView close = activity.text("×", 17, Color.WHITE, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(description);
        close.setOnClickListener(view -> action.run());
        parent.addView(close, new FrameLayout.LayoutParams(activity.dp(25), activity.dp(25),
            Gravity.TOP | Gravity.END));
    }

    private void quickActions() {
        FrameLayout quick = new FrameLayout(activity);
        body.addView(quick, margin(68, 14));
        // The background image carries the visuals; the row on top holds transparent views that
        // serve only as tap areas.
        quick.addView(image(R.drawable.profile_quick_bg, ImageView.ScaleType.FIT_XY));
        LinearLayout row = activity.row();
        quick.addView(row, new FrameLayout.LayoutParams(-1, -1));
        // Creates one equal-width tap area for each entry in ProfileContent.LABELS, in order, and
        // passes its index to account.content.
        for (int index = 0; index < ProfileContent.LABELS.length; index += 1) {
            View item = new View(activity);
            item.setContentDescription(ProfileContent.LABELS[index]);
            final int offset = index;
            item.setOnClickListener(view -> account.content(offset));
            row.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    private void socialLinks() {
        LinearLayout group = activity.row();
        group.setBackground(panel(0xff19191a, 0xff171719, 0xff2a2929, 9));
        body.addView(group, margin(44, 14));
        // labels, keys and icons are parallel arrays matched by index, and the loop runs to
        // labels.length, so all three must keep the same length.
        String[] labels = {"品牌官网", "官方TG", "官方推特"};
        String[] keys = {"website", "telegram", "x"};
        int[] icons = {R.drawable.profile_website, R.drawable.profile_telegram, R.drawable.profile_twitter};
        for (int index = 0; index < labels.length; index += 1) {
            // A 1dp divider goes before every item except the first.
            if (index != 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(0xff47413a);
                group.addView(divider, new LinearLayout.LayoutParams(activity.dp(1), activity.dp(16)));
            }
            LinearLayout item = activity.row();
            item.setGravity(Gravity.CENTER);
            item.addView(image(icons[index], ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(activity.dp(21), activity.dp(21)));
            TextView label = activity.text(labels[index], 12, 0xffcdcdcd, false);
            label.setPadding(activity.dp(5), 0, 0, 0);
            item.addView(label);
            item.setContentDescription(labels[index]);
            final int offset = index;
            item.setOnClickListener(view -> {
                // When links is still missing, it is fetched here and cached; the channel opens
                // only if this page is still the one activity.visible() reports, and errors go to
                // a toast.
                if (links != null) account.channel(labels[offset], keys[offset], links);
                else activity.api.get("/profile/links", result -> {
                    links = result;
                    if (activity.visible() == this) account.channel(labels[offset], keys[offset], result);
                }, activity::toast);
            });
            group.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Each menu row is 45dp tall with a 9dp gap above, and the label takes the width left between
     * the icon and the arrow.
     */
    private void menu(String title, int icon, Runnable action) {
        LinearLayout item = activity.row();
        activity.pad(item, 12, 0);
        item.setBackground(panel(0xff191919, 0xff181818, 0xff2a2929, 8));
        body.addView(item, margin(45, 9));
        item.addView(image(icon, ImageView.ScaleType.FIT_CENTER),
            new LinearLayout.LayoutParams(activity.dp(23), activity.dp(23)));
        TextView label = activity.text(title, 14, 0xffcdcdcd, false);
        label.setPadding(activity.dp(10), 0, 0, 0);
        item.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        item.addView(activity.text("›", 24, 0xffaaaaaf, false));
        item.setOnClickListener(view -> action.run());
    }

    private void floating() {
        FrameLayout floating = new FrameLayout(activity);
        floatView = floating;
        // Stays hidden until applyCampaign sees a campaign with both enabled and floating set.
        floating.setVisibility(GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            activity.dp(58), activity.dp(66), Gravity.END | Gravity.BOTTOM);
        params.rightMargin = activity.dp(7);
        // Pinned 7dp from the end edge and 132dp above the bottom of this view.
        params.bottomMargin = activity.dp(132);
        addView(floating, params);
        TextView shortcut = activity.text("会员\n专区", 12, 0xffffdc77, true);
        floatLabel = shortcut;
        shortcut.setGravity(Gravity.CENTER);
        shortcut.setBackground(panel(0xffa94120, 0xff531811, 0xffdcaa52, 23));
        shortcut.setContentDescription("查看会员活动");
        floating.addView(shortcut, new FrameLayout.LayoutParams(activity.dp(44), activity.dp(44), Gravity.CENTER));
        shortcut.setOnClickListener(view -> promotion());
        // Removes the shortcut from this view and sets the flag so it is not built or shown again.
        close(floating, "关闭会员浮标", () -> {
            account.floatClosed = true;
            removeView(floating);
        });
    }
}

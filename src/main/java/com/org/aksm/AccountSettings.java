/*
 * Builds the account settings screen from grouped rows: profile, bindings, playback and app
 * options, and a login or logout button. The layout is fixed at construction according to whether
 * an API token exists. Each time the view attaches, it refreshes the cache size and, for signed-in
 * users, fetches the profile and binding states. A generation counter drops responses that arrive
 * late. Row taps either open sub-screens via activity.push or, for guests, send the user through
 * account.auth and then reopen settings on a fresh instance.
 */
package com.org.aksm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AccountSettings extends AccountScreen {
    /**
     * Captures the three dotted numeric parts of the published Android package file name; anything
     * else counts as not comparable.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("^huangguo-native-(\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\.apk$");
    private final AccountPages account;
    /**
     * Fixed for this instance; after logging in, account.settings() builds a new screen instead of
     * updating this one.
     */
    private final boolean guest;
    /**
     * Cached profile JSON that withProfile reuses; null until loaded or after a load failure,
     * which forces withProfile to fetch again.
     */
    private JSONObject profile;
    private final AccountAvatar avatar;
    private final TextView nickname;
    private final TextView publicId;
    private final TextView bio;
    private final TextView phone;
    private final TextView email;
    private final TextView cache;
    /**
     * Generation counter bumped on each attach so that only the newest batch of profile and
     * binding responses may update the rows.
     */
    private int refresh;

    AccountSettings(MainActivity host, AccountPages pages) {
        super(host, "设置");
        account = pages;
        guest = activity.api.token.isEmpty();
        String waiting = guest ? "登录后设置" : "加载中";
        LinearLayout profileGroup = group("账号资料");
        LinearLayout avatarRow = line(profileGroup, "头像", () -> edit("avatar_key"));
        detail(avatarRow, "");
        avatar = new AccountAvatar(activity);
        avatarRow.addView(avatar, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32)));
        arrow(avatarRow);
        nickname = item(profileGroup, "昵称", waiting, () -> edit("nickname"));
        publicId = item(profileGroup, "用户 ID", guest ? "登录后查看" : "加载中", this::copyId);
        bio = item(profileGroup, "简介", waiting, () -> edit("bio"));

        LinearLayout binding = group("账号与安全");
        phone = item(binding, "绑定手机", guest ? "登录后查看" : "加载中", () -> binding("phone"));
        email = item(binding, "绑定邮箱", guest ? "登录后查看" : waiting, () -> binding("email"));
        item(binding, "账号凭证", "查看与复制", account::credential);
        item(binding, "账号找回", "登录与人工协助", this::recover);

        LinearLayout app = group("播放与应用");
        Switch auto = new Switch(activity);
        auto.setContentDescription("自动连播");
        // Tapping the row toggles the switch, which fires the listener below, so row and switch
        // taps persist the same way.
        LinearLayout autoRow = line(app, "自动连播", auto::toggle);
        detail(autoRow, "");
        autoRow.addView(auto);
        // Autoplay defaults to on when the preference has never been written.
        auto.setChecked(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("autoplay", true));
        auto.setOnCheckedChangeListener((switchView, checked) ->
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("autoplay", checked).apply());

        cache = item(app, "清理图片缓存", "", this::manageCache);
        item(app, "版本更新", "V" + version(), this::updates);
        item(app, "常见问题", "查看帮助", this::faq);
        item(app, "帮助客服", "", account::help);
        item(app, "关于我们", "", account::about);
        TextView action = primary(guest ? "登录 / 注册" : "退出登录", () -> {
            // Logout asks for confirmation, and session("") runs on both success and error, so the
            // local session is cleared even if the server call fails.
            if (guest) account.auth(false, null, account::settings);
            else new AlertDialog.Builder(activity).setTitle("退出当前账号？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出", (dialog, which) -> activity.api.send("POST", "/auth/logout", NativeApi.body(), object -> activity.session(""), error -> activity.session("")))
                    .show();
        });
        if (!guest) {
            action.setBackground(ripple(0xFF1B1B20, 12));
            action.setTextColor(0xFFEFABA8);
        }
    }

    /**
     * Runs on every attach, including when returning from a pushed sub-screen, so edits made
     * elsewhere show up here. The cache label is refreshed for guests too, because it does not
     * need a token.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        cache.setText(bytes(activity.api.imageCacheBytes()));
        if (guest) return;
        // The profile request and both binding requests share this generation number, so a later
        // attach makes all three callbacks ignore their results.
        int generation = ++refresh;
        activity.api.get("/account/profile", object -> {
            if (!current(generation)) return;
            JSONObject user = object.optJSONObject("user");
            if (user == null) { profileFailure(); return; }
            profile = user;
            avatar.setKey(user.optString("avatar_key"));
            nickname.setText(user.optString("nickname"));
            publicId.setText(user.optString("public_id"));
            String sign = user.optString("bio");
            bio.setText(sign.isEmpty() ? "添加简介" : sign);
        }, error -> { if (current(generation)) profileFailure(); });
        bindingSummary("phone", phone, generation);
        bindingSummary("email", email, generation);
    }

    /**
     * Each row now reads as a retry hint. Tapping it goes through withProfile, which sees the null
     * profile and fetches again.
     */
    private void profileFailure() {
        profile = null;
        publicId.setText("点此重试");
        nickname.setText("点此重试");
        bio.setText("点此重试");
    }

    // Ignores responses that arrive after detaching or after a newer refresh started.
    private boolean current(int generation) { return isAttachedToWindow() && generation == refresh; }

    /**
     * Maps the response to three states: bound, enabled but unbound, and not available. A request
     * error shows a neutral prompt to check the status.
     */
    private void bindingSummary(String method, TextView target, int generation) {
        activity.api.get("/account/bindings/" + method, object -> {
            if (current(generation)) target.setText(object.optBoolean("bound") ? "已绑定" : object.optBoolean("enabled") ? "未绑定" : "暂未开放");
        }, error -> { if (current(generation)) target.setText("查看状态"); });
    }

    /**
     * Runs action with the profile, loading it first if it is not cached. For guests, it logs in,
     * reopens settings, and replays the action on the new visible screen, which it assumes is an
     * AccountSettings.
     */
    private void withProfile(Consumer<JSONObject> action) {
        if (guest) { account.auth(false, null, () -> { account.settings(); ((AccountSettings) activity.visible()).withProfile(action); }); return; }
        if (profile != null) { action.accept(profile); return; }
        // The fallback fetch applies only while this screen is still on top, so a late response
        // cannot push an editor over another screen. A failure toasts the error instead.
        activity.api.get("/account/profile", object -> {
            if (activity.visible() != this) return;
            JSONObject user = object.optJSONObject("user");
            if (user == null) { activity.toast("账号资料暂时无法读取"); return; }
            profile = user;
            action.accept(user);
        }, activity::toast);
    }

    private void edit(String field) { withProfile(object -> activity.push(new AccountProfileEditor(activity, object, field))); }

    private void copyId() { withProfile(object -> account.copy("用户 ID", object.optString("public_id"))); }

    private void binding(String method) {
        // Same login-then-replay pattern as withProfile: the new settings screen repeats the
        // binding request.
        if (guest) { account.auth(false, null, () -> { account.settings(); ((AccountSettings) activity.visible()).binding(method); }); return; }
        String label = "phone".equals(method) ? "手机" : "邮箱";
        AccountScreen screen = new AccountScreen(activity, "绑定" + label);
        TextView status = screen.note("正在查询绑定状态…");
        activity.push(screen);
        // Local Runnable that re-queries the binding. It shadows the generation field and is
        // guarded by checking whether the binding screen is still visible.
        Runnable refresh = () -> activity.api.get("/account/bindings/" + method, object -> {
            if (activity.visible() != screen) return;
            if (object.optBoolean("bound")) status.setText("已绑定" + label + "。如需变更，请联系在线客服。");
            else status.setText(label + "验证服务暂未开放，当前账号尚未绑定" + label + "。");
        }, error -> { if (activity.visible() == screen) status.setText("查询失败：" + error); });
        screen.primary("刷新状态", refresh);
        screen.item(screen.group("帮助"), "在线客服", "", () -> activity.push(new ProfileSupport(activity)));
        refresh.run();
    }

    /**
     * Signed-in users also get a credential row; only guests get the login button.
     */
    private void recover() {
        AccountScreen screen = new AccountScreen(activity, "账号找回");
        screen.note("更换设备后，使用原用户名和密码登录即可恢复账号资料。忘记登录信息时，可向客服提供用户名、用户 ID 或历史订单号协助核验。");
        if (guest) screen.primary("使用原账号登录", () -> account.auth(false, null, account::settings));
        LinearLayout options = screen.group("找回方式");
        screen.item(options, "在线客服", "提交找回申请", () -> activity.push(new ProfileSupport(activity)));
        if (!guest) screen.item(options, "查看账号凭证", "", account::credential);
        activity.push(screen);
    }

    /**
     * Uses binary units with Locale.CHINA, which keeps '.' as the decimal point. For example, 1023
     * gives "1023 B", 1536 gives "1.5 KB", and 1048576 gives "1.00 MB".
     */
    private static String bytes(int size) {
        if (size >= 1048576) return String.format(Locale.CHINA, "%.2f MB", size / 1048576d);
        if (size >= 1024) return String.format(Locale.CHINA, "%.1f KB", size / 1024d);
        return size + " B";
    }

    private void manageCache() {
        AccountScreen screen = new AccountScreen(activity, "清理图片缓存");
        TextView usage = screen.note("当前图片缓存：" + bytes(activity.api.imageCacheBytes()));
        screen.note("清理后，封面及其他网络图片会在浏览时重新加载。");
        screen.primary("清理缓存", () -> {
            // Reads the size before clearing so the toast can report how much was freed. A size of
            // zero before clearing shows the nothing-to-clear message instead.
            int before = activity.api.imageCacheBytes();
            activity.api.clearImageCache();
            usage.setText("当前图片缓存：" + bytes(activity.api.imageCacheBytes()));
            activity.toast(before == 0 ? "没有可清理的图片缓存" : "已清理 " + bytes(before));
        });
        activity.push(screen);
    }

    /**
     * Returns an empty string if the package info cannot be found, which updates() then treats as
     * not comparable.
     */
    private String version() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException ignored) { return ""; }
    }

    /**
     * Compares the first three parts numerically, not as text. Callers must ensure both strings
     * have at least three integer parts, or indexing or parseInt would throw. For example,
     * "1.10.0" against "1.9.3" finds 1 equal, then 10 greater than 9, and returns a positive
     * result.
     */
    private static int compareVersion(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int result = Integer.compare(Integer.parseInt(leftParts[i]), Integer.parseInt(rightParts[i]));
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Fetches the site config and walks site.download.packages.android.name. The download button
     * appears only when a newer version is published or when the versions cannot be compared.
     */
    private void updates() {
        AccountScreen screen = new AccountScreen(activity, "版本更新");
        String current = version();
        screen.note("当前版本  V" + current);
        TextView status = screen.note("正在检查已发布版本…");
        TextView downloadButton = screen.primary("前往官方下载页", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.api.absolute("/site/spa/#/download"))));
            } catch (ActivityNotFoundException e) {
                activity.toast("设备没有可打开下载页的浏览器");
            }
        });
        // The button starts hidden and is hidden again on every recheck, so a stale result never
        // leaves it showing.
        downloadButton.setVisibility(View.GONE);
        Runnable refresh = () -> {
            status.setText("正在检查已发布版本…");
            downloadButton.setVisibility(View.GONE);
            activity.api.get("/site/config", object -> {
                if (activity.visible() != screen) return;
                JSONObject site = object.optJSONObject("site");
                JSONObject download = site == null ? null : site.optJSONObject("download");
                JSONObject packages = download == null ? null : download.optJSONObject("packages");
                JSONObject android = packages == null ? null : packages.optJSONObject("android");
                String name = android == null ? "" : android.optString("name");
                Matcher match = PACKAGE_NAME.matcher(name);
                // Both sides must match the three-part numeric form before calling compareVersion.
                // An empty installed version, or an unexpected file name, falls back to pointing
                // at the download page.
                if (!match.matches() || !current.matches("\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}")) {
                    status.setText("发布页未提供可比较的版本号，可前往官方下载页查看。");
                    downloadButton.setVisibility(View.VISIBLE);
                    return;
                }
                String latest = match.group(1);
                // Positive means a newer version is published, zero means the same version, and
                // negative means the installed build is ahead of the published one.
                int comparison = compareVersion(latest, current);
                status.setText(comparison > 0 ? "有新版本 V" + latest : comparison == 0
                        ? "已是当前发布版本" : "当前安装版本高于已发布版本 V" + latest);
                if (comparison > 0) downloadButton.setVisibility(View.VISIBLE);
            }, error -> { if (activity.visible() == screen) status.setText("版本检查失败：" + error); });
        };
        screen.item(screen.group(""), "重新检查", "", refresh);
        activity.push(screen);
        refresh.run();
    }

    /**
     * Two entries open answer screens, while the recovery and order entries reuse the existing
     * flows. Orders go through account.loginThen, so guests log in first.
     */
    private void faq() {
        AccountScreen screen = new AccountScreen(activity, "常见问题");
        LinearLayout help = screen.group("使用帮助");
        screen.item(help, "如何修改个人资料？", "", () -> answer("如何修改个人资料？", "在设置的「账号资料」中选择头像、昵称或简介，编辑后点保存。用同一账号重新登录即可查看已保存资料。"));
        screen.item(help, "如何设置自动连播？", "", () -> answer("如何设置自动连播？", "进入设置，在「播放与应用」切换自动连播。需要解锁的剧集会提示确认。"));
        screen.item(help, "更换设备后怎么找回账号？", "", this::recover);
        screen.item(help, "付款后如何查询订单？", "前往订单", () -> account.loginThen(account::orders));
        screen.item(help, "联系在线客服", "", () -> activity.push(new ProfileSupport(activity)));
        activity.push(screen);
    }

    /**
     * Shows a single text answer with a support row underneath; each call pushes a new screen.
     */
    private void answer(String title, String body) {
        AccountScreen screen = new AccountScreen(activity, title);
        screen.note(body);
        screen.item(screen.group("需要更多帮助"), "在线客服", "", () -> activity.push(new ProfileSupport(activity)));
        activity.push(screen);
    }
}

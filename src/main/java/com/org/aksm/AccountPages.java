/*
 * Builds the account screens and runs their network calls: login and registration, account
 * credentials, code redemption, notices, help, the diamond ledger, payment method choice and the
 * order check after checkout. Most methods build a column of views, push it onto the activity,
 * then fill it from activity.api callbacks. Many callbacks compare activity.visible() with the
 * pushed view, so a reply for a screen the user has left is dropped. The payment methods share
 * state in order: methods saves the order number before opening checkout, returnFromCheckout reads
 * it back, check queries its status, and receipt clears it once paid.
 */
package com.org.aksm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountPages {
    private final MainActivity activity;
    /**
     * True while an order POST is in flight. The dialog click sets it and both the success and
     * failure callbacks clear it, so taps in between are ignored.
     */
    private boolean ordering;
    /**
     * True from the start of check until receipt or an error callback runs. A second check call in
     * that window returns at once and does nothing.
     */
    private boolean checking;
    boolean floatClosed;
    boolean bannerClosed;

    AccountPages(MainActivity activity) { this.activity = activity; }

    /**
     * Returns a padded column with a heading on the dark background. Callers add rows and usually
     * wrap it with scroll before pushing it.
     */
    LinearLayout page(String title, boolean large) {
        LinearLayout page = activity.column(); page.setBackgroundColor(0xFF0B0B0D);
        activity.pad(page, 16, 12); activity.heading(page, title, large); return page;
    }

    /**
     * The scroll view gets the same background colour as the page, so the area below short content
     * matches it.
     */
    View scroll(LinearLayout page) {
        ScrollView scrollView = new ScrollView(activity); scrollView.setBackgroundColor(0xFF0B0B0D);
        scrollView.addView(page); return scrollView;
    }

    View mine() { return new ProfileHome(activity, this); }

    View tech() { return new TechPage(activity); }

    void content(int section) {
        activity.push(new ProfileContent(activity, this, section));
    }

    /**
     * With a token the action runs at once. Without one, the login form opens and runs the action
     * only after a login that returns a token.
     */
    void loginThen(Runnable action) {
        if (!activity.api.token.isEmpty()) { action.run(); return; }
        auth(false, null, action);
    }

    void copy(String label, String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(label, text)); activity.toast(label + "已复制");
    }

    void about() {
        // If the package lookup fails, the version stays empty and the title shows no number.
        String version = ""; try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName; } catch (PackageManager.NameNotFoundException ignored) {}
        LinearLayout page = page("关于我们", true);
        page.addView(activity.text("青橙剧场  " + version, 20, 0xFFFFCF31, true));
        TextView brand = activity.text("", 14, 0xFFAAAAAF, false); activity.pad(brand, 0, 12); page.addView(brand);
        activity.push(scroll(page));
        // The page is pushed before the request, so it appears at once and the text fills in
        // later. The config is nested as site.site; if either level is missing, brand stays empty.
        activity.api.get("/site/config", data -> {
            JSONObject site = data.optJSONObject("site"); JSONObject config = site == null ? null : site.optJSONObject("site");
            if (config != null) brand.setText(config.optString("slogan") + "\n" + config.optString("customer_service"));
        }, activity::toast);
    }

    void channel(String title, String field, JSONObject config) {
        // A missing field parses to an empty Uri with a null scheme, so it falls through to the
        // placeholder page.
        Uri target = Uri.parse(config.optString(field, "").trim());
        String scheme = target.getScheme();
        // Only http or https links with a host go to an outside viewer. Anything else shows a page
        // saying the address is not set, plus a link to help.
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && target.getHost() != null) {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, target)); }
            catch (ActivityNotFoundException ignored) { activity.toast("此设备没有可打开链接的应用"); }
        } else {
            LinearLayout page = page(title, true);
            TextView empty = activity.text("本站尚未配置" + title + "地址", 15, 0xFFAAAAAF, false);
            activity.pad(empty, 0, 14); page.addView(empty);
            activity.menu(page, "帮助客服", this::help); activity.push(scroll(page));
        }
    }

    void messages() {
        LinearLayout page = page("消息中心", true); View wrapper = scroll(page); activity.push(wrapper);
        activity.menu(page, "客服会话", this::help);
        activity.api.get("/site/config", data -> {
            JSONObject site = data.optJSONObject("site"); if (site == null) return;
            JSONObject mainNotice = site.optJSONObject("notice");
            // A LinkedHashSet drops repeated texts but keeps insertion order. The main notice
            // comes first, and the same text found in the items list shows only once.
            LinkedHashSet<String> notices = new LinkedHashSet<>();
            if (mainNotice != null && mainNotice.optBoolean("enabled") && !mainNotice.optString("text").trim().isEmpty()) notices.add(mainNotice.optString("text"));
            JSONArray items = site.optJSONArray("notice_items");
            if (items != null) for (int i = 0; i < items.length(); i++) {
                // An item may be a plain string or an object with a text field; any other type
                // becomes empty and is skipped. Example: ["A", {"text":"A"}, 5] yields the single
                // notice "A".
                Object item = items.opt(i); String text = item instanceof String ? (String) item : item instanceof JSONObject ? ((JSONObject) item).optString("text") : "";
                if (!text.trim().isEmpty()) notices.add(text);
            }
            if (notices.isEmpty()) page.addView(activity.text("暂无站点公告", 14, 0xFFAAAAAF, false));
            // Each row opens a dialog with the full notice, since the row label may be too long to
            // read.
            for (String notice : notices) activity.menu(page, "站点公告  ·  " + notice, () -> new AlertDialog.Builder(activity).setTitle("站点公告").setMessage(notice).setPositiveButton("关闭", null).show());
        }, activity::toast);
    }

    void help() {
        LinearLayout page = page("帮助客服", true); activity.push(scroll(page));
        activity.menu(page, "在线客服", () -> activity.push(new ProfileSupport(activity)));
        activity.menu(page, "支付订单查询", this::orders); activity.menu(page, "账号凭证", this::credential);
        // The contact row is added only when the server returns a non-empty value. Tapping it
        // copies that value to the clipboard.
        activity.api.get("/profile/links", links -> {
            String service = links.optString("customer_service", "").trim();
            if (!service.isEmpty()) activity.menu(page, "客服联系方式  " + service, () -> copy("联系方式", service));
        }, activity::toast);
    }

    void credential() {
        // Without a token, login runs first and then credential is entered again, this time with a
        // token.
        if (activity.api.token.isEmpty()) { loginThen(this::credential); return; }
        AccountScreen screen = new AccountScreen(activity, "账号凭证"); activity.push(screen);
        TextView status = screen.note("正在读取账号凭证…");
        // load is kept as a Runnable so the status row can retry. The visible() check stops a late
        // reply from rebuilding a screen the user has already left.
        Runnable load = () -> activity.api.get("/account/profile", data -> {
            if (activity.visible() != screen) return;
            JSONObject user = data.optJSONObject("user");
            if (user == null) { status.setText("账号凭证暂时无法读取，点击重试"); return; }
            // Clears the loading note, including its retry listener, before the account rows are
            // added.
            screen.body.removeAllViews();
            String username = user.optString("username"), id = user.optString("public_id"), nickname = user.optString("nickname");
            LinearLayout account = screen.group("我的账号");
            screen.item(account, "登录账号", username, () -> copy("登录账号", username));
            screen.item(account, "用户 ID", id, () -> copy("用户 ID", id));
            screen.item(account, "昵称", nickname, () -> copy("昵称", nickname));
            screen.note("换设备后，使用登录账号和密码登录。联系客服时可提供用户 ID。");
            screen.primary("复制账号凭证", () -> copy("账号凭证", "青橙剧场\n登录账号：" + username + "\n用户 ID：" + id));
            screen.item(screen.group("账号协助"), "在线客服", "", () -> activity.push(new ProfileSupport(activity)));
        }, message -> { if (activity.visible() == screen) status.setText("读取失败：" + message + "  点击重试"); });
        // Tapping the status row retries; load also runs once right away.
        status.setOnClickListener(view -> load.run()); load.run();
    }

    void codePage(boolean redeem) {
        LinearLayout page = page(redeem ? "填写兑换码" : "填写邀请码", true);
        View wrapper = scroll(page); activity.push(wrapper);
        EditText input = field(page, redeem ? "请输入兑换码" : "请输入好友的邀请码", false);
        TextView result = activity.text("", 13, 0xFFAAAAAF, false); page.addView(result);
        // The button starts with an empty action, and its real listener is set below depending on
        // login state.
        TextView action = activity.button(redeem ? "确认兑换" : "确认绑定", () -> {});
        page.addView(action);
        if (activity.api.token.isEmpty()) {
            action.setText("登录后" + (redeem ? "兑换" : "绑定"));
            // When logged out, the button logs in first and then opens this code page again.
            action.setOnClickListener(view -> loginThen(() -> codePage(redeem))); return;
        }
        action.setOnClickListener(view -> {
            String code = input.getText().toString().trim();
            if (code.isEmpty()) { result.setText(redeem ? "请输入兑换码" : "请输入邀请码"); return; }
            // The button is disabled to prevent double submits. Only the failure path enables it
            // again, so after a success the code cannot be sent twice; the input is also locked
            // then.
            action.setEnabled(false); result.setText("提交中…");
            activity.api.send("POST", redeem ? "/redeem" : "/invite/bind", NativeApi.body("code", code), data -> {
                if (wrapper != activity.visible()) return; input.setEnabled(false);
                result.setText(data.optString("msg", redeem ? "兑换成功" : "绑定成功"));
            }, message -> { action.setEnabled(true); result.setText(message); });
        });
    }

    void settings() {
        activity.push(new AccountSettings(activity, this));
    }

    EditText field(LinearLayout page, String hint, boolean password) {
        EditText input = new EditText(activity); input.setSingleLine(); input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFFAAAAAF); input.setHint(hint);
        // The variation is OR-ed with TYPE_CLASS_TEXT: password fields hide their characters, and
        // other fields turn off suggestions.
        input.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                | InputType.TYPE_CLASS_TEXT);
        page.addView(input); return input;
    }

    /**
     * Short forms of auth that default to no invite code and no follow-up action.
     */
    void auth(boolean register) { auth(register, null); }

    void auth(boolean register, String inviteCode) { auth(register, inviteCode, null); }

    void auth(boolean register, String inviteCode, Runnable onSuccess) {
        AccountScreen screen = new AccountScreen(activity, "");
        LinearLayout body = screen.body;
        AccountAvatar avatar = new AccountAvatar(activity);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(activity.dp(65), activity.dp(65));
        avatarParams.gravity = Gravity.CENTER; avatarParams.topMargin = activity.dp(17); body.addView(avatar, avatarParams);
        TextView heading = activity.text(register ? "创建青橙账号" : "欢迎回来", 25, 0xFFFFCF31, true);
        heading.setGravity(Gravity.CENTER); activity.pad(heading, 0, 8); body.addView(heading);
        TextView intro = activity.text(register ? "注册后可同步个人资料与追剧记录" : "登录青橙账号，继续追剧", 14, 0xFFAAAAAF, false);
        intro.setGravity(Gravity.CENTER); intro.setPadding(0, 0, 0, activity.dp(14)); body.addView(intro);
        EditText username = screen.input("用户名", register ? "3 至 32 位" : "请输入账号", false);
        EditText password = screen.input("密码", register ? "至少 6 位" : "请输入密码", true);
        EditText confirm = register ? screen.input("确认密码", "再次输入密码", true) : null;
        EditText invite = register ? screen.input("邀请码（选填）", "输入好友邀请码", false) : null;
        // A prefilled invite code is used only on the register form and only if it is at most 32
        // characters. Longer codes are ignored.
        if (register && inviteCode != null && inviteCode.length() <= 32) invite.setText(inviteCode);
        TextView submit = screen.primary(register ? "注册" : "登录", () -> {});
        activity.push(screen);
        submit.setOnClickListener(view -> {
            String user = username.getText().toString().trim(), pass = password.getText().toString();
            if (user.isEmpty() || pass.isEmpty()) { activity.toast("请填写账号和密码"); return; }
            // confirm is non-null only when registering, which is why this check is guarded by
            // register.
            if (register && !pass.equals(confirm.getText().toString())) { activity.toast("两次密码不一致"); return; }
            // A login request still sends invite_code, as an empty string.
            JSONObject request = NativeApi.body("username", user, "password", pass, "invite_code", register ? invite.getText().toString().trim() : "");
            submit.setEnabled(false);
            activity.api.send("POST", register ? "/auth/register" : "/auth/login", request, data -> {
                // The button is enabled again before the visibility check. A reply that arrives
                // after the user left the form returns early, and its token is not stored.
                submit.setEnabled(true); if (screen != activity.visible()) return; String token = data.optString("token");
                // An empty token does nothing beyond enabling the button again. With a follow-up
                // action, select(4) runs first and then the action; without one, only the session
                // is stored.
                if (!token.isEmpty()) { activity.session(token); if (onSuccess != null) { activity.select(4); onSuccess.run(); } }
            }, message -> { submit.setEnabled(true); activity.toast(message); });
        });
        TextView switcher = activity.text(register ? "已有账号？  去登录" : "没有账号？  去注册", 14, 0xFFFFCF31, false);
        switcher.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); switcher.setMinimumHeight(activity.dp(48)); body.addView(switcher);
        // Pops the current form, then pushes the opposite form with the same invite code and
        // follow-up, so switching back and forth does not stack forms.
        switcher.setOnClickListener(view -> { activity.onBackPressed(); auth(!register, inviteCode, onSuccess); });
    }

    void invite(boolean mine) {
        activity.push(new InvitePage(activity, mine));
    }

    void diamonds() {
        diamondPassword(false);
    }

    void diamondPassword(boolean change) {
        if (activity.api.token.isEmpty()) { loginThen(() -> diamondPassword(change)); return; }
        // The page is pushed before load is called, so the page is on screen when load runs.
        DiamondPassword page = new DiamondPassword(activity, this, change); activity.push(page); page.load();
    }

    void diamondLedger(String ticket) {
        LinearLayout page = page("钻石明细", true);
        TextView balance = activity.text("", 22, 0xFFFFCF31, true); activity.pad(balance, 0, 12); page.addView(balance);
        LinearLayout qualification = activity.column(); LinearLayout ledger = activity.column();
        // Two separate requests fill qualification and ledger. Using separate columns keeps their
        // output in a fixed order, whichever reply comes first.
        page.addView(qualification); page.addView(ledger); activity.push(scroll(page));
        activity.api.get("/agent", status -> {
            JSONObject policy = status.optJSONObject("agent_policy");
            if (policy == null) { qualification.addView(activity.text("暂未取得代理资格信息", 14, 0xFFAAAAAF, false)); return; }
            boolean qualified = status.optBoolean("qualified");
            qualification.addView(activity.text(qualified ? "已获得代理资格" : "代理资格进度", 17, 0xFFFFFFFF, true));
            int paid = status.optInt("paid_amount"), threshold = policy.optInt("threshold_amount");
            qualification.addView(activity.text("累计实付 " + MainActivity.money(paid) + "   /   门槛 " + MainActivity.money(threshold), 14, 0xFFFFFFFF, false));
            if (!qualified) qualification.addView(activity.text("距离达标还差 " + MainActivity.money(status.optInt("remaining_amount")), 13, 0xFFAAAAAF, false));
            JSONArray rates = policy.optJSONArray("rates");
            // The rates are listed only when there are exactly four entries, one for each of the
            // four names below.
            if (rates != null && rates.length() == 4) {
                TextView title = activity.text(policy.optBoolean("enabled") ? "四代钻石返利" : "四代钻石返利（已暂停）", 16, 0xFFFFFFFF, true);
                activity.pad(title, 0, 8); qualification.addView(title);
                String[] names = {"第一代", "第二代", "第三代", "第四代"};
                for (int i = 0; i < 4; i++) qualification.addView(activity.text(names[i] + "     " + percent(rates.optInt(i)), 14, 0xFFFFFFFF, false));
            }
        }, message -> qualification.addView(activity.text("资格信息加载失败：" + message, 14, 0xFFAAAAAF, false)));
        activity.api.diamondLedger(ticket, data -> {
            balance.setText("可用钻石  " + data.optInt("balance"));
            TextView title = activity.text("钻石流水", 16, 0xFFFFFFFF, true); activity.pad(title, 0, 12); ledger.addView(title);
            List<JSONObject> logs = NativeApi.items(data, "logs");
            if (logs.isEmpty()) ledger.addView(activity.text("暂无钻石流水", 14, 0xFFAAAAAF, false));
            for (JSONObject item : logs) {
                int amount = item.optInt("amount"), level = item.optInt("level");
                // Levels 1 to 4 show as rebate rows with their rate; any other level shows as a
                // general diamond change.
                String name = level >= 1 && level <= 4 ? "第 " + level + " 代返利  ·  " + percent(item.optInt("rate")) : "钻石变动";
                // Positive amounts get a "+". Negative amounts already carry "-", and zero shows
                // no sign.
                TextView row = activity.text(name + "    " + (amount > 0 ? "+" : "") + amount + " 钻石\n" + item.optString("time"), 14, 0xFFFFFFFF, false);
                activity.pad(row, 0, 6); ledger.addView(row);
            }
        }, message -> ledger.addView(activity.text("流水加载失败：" + message, 14, 0xFFAAAAAF, false)));
    }

    // Rates arrive in hundredths of a percent.
    String percent(int basisPoints) {
        // A scale of 2 divides by 100, and stripTrailingZeros with toPlainString removes extra
        // zeros. Examples: 1250 gives 12.50, then "12.5%"; 1000 gives "10%" and not "1E+1%"; 0
        // gives "0%".
        BigDecimal value = BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros();
        return value.toPlainString() + "%";
    }

    void plans(String type) {
        // "vip" opens tab 0 and any other type opens tab 1. orders opens tab 2 of the same view.
        activity.push(new ProfileCommerce(activity, this, "vip".equals(type) ? 0 : 1));
    }

    void methods(String type, JSONObject plan, String title, List<JSONObject> methods) {
        int amount = plan.optInt("price");
        List<String> names = new ArrayList<>(); List<String> codes = new ArrayList<>();
        // A method is kept when the price is within its range. A missing min_amount counts as 0
        // and a missing max_amount as Integer.MAX_VALUE. Example: with price 5000 and a range of
        // 1000 to 3000, the method is left out.
        for (JSONObject method : methods) if (amount >= method.optInt("min_amount") && amount <= method.optInt("max_amount", Integer.MAX_VALUE)) {
            names.add(method.optString("name")); codes.add(method.optString("id"));
        }
        // If the server lists no methods at all, one entry with an empty id is offered. If methods
        // exist but none fits the price, codes is empty and only a toast is shown.
        if (methods.isEmpty()) { names.add("站点收银台"); codes.add(""); }
        if (codes.isEmpty()) { activity.toast("此金额暂无可用支付方式"); return; }
        new AlertDialog.Builder(activity).setTitle(title + "  " + MainActivity.money(amount))
                .setItems(names.toArray(new String[0]), (dialog, choice) -> {
                    if (ordering) return; ordering = true;
                    activity.api.send("POST", "/order", NativeApi.body("kind", type, "plan_id", plan.optInt("id"),
                        "payment_method", codes.get(choice)), data -> {
                        ordering = false; String orderNo = data.optString("order_no");
                        // pay_url is made absolute through api.absolute. A result that is not http
                        // or https is rejected before anything is saved.
                        Uri checkout = Uri.parse(activity.api.absolute(data.optString("pay_url")));
                        if (!"https".equals(checkout.getScheme()) && !"http".equals(checkout.getScheme())) { activity.toast("收银地址不可用"); return; }
                        // The order number is saved before leaving the app, so returnFromCheckout
                        // can check it later. It replaces any earlier pending order.
                        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("pending_order", orderNo).apply();
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, checkout)); }
                        catch (ActivityNotFoundException ignored) { activity.toast("无法打开收银台，请查看订单"); }
                    }, message -> { ordering = false; activity.toast(message); });
                }).setNegativeButton("取消", null).show();
    }

    void orders() {
        activity.push(new ProfileCommerce(activity, this, 2));
    }

    String state(String value) {
        // Only "paid" and "pending" are translated; any other value, null included, is returned
        // unchanged.
        return "paid".equals(value) ? "已支付" : "pending".equals(value) ? "待支付" : value;
    }

    void returnFromCheckout() {
        String orderNo = activity.getPreferences(Context.MODE_PRIVATE).getString("pending_order", "");
        // Checks only when both an order number and a token exist. visible is false here, so
        // errors stay silent.
        if (!orderNo.isEmpty() && !activity.api.token.isEmpty()) check(orderNo, false);
    }

    void check(String orderNo, boolean visible) {
        if (checking) return; checking = true;
        activity.api.get("/orders/" + Uri.encode(orderNo), order -> {
            // A paid order, or one from any channel other than "xm", goes straight to receipt with
            // its stored status. An unpaid "xm" order first queries the channel and uses that
            // reply's order_status.
            if ("paid".equals(order.optString("status")) || !"xm".equals(order.optString("channel"))) receipt(orderNo, order.optString("status"), visible);
            else activity.api.get("/pay/xm/query?order_no=" + Uri.encode(orderNo),
                    data -> receipt(orderNo, data.optString("order_status"), visible),
                    message -> { checking = false; if (visible) activity.toast(message); });
        }, message -> { checking = false; if (visible) activity.toast(message); });
    }

    void receipt(String orderNo, String status, boolean visible) {
        // Clears the flag on every path through check that reaches a result.
        checking = false;
        if ("paid".equals(status)) {
            // The saved order is removed only when it matches this order, so a newer pending order
            // is kept.
            if (orderNo.equals(activity.getPreferences(Context.MODE_PRIVATE).getString("pending_order", "")))
                activity.getPreferences(Context.MODE_PRIVATE).edit().remove("pending_order").apply();
            // The saved order is cleared even in the background, but the dialog is shown only
            // while the activity is in the foreground.
            if (!activity.foreground) return;
            new AlertDialog.Builder(activity).setTitle("支付完成").setMessage("订单已到账，可在我的账号查看权益。")
                    .setPositiveButton("查看账号", (dialog, item) -> activity.select(4)).show();
        } else if (visible || activity.foreground) activity.toast(state(status));
    }
}

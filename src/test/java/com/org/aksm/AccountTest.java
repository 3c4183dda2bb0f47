/*
 * Robolectric tests that drive the account screens through Screen's taps, typing and swipes:
 * registering and logging in, the mine page, redeem and invite codes, the message, help, about and
 * credential pages, and settings. Each test builds its own Screen, and close runs Screen.closeAll
 * after each one. Checks that follow a server reply go through screen.await with a condition.
 * Checks made straight after a tap, such as the password mismatch or an empty code, are asserted
 * at once, so those refusals must appear without a reply.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs after every test, passed or failed.
     */
    @After public void close() { Screen.closeAll(); }

    /**
     * Reads the text of the primary clip's first item; if nothing was copied, getPrimaryClip gives
     * null and the test fails here.
     */
    private static String clipboard(Screen screen) {
        return ((ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void registerLoginAndLogoutWithTheGatedActionContinuing() {
        Screen screen = new Screen();
        screen.tab(4);
        screen.tap("登录 / 注册");
        screen.tap("没有账号？  去注册");
        // nanoTime % 100000 adds up to five digits, so the name is 9 to 13 characters, inside the
        // 3 to 32 the field asks for, and differs between runs.
        screen.type("3 至 32 位", "newcomer" + System.nanoTime() % 100000);
        screen.type("至少 6 位", "secret1");
        screen.type("再次输入密码", "secret2");
        screen.tap("注册");
        // Asserted without await: the mismatch is refused before any request.
        assertEquals("两次密码不一致", Screen.toast());
        screen.type("再次输入密码", "secret1");
        screen.tap("注册");
        // A non-empty token is the sign that registration succeeded.
        screen.await(() -> !screen.activity.api.token.isEmpty());
        assertTrue(screen.top() instanceof WatchPage);
        screen.logout();

        screen.tab(4);
        screen.tap("填写兑换码");
        // Logged out, the redeem page offers a login first; after login the redeem page returns by
        // itself.
        screen.tap("登录后兑换");
        screen.type("请输入账号", "viewer");
        screen.type("请输入密码", "wrong-password");
        screen.tap("登录");
        // A wrong password only shows a toast, so the same form is retyped below.
        screen.await(() -> "用户名或密码错误".equals(Screen.toast()));
        screen.type("请输入密码", "viewer123");
        screen.tap("登录");
        // The gated page opens again, now logged in.
        screen.await(() -> screen.shows("确认兑换"));
    }

    @Test public void theMinePageShowsTheProfileWalletCampaignAndSocialLinks() throws Exception {
        Screen screen = new Screen();
        screen.loginAsViewer();
        screen.tab(4);
        screen.await(() -> screen.shows("追剧达人") && screen.shows("喜欢悬疑和古装") && screen.shows("充值享双倍金币"));
        String id = screen.stored("/account/profile").getJSONObject("user").getString("public_id");
        // The ID row's label wraps the id, but tapping it copies the bare id.
        screen.tap("ID： " + id + "  ▣");
        assertEquals(id, clipboard(screen));
        // The coin count comes from the stored /auth/me reply and must appear somewhere on the
        // page.
        int coins = screen.stored("/auth/me").getJSONObject("user").getInt("coins");
        assertTrue(screen.shows(String.valueOf(coins)));
        screen.tap("充值享双倍金币");
        assertTrue(screen.top() instanceof ProfileCommerce);
        screen.back();
        screen.tap("官方TG");
        // With no address configured, the link shows a notice instead of opening anything.
        assertTrue(screen.shows("本站尚未配置官方TG地址"));
    }

    @Test public void codesAreRefusedWhenEmptyAndRedeemedOrBoundByTheServer() {
        Screen screen = new Screen();
        // A fresh account, so the code and invite binding have not been used yet.
        screen.register();
        screen.tab(4);
        screen.tap("填写兑换码");
        screen.tap("确认兑换");
        // An empty code is refused on the page, with no await.
        assertTrue(screen.shows("请输入兑换码"));
        screen.type("请输入兑换码", "COIN100");
        screen.tap("确认兑换");
        screen.await(() -> screen.shows("兑换成功，获得 100 金币"));
        screen.back();
        screen.tap("填写邀请码");
        screen.type("请输入好友的邀请码", "NOPE00");
        screen.tap("确认绑定");
        screen.await(() -> screen.shows("邀请码无效"));
        screen.type("请输入好友的邀请码", "VIEW01");
        screen.tap("确认绑定");
        screen.await(() -> screen.shows("绑定成功，邀请人为 追剧达人"));
    }

    @Test public void messagesHelpAboutAndCredentialShowTheSiteAndAccount() throws Exception {
        Screen screen = new Screen();
        screen.loginAsViewer();
        screen.tab(4);
        screen.tap("消息");
        screen.await(() -> screen.shows("站点公告  ·  会员权益已升级，金币充值享赠送。"));
        screen.back();
        screen.tap("帮助客服");
        screen.await(() -> screen.shows("客服联系方式  客服邮箱 service@example.com"));
        screen.back();
        screen.tap("关于我们");
        screen.await(() -> screen.shows("每天几分钟，追完一部好剧\n客服邮箱 service@example.com"));
        screen.back();
        screen.tap("账号凭证");
        screen.await(() -> screen.shows("viewer"));
        screen.tap("viewer");
        assertEquals("viewer", clipboard(screen));
    }

    @Test public void settingsEditTheProfileShowBindingsAutoplayCacheAndVersion() throws Exception {
        Screen screen = new Screen();
        screen.register();
        screen.tab(4);
        screen.tap("设置");
        screen.await(() -> screen.shows("添加简介"));
        screen.tap("昵称");
        EditText nickname = (EditText) Screen.find(screen.top(), "输入昵称");
        // Twenty-five characters, one over the 24 allowed, so the field gets an error and nothing
        // is saved.
        screen.type("输入昵称", "一二三四五六七八九十一二三四五六七八九十一二三四五");
        screen.tap("保存");
        assertEquals("昵称需为 1 至 24 字", nickname.getError().toString());
        screen.type("输入昵称", "新名字");
        screen.tap("保存");
        screen.await(() -> "已保存".equals(Screen.toast()));
        assertEquals("新名字", screen.stored("/account/profile").getJSONObject("user").getString("nickname"));

        screen.await(() -> screen.shows("暂未开放"));
        ViewGroup row = (ViewGroup) Screen.find(screen.top(), "自动连播").getParent();
        // The switch is taken as the last child of the row that holds the 自动连播 label.
        Switch autoplay = (Switch) row.getChildAt(row.getChildCount() - 1);
        assertTrue(autoplay.isChecked());
        screen.tap("自动连播");
        // The default passed is true, so this reads false only if the tap stored false.
        assertFalse(screen.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("autoplay", true));

        screen.tap("清理图片缓存");
        screen.tap("清理缓存");
        // Both toasts are accepted, since the cache may hold nothing to clear.
        assertTrue(Screen.toast().startsWith("已清理") || Screen.toast().equals("没有可清理的图片缓存"));
        screen.back();
        screen.tap("版本更新");
        screen.await(() -> screen.shows("发布页未提供可比较的版本号，可前往官方下载页查看。"));
        screen.tap("前往官方下载页");
        Intent download = shadowOf(screen.activity).getNextStartedActivity();
        assertTrue(download.getDataString().endsWith("/site/spa/#/download"));
    }
}

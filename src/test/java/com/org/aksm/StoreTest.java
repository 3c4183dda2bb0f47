/*
 * Tests the paid and account pages on a newly registered account. A membership purchase picks a
 * payment method and opens the checkout page as a VIEW intent. The app reads the order's state on
 * each resume, so the test flips the order in the server's own map between resumes. The other
 * tests cover the invite page's copy, save and records. They also cover the diamond ledger's
 * secondary password, set once and then asked for on each later visit.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @After public void close() { Screen.closeAll(); }

    @Test public void buyingOpensTheCheckoutAndTheOrderStaysUnpaidUntilPaid() throws Exception {
        Screen screen = new Screen();
        screen.register();
        screen.tab(4);
        screen.tap("会员中心");
        // The package text and the buy button both load from the server, so the test waits for
        // them before tapping.
        screen.await(() -> screen.shows("全剧畅看") && Screen.find(screen.top(), words -> words.startsWith("当前共有 ")) != null
                && Screen.find(screen.top(), words -> words.startsWith("立即开通 ")) != null);
        screen.tap(Screen.find(screen.top(), words -> words.startsWith("立即开通 ")));
        // Only the methods whose range holds the price are offered.
        AlertDialog methods = (AlertDialog) Screen.dialog();
        // Exactly one payment method is offered for this price.
        assertEquals(List.of("XM 收银台"), List.of(shadowOf(methods).getItems()).stream().map(CharSequence::toString).toList());
        shadowOf(methods).clickOnItem(0);
        screen.await(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        Uri page = checkout.getData();
        assertEquals("/pay/checkout", page.getPath());
        // The order number in the checkout address is the key into the server's orders map.
        String order = page.getQueryParameter("order_no");

        // Pausing and resuming, as on coming back from the checkout page, makes the app check the
        // order, which is still unpaid.
        screen.controller.pause().resume();
        screen.await(() -> "待支付".equals(Screen.toast()));
        // Only a test marks an order paid; the stand-in's payment never does.
        Screen.server.orders.get(order).put("status", "paid");
        // With the order now marked paid, the next resume shows the completion page.
        screen.controller.pause().resume();
        screen.await(() -> screen.shows("支付完成"));
        screen.tap("查看账号");
        assertTrue(screen.top() instanceof ProfileHome);

        screen.tap("我的订单");
        screen.await(() -> screen.shows("月度会员    ¥19.90    已支付"));
        screen.tap("金币");
        // The account was registered with no coins, and membership adds none, so the balance reads
        // 0.
        screen.await(() -> screen.shows("当前余额  0 金币") && Screen.find(screen.top(), words -> words.startsWith("立即充值 ¥6")) != null);
    }

    @Test public void theInvitePageCopiesTheLinkSavesThePosterAndListsRecords() {
        Screen screen = new Screen();
        screen.register();
        screen.tab(4);
        screen.tap("邀请好友");
        screen.await(() -> screen.shows("复制分享链接"));
        screen.tap("复制分享链接");
        assertEquals("推广链接已复制", Screen.toast());
        String link = ((ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link.startsWith(System.getProperty("aksm.origin") + "/site/register?invite="));
        screen.tap("保存到相册");
        screen.await(() -> Screen.toast().equals("邀请海报已保存到相册"));
        screen.tap("邀请记录");
        screen.await(() -> screen.shows("已邀请 0 人") && screen.shows("暂无奖励记录"));
    }

    @Test public void theDiamondLedgerNeedsASecondaryPasswordSetThenVerified() {
        Screen screen = new Screen();
        screen.register();
        screen.tab(4);
        screen.tap("钻石明细");
        screen.await(() -> screen.shows("首次查看钻石明细，请先设置二级密码。"));
        // Three digits break the 4 to 8 digit rule, so the form stays open and shows the message.
        screen.fields().get(0).setText("123");
        screen.fields().get(1).setText("123");
        screen.tap("保存并查看");
        assertTrue(screen.shows("新密码须为 4 至 8 位数字"));
        screen.fields().get(0).setText("2468");
        screen.fields().get(1).setText("2468");
        screen.tap("保存并查看");
        screen.await(() -> screen.shows("可用钻石  0") && screen.shows("累计实付 ¥0.00   /   门槛 ¥100.00") && screen.shows("第一代     10%"));
        screen.back();
        screen.tap("钻石明细");
        // The password is set now, so the next visit asks for it instead of setting one.
        screen.await(() -> screen.shows("请输入二级密码查看钻石流水。"));
        screen.fields().get(0).setText("1357");
        screen.tap("解锁查看");
        // A wrong password keeps the ledger locked.
        screen.await(() -> screen.shows("二级密码不正确"));
        screen.fields().get(0).setText("2468");
        screen.tap("解锁查看");
        screen.await(() -> screen.shows("暂无钻石流水"));
    }
}

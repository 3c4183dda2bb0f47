/*
 * Drives the app through Screen against the test server to check the personal lists and the
 * support chat. A new account watches and favours a drama, its history and favourites pages then
 * show it, and reopening it resumes the saved episode and position. The chat shows its greeting,
 * ignores an empty send and posts trimmed text. Each test builds its own Screen, and close runs
 * after each one.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @After public void close() { Screen.closeAll(); }

    @Test public void myListsShowWatchedFavouredAndBoughtDramasAndReopenThem() {
        Screen screen = new Screen();
        // Tab 4 is the 我的 tab; before login its history page asks the user to sign in.
        screen.tab(4);
        screen.tap("观看历史");
        screen.await(() -> screen.shows("登录查看"));
        screen.register();
        // Watch a little of a drama, favour it, and leave: the position is saved on the way out.
        screen.open("hgshort://play?id=6&ep=2");
        WatchPage page = screen.watching();
        // More than 1200 ms of playback gives the resume check below a saved position to find;
        // playUntil gives up after a minute of device time.
        screen.playUntil(() -> page.player.getCurrentPosition() > 1200);
        screen.await(() -> page.likeReady);
        screen.tap(page.favorite);
        screen.await(() -> page.favorite.getText().toString().equals("已收藏"));
        screen.back();

        screen.tab(4);
        screen.tap("观看历史");
        screen.await(() -> screen.shows("猫咪侦探社") && screen.shows("看到第 2 集"));
        screen.tap("片库");
        assertTrue(screen.shows("暂无观看历史记录"));
        screen.tap("剧场");
        screen.tap("猫咪侦探社");
        WatchPage resumed = screen.watching();
        assertEquals(2, resumed.ep);
        // The 1000 ms floor leaves a margin below the more than 1200 ms reached before leaving.
        assertTrue(resumed.player.getCurrentPosition() >= 1000);
        screen.back();
        screen.tap("我的收藏");
        screen.await(() -> screen.shows("全 3 集"));
    }

    @Test public void supportChatOpensWithTheGreetingAndSendsMessages() {
        Screen screen = new Screen();
        screen.tab(4);
        screen.tap("帮助客服");
        screen.tap("在线客服");
        screen.await(() -> screen.shows("服务时间  每天 9:00 - 21:00")
                && Screen.find(screen.top(), words -> words.startsWith("客服   ") && words.endsWith("您好，这里是在线客服，请留下您的问题。")) != null);
        screen.tap("发送");
        // Tapping send with an empty field adds no line under the user's label.
        assertTrue(Screen.find(screen.top(), words -> words.startsWith("我   ")) == null);
        screen.type("请输入您的问题…", "  我的订单没有到账  ");
        screen.tap("发送");
        screen.await(() -> Screen.find(screen.top(), words -> words.startsWith("我   ") && words.endsWith("\n我的订单没有到账")) != null);
        // A sent message clears the input field.
        assertEquals("", screen.fields().get(0).getText().toString());
    }
}

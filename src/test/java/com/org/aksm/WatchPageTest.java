package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.SeekBar;

import androidx.media3.common.MediaItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchPageTest {
    /**
     * Screens and dialogs from one test would otherwise leak into the next.
     */
    @After public void close() { Screen.closeAll(); }

    /**
     * Reads the page's current player, which playUntil below waits on being non-null while an
     * episode switches.
     */
    private static long position(WatchPage page) { return page.player.getCurrentPosition(); }

    /**
     * The ad counts as showing under either of its two labels, since the skip label replaces the
     * plain one later.
     */
    private static boolean adShowing(Screen screen) { return screen.shows("广告") || screen.shows("跳过广告"); }

    @Test public void anEpisodePlaysPausesSeeksAndTheNextFollowsWithProgressSaved() throws Exception {
        Screen screen = new Screen();
        screen.loginAsViewer();
        screen.open("hgshort://play?id=2&ep=1");
        WatchPage page = screen.watching();
        long start = position(page);
        screen.play(600);
        // After 600 ms of simulated playback, the position must have moved forward.
        assertTrue(position(page) > start);

        screen.tap("暂停或继续");
        // While paused, the button shows ▶.
        assertEquals("▶", page.play.getText().toString());
        long paused = position(page);
        screen.play(500);
        // A paused player must not advance, however much time passes.
        assertEquals(paused, position(page));
        screen.tap("暂停或继续");

        SeekBar.OnSeekBarChangeListener drag = shadowOf(page.seek).getOnSeekBarChangeListener();
        // This replays a user drag: start tracking, move to 500, then release. The test expects
        // the position to land at or past 1500 ms.
        drag.onStartTrackingTouch(page.seek);
        page.seek.setProgress(500);
        drag.onStopTrackingTouch(page.seek);
        screen.play(100);
        assertTrue(position(page) >= 1500);

        // The picker jumps to episode 4; at its end episode 5 starts by itself.
        screen.tap("选集");
        // Picker items are zero-based, so item 3 is episode 4.
        shadowOf((AlertDialog) Screen.dialog()).clickOnItem(3);
        screen.idle();
        assertEquals(4, page.ep);
        // Waits until episode 5 has started by itself and its player exists.
        screen.playUntil(() -> page.ep == 5 && page.player != null);
        // History comes back newest first. Its first entry is drama 2 at episode 4, the episode
        // just finished, not 5.
        JSONObject seen = screen.stored("/history?size=40&page=1").getJSONArray("items").getJSONObject(0);
        assertEquals(2, seen.getInt("id"));
        assertEquals(4, seen.getInt("ep"));
        assertTrue(seen.getLong("position") >= 2);

        screen.tap("⛶  全屏观看");
        // Fullscreen switches the activity to landscape. Back leaves fullscreen but keeps the same
        // page on top.
        assertTrue(screen.activity.landscape);
        screen.back();
        assertFalse(screen.activity.landscape);
        assertTrue(screen.top() == page);
    }

    @Test public void withAutoplayOffTheEpisodeStopsAtItsEndAndReplays() {
        Screen screen = new Screen();
        // The preference is stored before the page opens, so the page sees autoplay off from the
        // start.
        screen.activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("autoplay", false).apply();
        screen.open("hgshort://play?id=6&ep=1");
        WatchPage page = screen.watching();
        // At the end, the replay prompt appears instead of the next episode, and ep stays 1.
        screen.playUntil(() -> screen.shows("本集已播完 · 重新播放"));
        assertEquals(1, page.ep);
        screen.tap("本集已播完 · 重新播放");
        // Replaying starts playback again and the position moves past 0.
        screen.playUntil(() -> page.player.isPlaying() && position(page) > 0);
    }

    @Test public void aLockedEpisodeAsksForLoginThenChargesCoinsOrShowsTheShortfall() throws Exception {
        Screen screen = new Screen();
        // No one is signed in, and episode 3 of drama 1 costs 30 coins.
        screen.open("hgshort://play?id=1&ep=3");
        screen.await(() -> screen.shows("解锁第 3 集 · 30 金币"));
        screen.tap("解锁第 3 集 · 30 金币");
        // Tapping unlock while signed out opens the account screen instead of charging.
        assertTrue(screen.top() instanceof AccountScreen);

        // A newly registered account has no coins, so the unlock below fails with a balance of 0.
        screen.register();
        screen.open("hgshort://play?id=1&ep=3");
        screen.await(() -> screen.shows("解锁第 3 集 · 30 金币"));
        screen.tap("解锁第 3 集 · 30 金币");
        // A confirmation dialog states the price before anything is charged.
        assertTrue(screen.shows("本集需要 30 金币，确认后从账户扣除。"));
        screen.tap("确认解锁");
        // The server's shortfall message is shown with a retry suffix.
        screen.await(() -> screen.shows("金币不足，需要 30 金币，当前余额 0 · 重试"));

        // The viewer account has coins, read before the unlock so the charge can be checked
        // exactly.
        screen.loginAsViewer();
        int coins = screen.stored("/auth/me").getJSONObject("user").getInt("coins");
        screen.open("hgshort://play?id=1&ep=4");
        screen.await(() -> screen.shows("解锁第 4 集 · 30 金币"));
        screen.tap("解锁第 4 集 · 30 金币");
        screen.tap("确认解锁");
        WatchPage page = screen.watching();
        assertEquals(4, page.ep);
        // Exactly one charge of 30 was taken.
        assertEquals(coins - 30, screen.stored("/auth/me").getJSONObject("user").getInt("coins"));

        // The paid stream breaks; retry fetches it again without asking to pay twice.
        page.player.setMediaItem(MediaItem.fromUri("file:///missing.mp4"));
        // Pointing the player at a missing file makes playback fail.
        page.player.prepare();
        screen.await(() -> screen.shows("播放失败 · 点击重新取流"));
        screen.tap("播放失败 · 点击重新取流");
        // Retrying fetches the stream again without the pay dialog, and the balance is unchanged,
        // because the episode is already unlocked.
        assertFalse(screen.shows("本集需要 30 金币，确认后从账户扣除。"));
        assertEquals(4, screen.watching().ep);
        assertEquals(coins - 30, screen.stored("/auth/me").getJSONObject("user").getInt("coins"));
    }

    @Test public void theMidRollAdPlaysOnceAnEpisodeAndSkipEnablesLater() {
        Screen screen = new Screen();
        screen.open("hgshort://play?id=2&ep=1");
        WatchPage page = screen.watching();
        // Plays until the mid-roll ad appears.
        screen.playUntil(() -> adShowing(screen));
        Dialog ad = Screen.dialog();
        // The episode player must not be playing while the ad shows.
        assertFalse(page.player.getPlayWhenReady() && page.player.isPlaying());
        // The ad control starts disabled, so it cannot be skipped at once.
        assertFalse(Screen.find(screen.surface(), "广告").isEnabled());
        // After about 2.1 s, the skip control is enabled and can be tapped.
        screen.play(2100);
        screen.tap("跳过广告");
        assertFalse(ad.isShowing());
        screen.play(300);
        // Closing the ad resumes the episode.
        assertTrue(page.player.isPlaying());
        page.player.seekTo(0);
        screen.playUntil(() -> position(page) > 2600);
        // Seeking back past the ad point brings up no new ad: the latest dialog is still the first
        // one.
        assertTrue(Screen.dialog() == ad);
    }

    @Test public void likeFavouriteAndShareFromTheActionColumn() throws Exception {
        Screen screen = new Screen();
        screen.open("hgshort://play?id=3&ep=1");
        WatchPage page = screen.watching();
        screen.tap("点赞");
        // Liking while signed out opens the account screen.
        assertTrue(screen.top() instanceof AccountScreen);

        screen.register();
        screen.open("hgshort://play?id=3&ep=1");
        WatchPage liked = screen.watching();
        // Reopening after registering builds a new page rather than reusing the signed-out one.
        assertNotSame(page, liked);
        // Counts are loaded asynchronously; tapping before likeReady would act on stale numbers.
        screen.await(() -> liked.likeReady);
        int before = Integer.parseInt(liked.like.getText().toString());
        screen.tap(liked.like);
        // Each tap toggles the like, so the count rises by one and then returns.
        screen.await(() -> liked.like.getText().toString().equals(String.valueOf(before + 1)));
        screen.tap(liked.like);
        screen.await(() -> liked.like.getText().toString().equals(String.valueOf(before)));
        screen.tap(liked.favorite);
        screen.await(() -> liked.favorite.getText().toString().equals("已收藏"));
        // The favourite is stored on the server, whose favourites list has drama 3 first.
        assertEquals(3, screen.stored("/favorites?size=40&page=1").getJSONArray("items").getJSONObject(0).getInt("id"));
        screen.tap("分享");
        assertTrue(screen.top() instanceof InvitePage);
    }

    @Test public void commentsListPostReplyAndLike() throws Exception {
        Screen screen = new Screen();
        screen.register();
        screen.open("hgshort://play?id=3&ep=1");
        WatchPage page = screen.watching();
        screen.tap(page.comment);
        screen.await(() -> screen.shows("第七站到底是什么地方？"));
        screen.type("说点什么…", "好");
        screen.tap("发送");
        // A one-character comment is refused with a toast worded differently from the server's
        // error, so the page checks the length itself.
        assertEquals("请输入 2 至 300 字", Screen.toast());
        screen.type("说点什么…", "这一集太紧张了");
        screen.tap("发送");
        // Waits for both the success toast and the new comment in the list.
        screen.await(() -> "评论已发布".equals(Screen.toast()) && screen.shows("这一集太紧张了"));
        // Replying targets the seeded comment's author; the input's hint changes to match.
        screen.tap("回复 夜行者");
        screen.type("回复 夜行者…", "我猜是另一个时空");
        screen.tap("发送");
        screen.await(() -> screen.shows("我猜是另一个时空"));
        // Liking a comment that has 8 likes changes its label to cancel-like with 9.
        screen.tap(Screen.find(screen.surface(), words -> words.startsWith("点赞，8 赞")));
        screen.await(() -> Screen.find(screen.surface(), words -> words.startsWith("取消点赞，9 赞")) != null);
    }
}

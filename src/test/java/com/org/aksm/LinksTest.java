/*
 * Checks links given at start or while the app runs. A register link fills the invite code, or
 * opens the profile page for a signed-in user. Play links open the drama at their episode, in the
 * custom scheme or as an https site address, while a non-numeric id only shows a toast. The start
 * also reads the site notice and the ad settings.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @After public void close() { Screen.closeAll(); }

    @Test public void registerLinksFillTheInviteCodeOrOpenMineWhenLoggedIn() {
        Screen screen = new Screen(Screen.link("hgshort://register?invite=VIEW01"));
        assertTrue(screen.shows("创建青橙账号"));
        assertEquals("VIEW01", ((EditText) Screen.find(screen.top(), "输入好友邀请码")).getText().toString());
        screen.loginAsViewer();
        screen.open("hgshort://register?invite=VIEW01");
        // Once logged in, the same link opens the profile page instead of the form.
        assertTrue(screen.top() instanceof ProfileHome);
    }

    @Test public void playLinksOpenTheDramaAtTheirEpisodeAndBadIdsAreRefused() {
        Screen screen = new Screen(Screen.link("hgshort://play?id=1&ep=2"));
        screen.await(() -> screen.top() instanceof WatchPage && ((WatchPage) screen.top()).detail != null);
        assertEquals(1, ((WatchPage) screen.top()).id());
        assertEquals(2, ((WatchPage) screen.top()).ep);
        screen.open("https://play-two.example/site/play/?id=3&ep=1");
        screen.await(() -> ((WatchPage) screen.top()).id() == 3);
        screen.open("hgshort://play?id=three");
        assertEquals("剧集链接无效", Screen.toast());
        // A refused link leaves the drama opened before, id 3, on screen.
        assertEquals(3, ((WatchPage) screen.top()).id());
    }

    @Test public void theSiteNoticeShowsOncePerTextAndTheAdSettingsAreRead() {
        Screen screen = new Screen();
        assertEquals("欢迎来到青橙剧场，新剧每周五更新。", screen.notice);
        assertTrue(screen.activity.ads.optBoolean("enabled"));
        screen.controller.pause().stop().destroy();
        // A second launch with the same notice text must not show the dialog again.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        screen.play(1500);
        assertFalse(Screen.dialog().isShowing());
        again.pause().stop().destroy();
    }
}

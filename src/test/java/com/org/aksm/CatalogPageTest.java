/*
 * Robolectric tests of the browsing screens: the home feed's swipes, paging and streams, the
 * theater's channels and banner, the library grid's paging and category filter, and search. Every
 * test ends by opening a drama or showing results. watchedId waits for a WatchPage whose detail
 * has loaded and checks the id it shows.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogPageTest {
    @After public void close() { Screen.closeAll(); }

    /**
     * Looks only at the page's direct children and returns the first RecyclerView, or null if
     * there is none.
     */
    private static RecyclerView grid(View page) {
        ViewGroup group = (ViewGroup) page;
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i) instanceof RecyclerView) return (RecyclerView) group.getChildAt(i);
        return null;
    }

    private static int watchedId(Screen screen) {
        // The detail has to load before id() is read, so the wait covers both conditions.
        screen.await(() -> screen.top() instanceof WatchPage && ((WatchPage) screen.top()).detail != null);
        return ((WatchPage) screen.top()).id();
    }

    @Test public void theHomeFeedSwitchesStreamsSwipesAndOpensTheDrama() {
        Screen screen = new Screen();
        WatchPage feed = (WatchPage) screen.top();
        screen.await(() -> feed.film != null);
        int first = feed.id();
        // A negative swipe moves to the next film, index 1; the positive swipe below goes back to
        // index 0 and the same id.
        screen.swipe(Screen.find(feed, "视频，点按暂停或播放，上下滑动切换"), -500);
        screen.await(() -> feed.index == 1);
        assertNotEquals(first, feed.id());
        screen.swipe(Screen.find(feed, "视频，点按暂停或播放，上下滑动切换"), 500);
        screen.await(() -> feed.index == 0 && feed.id() == first);
        // The server pages six at a time; nearing the end of the first page loads the rest.
        assertEquals(6, feed.films.size());
        // Three more swipes reach index 3 of the first six, which sets off the load that brings
        // the list to eight.
        for (int i = 1; i <= 3; i++) {
            screen.swipe(Screen.find(feed, "视频，点按暂停或播放，上下滑动切换"), -500);
            int index = i;
            screen.await(() -> feed.index == index);
        }
        screen.await(() -> feed.films.size() == 8);

        screen.tap("短剧");
        // Each stream tab reloads the feed, and its first film is identified by id.
        screen.await(() -> feed.film != null && feed.id() == 6);
        screen.tap("漫剧");
        screen.await(() -> feed.film != null && feed.id() == 5);
        screen.tap("观看完整短剧");
        assertEquals(5, watchedId(screen));
        // The full drama opens in a separate WatchPage that is not in feed mode.
        assertFalse(((WatchPage) screen.top()).feed);
    }

    @Test public void theTheaterTakesChannelsFromTheLinksWithBannerAndOpensACard() {
        Screen screen = new Screen();
        screen.tab(1);
        // The server's nine entries replace the built-in chips: 发现 for 找剧, 想看 for 心愿榜.
        screen.await(() -> screen.shows("发现") && screen.shows("想看") && screen.shows("消失的第七站"));
        assertFalse(screen.shows("找剧"));
        assertEquals(android.view.View.VISIBLE, screen.top().findViewWithTag("banner").getVisibility());
        // The banner indicator has the first of its three marks filled.
        assertTrue(screen.shows("● · · "));
        screen.tap("免费");
        // The 免费 channel must both show its drama and drop the earlier one.
        screen.await(() -> screen.shows("猫咪侦探社") && !screen.shows("消失的第七站"));
        screen.tap("想看");
        // Matched by prefix, since the rest of the card's line is not fixed.
        screen.await(() -> Screen.find(screen.top(), words -> words.startsWith("41 人收藏")) != null);
        screen.tap("总裁的契约甜妻");
        assertEquals(4, watchedId(screen));
    }

    @Test public void theLibraryListsHotDramasPagesOnScrollFiltersByCategoryAndOpensOne() {
        Screen screen = new Screen();
        screen.tab(2);
        screen.await(() -> screen.shows("雨夜重逢") && screen.shows("古装"));
        RecyclerView grid = grid(screen.top());
        // Each try scrolls the grid another 2000 pixels, so later pages load until 边城往事 appears.
        screen.await(() -> {
            grid.scrollBy(0, 2000);
            return screen.shows("边城往事");
        });
        screen.tap("古装");
        // The filter keeps the 古装 drama and removes one that was shown before.
        screen.await(() -> screen.shows("边城往事") && !screen.shows("雨夜重逢"));
        screen.tap("长安小厨娘");
        assertEquals(2, watchedId(screen));
    }

    @Test public void searchOffersHotWordsCountsResultsAndSaysWhenNothingIsFound() {
        Screen screen = new Screen();
        screen.tap("⌕");
        screen.await(() -> screen.shows("悬疑"));
        screen.tap("悬疑");
        // Tapping a hot word runs the search and shows the count of results.
        screen.await(() -> screen.shows("找到 1 部短剧") && screen.shows("消失的第七站"));
        screen.type("搜索短剧、演员或题材", "不存在的剧");
        screen.tap("搜索");
        // A search with no match shows the empty message instead of a count.
        screen.await(() -> screen.shows("没有找到相关短剧"));
    }
}

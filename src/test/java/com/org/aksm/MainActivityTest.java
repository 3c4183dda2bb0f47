/*
 * Checks root navigation. Tabs swap the visible root page while the tab bar stays shown, and an
 * editor opened from a page hides the bar. Back steps from the editor to its page, then to the
 * watch home page, and only from there finishes the activity.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gov.ambvt.axxuvc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void close() { Screen.closeAll(); }

    @Test public void tabsSwitchRootsBackGoesHomeThenExits() {
        Screen screen = new Screen();
        View tabbar = screen.activity.findViewById(R.id.tabbar);
        assertTrue(screen.top() instanceof WatchPage);
        screen.tab(3);
        assertTrue(screen.top() instanceof TechPage);
        screen.tab(1);
        assertTrue(screen.top() instanceof CatalogPage);
        assertEquals(View.VISIBLE, tabbar.getVisibility());
        screen.tab(3);
        screen.tap("海报生图");
        assertTrue(screen.top() instanceof TechEditor);
        // An open editor hides the tab bar.
        assertEquals(View.GONE, tabbar.getVisibility());
        screen.back();
        assertTrue(screen.top() instanceof TechPage);
        screen.back();
        assertTrue(screen.top() instanceof WatchPage);
        assertFalse(screen.activity.isFinishing());
        screen.back();
        assertTrue(screen.activity.isFinishing());
    }
}

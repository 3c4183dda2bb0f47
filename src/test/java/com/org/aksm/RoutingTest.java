/*
 * Tests origin choice and route checks. SiteRoutes gets a probe that records each origin it tries
 * and throws unless the origin is in the healthy set, so the probed list shows which probes a
 * select made. RouteDirectory is checked with plain http and with https origins.
 */
package com.org.aksm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private final List<String> probed = Collections.synchronizedList(new ArrayList<>());

    private SiteRoutes routes(Set<String> healthy, String... origins) {
        return new SiteRoutes(origins, origin -> {
            probed.add(origin);
            if (!healthy.contains(origin)) throw new IOException("down");
        });
    }

    @Test public void theProbeKeepsTheFirstHealthyOriginAndMovesOnWhenItFails() throws Exception {
        // Origin a is down, so the first select probes a and settles on b.
        SiteRoutes routes = routes(Set.of("http://b", "http://c"), "http://a", "http://b", "http://c");
        assertEquals("http://b", routes.select(null));
        probed.clear();
        // The chosen origin is kept, so a second select makes no probe.
        assertEquals("http://b", routes.select(null));
        assertEquals(List.of(), probed);
        // Passing the current origin as failed moves on to the next healthy one, c.
        assertEquals("http://c", routes.select("http://b"));
        routes.invalidate("http://c");
        // After c is invalidated, a fresh select again finds b, the first healthy origin.
        assertEquals("http://b", routes.select(null));
    }

    @Test public void whenNoOriginAnswersCallsFailAtOnceForAWhile() {
        SiteRoutes routes = routes(Set.of(), "http://a", "http://b");
        IOException failure = assertThrows(IOException.class, () -> routes.select(null));
        assertEquals("当前网络未能连接站点，请检查网络后重试", failure.getMessage());
        probed.clear();
        assertThrows(IOException.class, () -> routes.select(null));
        // The failure is remembered: a second select throws again without probing any origin.
        assertEquals(List.of(), probed);
    }

    @Test public void onlyHttpsOriginsNeedASignedRouteList() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("hg", Context.MODE_PRIVATE);
        String[] plain = {"http://127.0.0.1:1"};
        RouteDirectory direct = new RouteDirectory(plain, prefs);
        // With only http origins the list is used as given, and protect lets the connection pass.
        assertArrayEquals(plain, direct.origins(true));
        direct.protect((HttpURLConnection) new URL("http://127.0.0.1:1/api/healthz").openConnection(), plain[0]);
        RouteDirectory signed = new RouteDirectory(new String[]{"https://127.0.0.1:1"}, prefs);
        // An https origin with no verified route list is refused with this message.
        IOException unsigned = assertThrows(IOException.class, () -> signed.protect(
                (HttpURLConnection) new URL("https://127.0.0.1:1/api/healthz").openConnection(), "https://127.0.0.1:1"));
        assertEquals("线路尚未验证", unsigned.getMessage());
    }
}

package com.org.aksm;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The device's part: Android's HttpURLConnection sends PATCH, the JVM's that Robolectric runs on
 * refuses it. Tests give the JVM's http connections the PATCH method the device has.
 */
final class HostHttp {
    private static boolean installed;

    static synchronized void allowPatch() {
        if (installed) return;
        installed = true;
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new sun.net.www.protocol.http.Handler() {
            @Override protected URLConnection openConnection(URL url) throws IOException { return openConnection(url, null); }

            @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                return new sun.net.www.protocol.http.HttpURLConnection(url, proxy, this) {
                    @Override public void setRequestMethod(String value) throws ProtocolException {
                        if ("PATCH".equals(value)) method = value;
                        else super.setRequestMethod(value);
                    }
                };
            }
        });
    }
}

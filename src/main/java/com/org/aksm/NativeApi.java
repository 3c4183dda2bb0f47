/*
 * Runs the app's JSON HTTP client and its cover-image loader over a set of interchangeable
 * origins. Each call from get, send, playback or diamondLedger is queued on a thread pool. request
 * picks an origin from SiteRoutes, call performs one HTTP exchange, and the result or error text
 * is posted back on the main looper. cover and studioImage decode bitmaps on a separate pool and
 * share one byte-bounded LruCache, while pendingCovers groups the views waiting on the same URL.
 * The closed flag and the token captured when a call is queued decide whether a late callback is
 * still delivered.
 */
package com.org.aksm;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeApi {
    /**
     * Done and Failed always run on the main thread, and only if the api is still open and the
     * token has not changed since the call was queued.
     */
    interface Done { void receive(JSONObject data); }
    interface Failed { void receive(String message); }
    interface ImageReady { void show(Bitmap bitmap); }

    static final String BASE = "https://203.0.113.10";

    /**
     * Seed origins handed to RouteDirectory and SiteRoutes; absolute also uses them to spot full
     * URLs that must be moved onto the currently selected origin. The system property
     * aksm.origin replaces the first, as when the app runs against the stand-in server.
     */
    private static final String[] ORIGINS = {
        System.getProperty("aksm.origin", BASE)
    };

    final Handler main;
    private final ExecutorService requests;
    private final ExecutorService playback;
    private final ExecutorService images;
    /**
     * The single thread sends /progress updates one at a time in submission order, while other
     * calls share the five-thread requests pool.
     */
    private final ExecutorService history;
    private final SiteRoutes routes;
    private final RouteDirectory directory;
    /**
     * Holds an entry only while a download for that URL is in flight, which is how cover avoids a
     * second download; weak references let recycled or destroyed views be collected.
     */
    private final Map<String, List<WeakReference<ImageView>>> pendingCovers;
    private final LruCache<String, Bitmap> covers;
    volatile boolean closed;
    /**
     * Also a generation marker: each queued call captures it, and its callbacks are dropped if it
     * changes before they run.
     */
    volatile String token;

    /**
     * Takes alternating name/value arguments, so body("id", 5, "on", true) gives
     * {"id":5,"on":true}. An odd-length array throws ArrayIndexOutOfBoundsException, and a
     * non-String name throws ClassCastException. JSON errors such as a NaN value are rethrown as
     * IllegalArgumentException.
     */
    static JSONObject body(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                result.put((String) pairs[index], pairs[index + 1]);
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Skips elements that are not objects; a missing or non-array field gives an empty list, never
     * null.
     */
    static List<JSONObject> items(JSONObject data, String name) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray list = data.optJSONArray(name);
        if (list == null) return result;
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null) result.add(item);
        }
        return result;
    }

    String absolute(String value) {
        if (value.startsWith("/")) return routes.current() + value;
        for (String origin : ORIGINS) {
            String insecure = origin.replace("https://", "http://");
            if (value.startsWith(insecure + "/")) return routes.current()
                + value.substring(insecure.length());
            if (value.startsWith(origin + "/")) return routes.current()
                + value.substring(origin.length());
        }
        return value;
    }

    NativeApi(String authToken, SharedPreferences state) {
        main = new Handler(Looper.getMainLooper());
        requests = Executors.newFixedThreadPool(5);
        playback = Executors.newFixedThreadPool(2);
        images = Executors.newFixedThreadPool(3);
        history = Executors.newSingleThreadExecutor();
        pendingCovers = new HashMap<>();
        // Capacity is 8 MiB of bitmap memory because sizeOf returns byte counts; a 512x512
        // ARGB_8888 cover takes 1 MiB, so about eight fit.
        covers = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap image) {
                return image.getByteCount();
            }
        };
        token = authToken;
        // directory must be assigned before routes, since directory::origins is bound at this
        // point and would throw on a null receiver.
        directory = new RouteDirectory(ORIGINS, state);
        routes = new SiteRoutes(ORIGINS, this::checkHealth, directory::origins);
    }

    /**
     * SiteRoutes calls this probe to accept an origin. It passes only on HTTP 200 with a JSON body
     * whose ok is true and which has media and covers fields; every other outcome throws
     * IOException.
     */
    private void checkHealth(String origin) throws IOException {
        URL url = new URL(origin + "/api/healthz");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            directory.protect(connection, origin);
            // With redirects off, a 3xx reply fails the check instead of being followed elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("站点健康检查失败");
            try (InputStream input = connection.getInputStream()) {
                byte[] block = new byte[512];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int read;
                while ((read = input.read(block)) != -1) {
                    // 健康检查响应不得超过 2048 字节
                    if (output.size() + read > 2048) throw new IOException("站点响应异常");
                    output.write(block, 0, read);
                }
                JSONObject data = new JSONObject(output.toString("UTF-8"));
                if (!data.optBoolean("ok") || !data.has("media") || !data.has("covers")) {
                    throw new IOException("站点响应异常");
                }
            } catch (JSONException error) {
                throw new IOException("站点响应异常", error);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream returns when there is no body, yields an empty string.
     */
    private static String read(InputStream source) throws IOException {
        if (source == null) return "";
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            int read;
            byte[] block = new byte[8192];
            while ((read = input.read(block)) != -1) output.write(block, 0, read);
            return output.toString("UTF-8");
        }
    }

    void get(String path, Done done, Failed failed) {
        send("GET", path, null, done, failed);
    }

    void send(String method, String path, JSONObject data, Done done, Failed failed) {
        enqueue(path.equals("/progress") ? history : requests, method, path, data, done, failed);
    }

    void playback(String method, String path, JSONObject data, Done done, Failed failed) {
        enqueue(playback, method, path, data, done, failed);
    }

    /**
     * The ticket goes out as the X-Agent-Ticket header; the other paths pass an empty ticket, so
     * the header is left out.
     */
    void diamondLedger(String ticket, Done done, Failed failed) {
        enqueue(requests, "GET", "/diamonds", null, done, failed, ticket);
    }

    private void enqueue(ExecutorService pool, String method, String path, JSONObject data,
            Done done, Failed failed) {
        enqueue(pool, method, path, data, done, failed, "");
    }

    private void enqueue(ExecutorService pool, String method, String path, JSONObject data,
            Done done, Failed failed, String ticket) {
        // Calls made after close are dropped with neither callback run.
        if (closed) return;
        final String generation = token;
        pool.execute(() -> {
            try {
                JSONObject response = request(method, path, data, generation, ticket);
                main.post(() -> {
                    if (!closed && generation.equals(token)) done.receive(response);
                });
            } catch (Exception error) {
                // Any failure, including ApiError and JSON errors, is reduced to its message, with
                // a fixed network-failure text when the message is null.
                String message = error.getMessage() == null ? "网络连接失败" : error.getMessage();
                main.post(() -> {
                    if (!closed && generation.equals(token)) failed.receive(message);
                });
            }
        });
    }

    /**
     * A GET that fails with IOException gets exactly one retry on the origin select returns for
     * the failed one; other methods are never retried. The origin of the final failed attempt is
     * invalidated. ApiError is not an IOException, so a server-side rejection neither retries nor
     * invalidates.
     */
    private JSONObject request(String method, String path, JSONObject data, String generation,
            String ticket) throws Exception {
        String origin = routes.select(null);
        int attempts = 0;
        while (true) {
            try {
                return call(origin, method, path, data, generation, ticket);
            } catch (IOException error) {
                if (method.equals("GET") && attempts == 0) {
                    origin = routes.select(origin);
                    attempts++;
                    continue;
                }
                routes.invalidate(origin);
                throw error;
            }
        }
    }

    /**
     * Non-2xx becomes ApiError with the body's detail, else msg, else a text holding the status. A
     * 2xx body that is not an object is an IOException, so GETs retry it. A JSON reply without ok
     * counts as success.
     */
    private JSONObject call(String origin, String method, String path, JSONObject data,
            String generation, String ticket) throws IOException, JSONException, ApiError {
        URL url = new URL(origin + "/api" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            directory.protect(connection, origin);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(35000);
            connection.setRequestMethod(method);
            // An empty token sends no Authorization header.
            if (!generation.isEmpty())
                connection.setRequestProperty("Authorization", "Bearer " + generation);
            if (!ticket.isEmpty()) connection.setRequestProperty("X-Agent-Ticket", ticket);
            if (data != null) {
                byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For error statuses getInputStream throws, so the error stream is read instead.
            InputStream stream = status >= 400
                ? connection.getErrorStream() : connection.getInputStream();
            String text = read(stream).trim();
            if (status < 200 || status >= 300) {
                // A non-JSON error body, such as an HTML 502 page, falls back to the status text.
                JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                throw new ApiError(error.optString("detail",
                    error.optString("msg", "请求失败（" + status + "）")));
            }
            if (!text.startsWith("{")) throw new IOException("站点返回了异常页面");
            JSONObject result = new JSONObject(text);
            if (!result.optBoolean("ok", true)) {
                throw new ApiError(result.optString("detail",
                    result.optString("msg", "请求失败")));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Must run on the main thread, since it touches the view and shares pendingCovers with
     * showCover. The view's tag holds the URL it wants. An empty cover falls back to
     * /covers/<id>.jpg, so id 42 gives /covers/42.jpg on the current origin, and a bare file name
     * goes under /covers/.
     */
    void cover(ImageView target, JSONObject item) {
        if (item == null) {
            target.setTag(null);
            target.setImageDrawable(null);
            return;
        }
        String value = item.optString("cover");
        String url = value.contains("://") || value.startsWith("/")
            ? absolute(value) : absolute("/covers/" + (value.isEmpty() ? item.optInt("id") + ".jpg" : value));
        // Rebinding the same item is a no-op while the view already shows, or is waiting for, this
        // URL.
        if (url.equals(target.getTag()) && (target.getDrawable() != null
                || pendingCovers.containsKey(url))) return;
        target.setTag(url);
        Bitmap cached = covers.get(url);
        // Sets the cached bitmap or null, which clears the previous item's image at once.
        target.setImageBitmap(cached);
        if (closed) return;
        List<WeakReference<ImageView>> waiting = pendingCovers.get(url);
        // A download is already running, so the view only joins its waiters.
        if (waiting != null) {
            waiting.add(new WeakReference<>(target));
            return;
        }
        if (cached != null) return;
        List<WeakReference<ImageView>> owned = new ArrayList<>();
        owned.add(new WeakReference<>(target));
        pendingCovers.put(url, owned);
        int id = item.optInt("id");
        AssetManager assets = target.getContext().getAssets();
        images.execute(() -> {
            // A bundled asset is shown first as a preview that keeps the wait open; the network
            // download still follows and replaces it.
            if (id > 0) {
                try (InputStream input = assets.open("feed_covers/" + id + ".jpg")) {
                    Bitmap local = BitmapFactory.decodeStream(input);
                    if (local != null) main.post(() -> showCover(url, local, false));
                } catch (IOException ignored) { }
            }
            Bitmap loaded = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(9000);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and height, so a 600x900 cover becomes 300x450.
                options.inSampleSize = 2;
                try (InputStream input = connection.getInputStream()) {
                    loaded = BitmapFactory.decodeStream(input, null, options);
                }
            } catch (IOException ignored) {
                // 下载失败时 loaded 为 null，showCover 只清理等待列表。
            } finally {
                if (connection != null) connection.disconnect();
            }
            Bitmap result = loaded;
            // Posting even a null result removes the pending entry, so a later cover call can
            // retry.
            main.post(() -> showCover(url, result, true));
        });
    }

    /**
     * remove=false is the asset preview and keeps waiters registered; remove=true ends the wait.
     * Only views whose tag still equals url are updated, so a view rebound to another item keeps
     * its new image.
     */
    private void showCover(String url, Bitmap image, boolean remove) {
        List<WeakReference<ImageView>> waiting = remove ? pendingCovers.remove(url) : pendingCovers.get(url);
        if (closed || image == null || waiting == null) return;
        covers.put(url, image);
        for (WeakReference<ImageView> reference : waiting) {
            ImageView view = reference.get();
            if (view != null && url.equals(view.getTag())) view.setImageBitmap(image);
        }
    }

    int imageCacheBytes() {
        return covers.size();
    }

    void clearImageCache() {
        covers.evictAll();
    }

    /**
     * Cached under a studio:<id>:<relative> key in the shared cache, against the same byte limit.
     * A hit calls ready synchronously; otherwise ready runs later on the main thread, and never if
     * the read fails, returns null or close comes first.
     */
    void studioImage(String relative, long id, ImageReady ready) {
        if (closed) return;
        final String key = "studio:" + id + ":" + relative;
        Bitmap cached = covers.get(key);
        if (cached != null) {
            ready.show(cached);
            return;
        }
        images.execute(() -> {
            try {
                Bitmap loaded = StudioDisplay.readImage(relative);
                if (loaded == null) return;
                main.post(() -> {
                    if (closed) return;
                    covers.put(key, loaded);
                    ready.show(loaded);
                });
            } catch (IOException ignored) {
                // 读取失败时不显示图片。
            }
        });
    }

    /**
     * history uses shutdown, not shutdownNow, so queued progress requests still get sent, though
     * their callbacks are dropped because closed is set first.
     */
    void close() {
        closed = true;
        routes.close();
        directory.close();
        requests.shutdownNow();
        playback.shutdownNow();
        history.shutdown();
        images.shutdownNow();
        covers.evictAll();
        pendingCovers.clear();
    }

    private static final class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }
}

/*
 * Stand-in for the app's backend, which can't be had here: a small working server on this machine
 * that answers every endpoint the app calls (see shared/api.md) from state held in memory, seeded at
 * start from stubs/seed.json. Replies are computed from that state and the request: accounts with
 * hashed passwords and random tokens, catalog lists, episodes that charge coins to unlock, likes,
 * favourites, comments, progress, the store (whose payment stand-in never marks an order paid),
 * codes, invites, the diamond ledger, support chat and the studio settings. Media are plain
 * placeholders: stubs/placeholder.mp4 for every episode and ad, and solid-colour covers.
 * Run alone: see README.md; tests start it in-process with start(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /**
     * An error reply: the app shows detail. No reply uses 401, after which a Java client in
     * streaming mode drops the body.
     */
    static final class Fail extends Exception {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    static final class User {
        int id, coins;
        String username, salt, hash, publicId, nickname, bio, avatarKey, phone = "", email = "", inviteCode;
        long vipUntil;
        User inviter;
        String agentSalt, agentHash;
        final Map<Integer, JSONObject> history = new LinkedHashMap<>();
        final Set<Integer> likes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>();
        final Set<String> unlocked = new HashSet<>();
        final List<JSONObject> purchases = new ArrayList<>(), rewards = new ArrayList<>();
    }

    static final class Comment {
        int id, drama, ep, parent, likes;
        String nickname, avatarKey, content, time;
        final Set<Integer> likedBy = new HashSet<>();
    }

    /** The most items one page holds, whatever size is asked for, as servers cap their pages. */
    private static final int PAGE_LIMIT = 6;
    private static final List<String> AVATARS = List.of("fruit", "peach", "lemon", "berry", "kiwi", "grape");
    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final byte[] video;
    private final Map<Integer, JSONObject> dramas = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    /** Orders by order_no; a test may change an order's status, the server never pays one. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, Object[]> tickets = new HashMap<>();
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private final Set<String> redeemed = new HashSet<>();
    private int nextUser = 1000, nextComment = 1, nextMessage = 1;
    private HttpServer server;

    public StandInServer(File folder) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(new File(folder, "seed.json").toPath()), StandardCharsets.UTF_8));
        video = Files.readAllBytes(new File(folder, "placeholder.mp4").toPath());
        for (JSONObject drama : list(seed.getJSONArray("dramas"))) dramas.put(drama.getInt("id"), drama);
        for (JSONObject value : list(seed.getJSONArray("users"))) {
            User user = register(value.getString("username"), value.getString("password"));
            user.coins = value.optInt("coins");
            user.nickname = value.optString("nickname", user.nickname);
            user.bio = value.optString("bio");
            user.avatarKey = value.optString("avatar_key", user.avatarKey);
            user.email = value.optString("email");
            user.inviteCode = value.optString("invite_code", user.inviteCode);
        }
        for (JSONObject value : list(seed.getJSONArray("comments"))) {
            Comment comment = new Comment();
            comment.id = nextComment++;
            comment.drama = value.getInt("drama");
            comment.ep = value.getInt("ep");
            comment.nickname = value.getString("nickname");
            comment.avatarKey = value.getString("avatar_key");
            comment.content = value.getString("content");
            comment.likes = value.optInt("likes");
            comment.time = "2026-12-16 20:00";
            comments.add(comment);
        }
    }

    /** Listens on 127.0.0.1 at port, 0 for any free one, and returns the origin the app takes. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        String origin = new StandInServer(new File("stubs")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + origin);
    }

    // ---- plumbing

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) result.add(array.optJSONObject(i));
        return result;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) result.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static int number(Map<String, String> query, String name, int fallback) {
        try { return Integer.parseInt(query.get(name)); } catch (RuntimeException error) { return fallback; }
    }

    private static String now() { return time(System.currentTimeMillis()); }

    private static String time(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis)); }

    private String secret(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String hash(String salt, String password) throws Exception {
        byte[] value = (salt + ":" + password).getBytes(StandardCharsets.UTF_8);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int round = 0; round < 10_000; round++) value = digest.digest(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                body = video;
                type = "video/mp4";
            } else if (path.startsWith("/covers/")) {
                body = cover(path.substring("/covers/".length()));
                type = "image/jpeg";
            } else if (path.equals("/pay/checkout")) {
                body = ("<html><body><h3>支付通道未接入</h3><p>订单 " + query(exchange.getRequestURI().getRawQuery()).get("order_no")
                        + " 仍为待支付。</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/api/")) {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                JSONObject data = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
                JSONObject reply;
                synchronized (this) {
                    reply = api(exchange.getRequestMethod(), path.substring(4), query(exchange.getRequestURI().getRawQuery()), data,
                            tokens.get(token), token, exchange);
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Fail(404, "未找到");
            }
        } catch (Fail fail) {
            status = fail.status;
            body = ("{\"detail\":" + JSONObject.quote(fail.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 500;
            body = ("{\"detail\":" + JSONObject.quote("服务器错误：" + error) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    /** A solid JPEG in the drama's colour, or grey for anything else. */
    private byte[] cover(String name) throws IOException {
        Matcher id = Pattern.compile("(\\d+)\\.jpg").matcher(name);
        JSONObject drama = id.matches() ? dramas.get(Integer.parseInt(id.group(1))) : null;
        int color = drama == null ? 0x555555 : Integer.parseInt(drama.optString("color", "#555555").substring(1), 16);
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 160; y++) image.setRGB(x, y, color);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", output);
        return output.toByteArray();
    }

    private static User signedIn(User user) throws Fail {
        if (user == null) throw new Fail(403, "请先登录");
        return user;
    }

    private JSONObject drama(int id) throws Fail {
        JSONObject drama = dramas.get(id);
        if (drama == null) throw new Fail(404, "短剧不存在");
        return drama;
    }

    private JSONObject api(String method, String path, Map<String, String> query, JSONObject data, User user, String token,
                           HttpExchange exchange) throws Exception {
        String route = method + " " + path;
        Matcher match;
        switch (route) {
            case "GET /healthz": return new JSONObject().put("ok", true).put("media", "/media").put("covers", "/covers");
            case "GET /home": return new JSONObject().put("hero", items(ids(seed.getJSONArray("heroes"))));
            case "GET /hotwords": {
                JSONArray words = seed.getJSONArray("hotwords"), result = new JSONArray();
                for (int i = 0; i < Math.min(words.length(), number(query, "limit", 12)); i++) result.put(words.getString(i));
                return new JSONObject().put("items", result);
            }
            case "GET /catalog": return catalog(query);
            case "GET /theater": {
                String channel = query.getOrDefault("channel", "discover");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject drama : dramas.values()) {
                    JSONArray channels = drama.getJSONArray("channels");
                    for (int i = 0; i < channels.length(); i++) if (channel.equals(channels.getString(i))) found.add(drama);
                }
                if (channel.equals("rank")) found.sort((a, b) -> b.optInt("hot") - a.optInt("hot"));
                JSONObject page = page(found, query);
                if (channel.equals("wish")) {
                    for (JSONObject item : list(page.getJSONArray("items"))) {
                        int id = item.getInt("id");
                        item.put("wishes", dramas.get(id).optInt("wishes") + count(u -> u.favorites.contains(id)));
                    }
                }
                return page;
            }
            case "GET /search": {
                String word = query.getOrDefault("kw", "").trim();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject drama : dramas.values()) {
                    if (!word.isEmpty() && (drama.getString("title").contains(word) || drama.getString("description").contains(word)
                            || drama.getJSONArray("tags").toString().contains(word))) found.add(drama);
                }
                return page(found, query);
            }
            case "GET /recommendations": return recommendations(query);
            case "POST /play": return play(data, user);
            case "POST /progress": {
                User viewer = signedIn(user);
                int id = data.getInt("video_id");
                drama(id);
                viewer.history.remove(id);
                viewer.history.put(id, new JSONObject().put("ep", data.getInt("ep")).put("position", data.getLong("position")));
                return new JSONObject();
            }
            case "GET /ads/config": return seed.getJSONObject("ads");
            case "GET /ads/next": return new JSONObject().put("ad", new JSONObject().put("url", "/media/ad.mp4"));
            case "POST /favorite": {
                User viewer = signedIn(user);
                int id = data.getInt("video_id");
                drama(id);
                if (!viewer.favorites.remove(id)) viewer.favorites.add(id);
                return new JSONObject().put("favorite", viewer.favorites.contains(id));
            }
            case "POST /comment/like": {
                User viewer = signedIn(user);
                Comment comment = comments.stream().filter(c -> c.id == data.optInt("comment_id")).findFirst()
                        .orElseThrow(() -> new Fail(404, "评论不存在"));
                if (data.optBoolean("liked")) comment.likedBy.add(viewer.id); else comment.likedBy.remove(viewer.id);
                return new JSONObject().put("liked", comment.likedBy.contains(viewer.id)).put("likes", comment.likes + comment.likedBy.size());
            }
            case "GET /history": return mine(user, query, "history");
            case "GET /favorites": return mine(user, query, "favorites");
            case "GET /likes": return mine(user, query, "likes");
            case "GET /purchases": return mine(user, query, "purchases");
            case "POST /auth/register": {
                String name = data.optString("username").trim(), password = data.optString("password"), code = data.optString("invite_code").trim();
                if (name.length() < 3 || name.length() > 32) throw new Fail(400, "用户名需为 3 到 32 个字符");
                if (password.length() < 6) throw new Fail(400, "密码至少 6 位");
                if (users.containsKey(name)) throw new Fail(409, "用户名已被注册");
                User inviter = code.isEmpty() ? null : inviter(code);
                if (!code.isEmpty() && inviter == null) throw new Fail(400, "邀请码无效");
                User created = register(name, password);
                if (inviter != null) bind(created, inviter);
                return new JSONObject().put("token", login(created));
            }
            case "POST /auth/login": {
                User found = users.get(data.optString("username").trim());
                if (found == null || !found.hash.equals(hash(found.salt, data.optString("password")))) throw new Fail(403, "用户名或密码错误");
                return new JSONObject().put("token", login(found));
            }
            case "POST /auth/logout": tokens.remove(token); return new JSONObject();
            case "GET /auth/me": return new JSONObject().put("user", profile(signedIn(user)));
            case "GET /account/profile": return new JSONObject().put("user", profile(signedIn(user)));
            case "PATCH /account/profile": return patchProfile(signedIn(user), data);
            case "GET /site/config": return new JSONObject().put("site", seed.getJSONObject("site"));
            case "GET /profile/links": return seed.getJSONObject("links");
            case "GET /chat/status": {
                JSONObject chat = seed.getJSONObject("chat");
                return new JSONObject().put("enabled", chat.getBoolean("enabled")).put("contact", chat.getString("contact"))
                        .put("work_time", chat.getString("work_time")).put("placeholder", chat.getString("placeholder"));
            }
            case "POST /chat/open": return new JSONObject().put("messages", new JSONArray(conversation(data)));
            case "POST /chat/poll": {
                JSONArray after = new JSONArray();
                for (JSONObject message : conversation(data)) if (message.getInt("id") > data.optInt("after")) after.put(message);
                return new JSONObject().put("messages", after);
            }
            case "POST /chat/send": {
                String content = data.optString("content").trim();
                if (content.isEmpty() || content.length() > 500) throw new Fail(400, "消息需为 1 到 500 个字");
                JSONObject message = message("user", content);
                conversation(data).add(message);
                return new JSONObject().put("messages", new JSONArray().put(message));
            }
            case "GET /membership-page": {
                JSONObject page = new JSONObject(seed.getJSONObject("membership").toString());
                long members = count(u -> u.vipUntil > System.currentTimeMillis());
                page.put("member_count", page.getLong("member_count") + members);
                // The offer runs to the end of the coming day.
                page.put("countdown_end", (System.currentTimeMillis() / 86_400_000L + 2) * 86_400L);
                return page;
            }
            case "GET /plans": return seed.getJSONObject("plans");
            case "POST /order": return order(signedIn(user), data, exchange);
            case "GET /orders": {
                User viewer = signedIn(user);
                JSONArray items = new JSONArray();
                List<JSONObject> own = new ArrayList<>();
                for (JSONObject order : orders.values()) if (order.getInt("user") == viewer.id) own.add(order);
                Collections.reverse(own);
                for (JSONObject order : own) {
                    items.put(new JSONObject().put("order_no", order.getString("order_no")).put("plan_name", order.getString("plan_name"))
                            .put("amount", order.getInt("amount")).put("status", order.getString("status")));
                }
                return new JSONObject().put("items", items);
            }
            case "GET /pay/xm/query": {
                JSONObject order = ownOrder(signedIn(user), query.getOrDefault("order_no", ""));
                return new JSONObject().put("order_status", order.getString("status"));
            }
            case "GET /invite": {
                User viewer = signedIn(user);
                JSONArray agents = new JSONArray();
                for (User other : users.values()) if (other.inviter == viewer) agents.put(new JSONObject().put("name", other.nickname).put("time", now()));
                String host = exchange.getRequestHeaders().getFirst("Host");
                return new JSONObject().put("code", viewer.inviteCode).put("link", "http://" + host + "/site/register?invite=" + viewer.inviteCode)
                        .put("direct_count", agents.length()).put("agents", agents);
            }
            case "GET /invite/records": {
                User viewer = signedIn(user);
                int coins = 0, days = 0;
                for (JSONObject reward : viewer.rewards) { coins += reward.optInt("coins"); days += reward.optInt("vip_days"); }
                return new JSONObject().put("total_coins", coins).put("total_vip_days", days).put("items", new JSONArray(viewer.rewards));
            }
            case "POST /invite/bind": {
                User viewer = signedIn(user);
                String code = data.optString("code").trim();
                if (code.isEmpty()) throw new Fail(400, "请输入邀请码");
                if (viewer.inviter != null) throw new Fail(409, "已绑定过邀请码");
                User inviter = inviter(code);
                if (inviter == null) throw new Fail(404, "邀请码无效");
                if (inviter == viewer) throw new Fail(400, "不能绑定自己的邀请码");
                bind(viewer, inviter);
                return new JSONObject().put("msg", "绑定成功，邀请人为 " + inviter.nickname);
            }
            case "POST /redeem": return redeem(signedIn(user), data.optString("code").trim());
            case "GET /agent": return agent(signedIn(user));
            case "POST /agent/set-pwd": {
                User viewer = signedIn(user);
                String next = data.optString("new_pwd");
                if (!next.matches("\\d{4,8}")) throw new Fail(400, "二级密码需为 4 到 8 位数字");
                if (viewer.agentHash != null && !viewer.agentHash.equals(hash(viewer.agentSalt, data.optString("old_pwd")))) throw new Fail(403, "原二级密码不正确");
                viewer.agentSalt = secret(8);
                viewer.agentHash = hash(viewer.agentSalt, next);
                return new JSONObject();
            }
            case "POST /agent/unlock": {
                User viewer = signedIn(user);
                if (viewer.agentHash == null) throw new Fail(400, "请先设置二级密码");
                if (!viewer.agentHash.equals(hash(viewer.agentSalt, data.optString("pwd")))) throw new Fail(403, "二级密码不正确");
                String ticket = secret(16);
                tickets.put(ticket, new Object[]{viewer, System.currentTimeMillis() + 300_000L});
                return new JSONObject().put("ticket", ticket);
            }
            case "GET /diamonds": {
                User viewer = signedIn(user);
                Object[] ticket = tickets.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Agent-Ticket")));
                if (ticket == null || ticket[0] != viewer || (long) ticket[1] < System.currentTimeMillis()) throw new Fail(403, "请先验证二级密码");
                return diamonds(viewer);
            }
            case "GET /ai/display": return seed.getJSONObject("ai_display");
            case "GET /ai/pricing": return new JSONObject().put("items", seed.getJSONArray("ai_pricing"));
            case "GET /ai/jobs": {
                User viewer = signedIn(user);
                JSONArray items = new JSONArray();
                List<JSONObject> jobs = list(seed.getJSONArray("ai_jobs"));
                for (int i = 0; i < jobs.size(); i++) {
                    JSONObject job = jobs.get(i);
                    if (job.getString("user").equals(viewer.username)) items.put(new JSONObject().put("id", i + 1)
                            .put("tool", job.getString("tool")).put("status", job.getString("status")).put("created_at", job.getString("created_at")));
                }
                return new JSONObject().put("items", items);
            }
            default: break;
        }
        if ((match = Pattern.compile("GET /video/(\\d+)").matcher(route)).matches()) return detail(Integer.parseInt(match.group(1)), user);
        if ((match = Pattern.compile("(GET|PUT) /video/(\\d+)/like").matcher(route)).matches()) {
            int id = Integer.parseInt(match.group(2));
            JSONObject drama = drama(id);
            if (match.group(1).equals("PUT")) {
                User viewer = signedIn(user);
                if (data.optBoolean("liked")) viewer.likes.add(id); else viewer.likes.remove(id);
            }
            long said = comments.stream().filter(comment -> comment.drama == id).count();
            return new JSONObject().put("liked", user != null && user.likes.contains(id)).put("likes", drama.optInt("likes") + count(u -> u.likes.contains(id)))
                    .put("favorites", drama.optInt("favorites") + count(u -> u.favorites.contains(id))).put("comments_count", said);
        }
        if ((match = Pattern.compile("(GET|POST) /comments/(\\d+)").matcher(route)).matches()) {
            int id = Integer.parseInt(match.group(2));
            drama(id);
            return match.group(1).equals("GET") ? comments(id, query, user) : comment(id, data, signedIn(user));
        }
        if ((match = Pattern.compile("GET /orders/(.+)").matcher(route)).matches()) {
            JSONObject order = ownOrder(signedIn(user), match.group(1));
            return new JSONObject().put("status", order.getString("status")).put("channel", order.getString("channel"));
        }
        if ((match = Pattern.compile("GET /account/bindings/(phone|email)").matcher(route)).matches()) {
            User viewer = signedIn(user);
            String value = match.group(1).equals("phone") ? viewer.phone : viewer.email;
            // No verification service exists, so an unbound method can't be bound here.
            return new JSONObject().put("bound", !value.isEmpty()).put("enabled", false);
        }
        throw new Fail(404, "接口不存在");
    }

    // ---- accounts

    private User register(String name, String password) throws Exception {
        User user = new User();
        user.id = nextUser++;
        user.username = name;
        user.salt = secret(8);
        user.hash = hash(user.salt, password);
        user.publicId = String.valueOf(88_000_000 + user.id);
        user.nickname = name;
        user.bio = "";
        user.avatarKey = AVATARS.get(user.id % AVATARS.size());
        user.inviteCode = secret(3).toUpperCase(Locale.ROOT);
        users.put(name, user);
        return user;
    }

    private String login(User user) {
        String token = secret(24);
        tokens.put(token, user);
        return token;
    }

    private User inviter(String code) {
        for (User user : users.values()) if (user.inviteCode.equalsIgnoreCase(code)) return user;
        return null;
    }

    /** The inviter earns the seeded reward for each friend bound to them. */
    private void bind(User invited, User inviter) throws JSONException {
        invited.inviter = inviter;
        int coins = seed.optInt("invite_reward_coins");
        inviter.coins += coins;
        inviter.rewards.add(0, new JSONObject().put("time", now()).put("note", "邀请 " + invited.nickname + " 注册，获得 " + coins + " 金币").put("coins", coins));
    }

    private JSONObject profile(User user) throws JSONException {
        boolean vip = user.vipUntil > System.currentTimeMillis();
        return new JSONObject().put("id", user.id).put("username", user.username).put("public_id", user.publicId)
                .put("nickname", user.nickname).put("bio", user.bio).put("avatar_key", user.avatarKey).put("coins", user.coins)
                .put("vip", vip).put("vip_expire_at", vip ? time(user.vipUntil) : "");
    }

    private JSONObject patchProfile(User user, JSONObject data) throws Exception {
        if (data.length() != 1) throw new Fail(400, "每次只能修改一项资料");
        if (data.has("avatar_key")) {
            if (!AVATARS.contains(data.optString("avatar_key"))) throw new Fail(400, "头像不可用");
            user.avatarKey = data.optString("avatar_key");
        } else if (data.has("nickname")) {
            String value = data.optString("nickname").trim();
            int length = value.codePointCount(0, value.length());
            if (length < 1 || length > 24) throw new Fail(400, "昵称需为 1 到 24 个字");
            user.nickname = value;
        } else if (data.has("bio")) {
            String value = data.optString("bio").trim();
            if (value.codePointCount(0, value.length()) > 160) throw new Fail(400, "简介不能超过 160 个字");
            user.bio = value;
        } else {
            throw new Fail(400, "无法修改该项资料");
        }
        return new JSONObject().put("user", profile(user));
    }

    // ---- lists

    private static List<Integer> ids(JSONArray array) throws JSONException {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getInt(i));
        return result;
    }

    private JSONArray items(List<Integer> ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (int id : ids) if (dramas.containsKey(id)) result.put(item(dramas.get(id)));
        return result;
    }

    private JSONObject item(JSONObject drama) throws JSONException {
        return new JSONObject().put("id", drama.getInt("id")).put("title", drama.getString("title")).put("cover", "")
                .put("description", drama.getString("description")).put("tags", drama.getJSONArray("tags"))
                .put("ep_count", drama.getInt("eps")).put("is_original", drama.optBoolean("original"));
    }

    private JSONObject page(List<JSONObject> found, Map<String, String> query) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject drama : found) items.add(item(drama));
        return slice(items, query, 20);
    }

    /** One page of items, at most PAGE_LIMIT long, with the total of all. */
    private static JSONObject slice(List<JSONObject> found, Map<String, String> query, int fallbackSize) throws JSONException {
        int size = Math.min(PAGE_LIMIT, Math.max(1, number(query, "size", fallbackSize))), page = Math.max(1, number(query, "page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) items.put(found.get(i));
        return new JSONObject().put("items", items).put("total", found.size());
    }

    private JSONObject catalog(Map<String, String> query) throws JSONException {
        String category = query.getOrDefault("category", ""), word = query.getOrDefault("q", "");
        List<JSONObject> found = new ArrayList<>();
        Set<String> categories = new LinkedHashSet<>();
        for (JSONObject drama : dramas.values()) {
            categories.add(drama.getString("category"));
            if ((category.isEmpty() || category.equals(drama.getString("category")))
                    && (word.isEmpty() || drama.getString("category").equals(word) || drama.getJSONArray("tags").toString().contains(word))) found.add(drama);
        }
        if ("new".equals(query.get("sort"))) found.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
        else found.sort((a, b) -> b.optInt("hot") - a.optInt("hot"));
        return page(found, query).put("categories", new JSONArray(categories));
    }

    /**
     * A shuffle fixed by seed, paged by a cursor that is the next index; the previous shuffle's
     * opening drama is not first again.
     */
    private JSONObject recommendations(Map<String, String> query) throws JSONException {
        List<JSONObject> order = new ArrayList<>(dramas.values());
        Collections.shuffle(order, new Random(number(query, "seed", 0)));
        if (order.size() > 1 && order.get(0).getInt("id") == number(query, "previous", 0)) Collections.swap(order, 0, 1);
        int start = Math.max(0, number(query, "after", 0)), end = Math.min(order.size(), start + Math.min(PAGE_LIMIT, Math.max(1, number(query, "size", 20))));
        JSONArray items = new JSONArray();
        for (int i = start; i < end; i++) items.put(item(order.get(i)));
        return new JSONObject().put("items", items).put("next_cursor", end < order.size() ? String.valueOf(end) : "");
    }

    private JSONObject mine(User user, Map<String, String> query, String kind) throws Exception {
        User viewer = signedIn(user);
        List<JSONObject> found = new ArrayList<>();
        if (kind.equals("history")) {
            List<Integer> recent = new ArrayList<>(viewer.history.keySet());
            Collections.reverse(recent);
            for (int id : recent) {
                JSONObject seen = viewer.history.get(id);
                found.add(item(dramas.get(id)).put("ep", seen.getInt("ep")).put("position", seen.getLong("position")));
            }
        } else if (kind.equals("purchases")) {
            for (int i = viewer.purchases.size() - 1; i >= 0; i--) {
                JSONObject bought = viewer.purchases.get(i);
                found.add(item(dramas.get(bought.getInt("id"))).put("ep", bought.getInt("ep")));
            }
        } else {
            List<Integer> marked = new ArrayList<>(kind.equals("likes") ? viewer.likes : viewer.favorites);
            Collections.reverse(marked);
            for (int id : marked) found.add(item(dramas.get(id)));
        }
        return slice(found, query, 40);
    }

    /** How many users pass the test. */
    private int count(Predicate<User> test) {
        return (int) users.values().stream().filter(test).count();
    }

    // ---- watching

    private static boolean released(JSONObject drama, int ep) throws JSONException {
        JSONArray unreleased = drama.getJSONArray("unreleased");
        for (int i = 0; i < unreleased.length(); i++) if (unreleased.getInt(i) == ep) return false;
        return ep >= 1 && ep <= drama.getInt("eps");
    }

    private static boolean unlocked(User user, JSONObject drama, int ep) throws JSONException {
        return user != null && (user.vipUntil > System.currentTimeMillis() || user.unlocked.contains(drama.getInt("id") + ":" + ep));
    }

    private JSONObject detail(int id, User user) throws Exception {
        JSONObject drama = drama(id);
        JSONArray eps = new JSONArray();
        for (int ep = 1; ep <= drama.getInt("eps"); ep++) {
            eps.put(new JSONObject().put("ep", ep).put("playable", released(drama, ep)).put("free", ep <= drama.getInt("free"))
                    .put("unlocked", unlocked(user, drama, ep)));
        }
        return new JSONObject().put("video", item(drama).put("eps", eps).put("ep_price", drama.getInt("price"))
                .put("favorite", user != null && user.favorites.contains(id)));
    }

    /** Grants free and unlocked episodes; a locked one is charged only with allow_charge. */
    private JSONObject play(JSONObject data, User user) throws Exception {
        JSONObject drama = drama(data.optInt("video_id"));
        int ep = data.optInt("ep");
        if (!released(drama, ep)) throw new Fail(404, "本集暂未上线");
        if (ep > drama.getInt("free") && !unlocked(user, drama, ep)) {
            if (!data.optBoolean("allow_charge")) throw new Fail(403, "本集需要解锁");
            User viewer = signedIn(user);
            int price = drama.getInt("price");
            if (viewer.coins < price) throw new Fail(402, "金币不足，需要 " + price + " 金币，当前余额 " + viewer.coins);
            viewer.coins -= price;
            viewer.unlocked.add(drama.getInt("id") + ":" + ep);
            viewer.purchases.add(new JSONObject().put("id", drama.getInt("id")).put("ep", ep));
        }
        return new JSONObject().put("url", "/media/" + drama.getInt("id") + "/" + ep + ".mp4").put("mode", "mp4");
    }

    // ---- comments

    private JSONObject commentJson(Comment comment, User user) throws JSONException {
        return new JSONObject().put("id", comment.id).put("nickname", comment.nickname).put("avatar_key", comment.avatarKey)
                .put("content", comment.content).put("time", comment.time).put("liked", user != null && comment.likedBy.contains(user.id))
                .put("likes", comment.likes + comment.likedBy.size());
    }

    /** ep 0 lists the whole drama's comments; newest first, replies under their comment. */
    private JSONObject comments(int id, Map<String, String> query, User user) throws JSONException {
        int ep = number(query, "ep", 0), size = Math.max(1, number(query, "size", 20)), page = Math.max(1, number(query, "page", 1));
        List<Comment> top = new ArrayList<>();
        for (Comment comment : comments) if (comment.drama == id && comment.parent == 0 && (ep == 0 || comment.ep == ep)) top.add(comment);
        Collections.reverse(top);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(top.size(), page * size); i++) {
            JSONArray replies = new JSONArray();
            for (Comment reply : comments) if (reply.parent == top.get(i).id) replies.put(commentJson(reply, user));
            items.put(commentJson(top.get(i), user).put("replies", replies));
        }
        return new JSONObject().put("items", items).put("total", top.size()).put("display_total", top.size())
                .put("has_more", page * size < top.size());
    }

    private JSONObject comment(int id, JSONObject data, User user) throws Exception {
        String content = data.optString("content").trim();
        if (content.length() < 2 || content.length() > 300) throw new Fail(400, "评论需为 2 到 300 个字");
        int parent = data.optInt("parent_id");
        if (parent != 0 && comments.stream().noneMatch(c -> c.id == parent && c.parent == 0 && c.drama == id)) throw new Fail(404, "回复的评论不存在");
        Comment comment = new Comment();
        comment.id = nextComment++;
        comment.drama = id;
        comment.ep = data.optInt("ep");
        comment.parent = parent;
        comment.nickname = user.nickname;
        comment.avatarKey = user.avatarKey;
        comment.content = content;
        comment.time = now();
        comments.add(comment);
        return new JSONObject().put("pending", false).put("id", comment.id);
    }

    // ---- store, codes, agent, chat

    private JSONObject order(User user, JSONObject data, HttpExchange exchange) throws Exception {
        String kind = data.optString("kind");
        JSONObject plan = null;
        for (JSONObject candidate : list(seed.getJSONObject("plans").optJSONArray(kind))) if (candidate.getInt("id") == data.optInt("plan_id")) plan = candidate;
        if (plan == null) throw new Fail(404, "套餐不存在");
        String method = data.optString("payment_method");
        int price = plan.getInt("price");
        if (!method.isEmpty()) {
            JSONObject found = null;
            for (JSONObject candidate : list(seed.getJSONObject("plans").getJSONArray("payment_methods"))) if (candidate.getString("id").equals(method)) found = candidate;
            if (found == null || price < found.optInt("min_amount", 0) || price > found.optInt("max_amount", Integer.MAX_VALUE)) throw new Fail(400, "支付方式不可用");
        }
        String number = "SO" + System.currentTimeMillis() + secret(2);
        String name = kind.equals("vip") ? plan.getString("name") : plan.getInt("total") + " 金币";
        orders.put(number, new JSONObject().put("order_no", number).put("user", user.id).put("plan_name", name).put("amount", price)
                .put("status", "pending").put("channel", method).put("kind", kind).put("plan_id", plan.getInt("id")));
        return new JSONObject().put("order_no", number)
                .put("pay_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pay/checkout?order_no=" + number);
    }

    private JSONObject ownOrder(User user, String number) throws Fail {
        JSONObject order = orders.get(number);
        if (order == null || order.optInt("user") != user.id) throw new Fail(404, "订单不存在");
        return order;
    }

    private JSONObject redeem(User user, String code) throws Exception {
        if (code.isEmpty()) throw new Fail(400, "请输入兑换码");
        for (JSONObject value : list(seed.getJSONArray("redeem_codes"))) {
            if (!value.getString("code").equalsIgnoreCase(code)) continue;
            if (!redeemed.add(value.getString("code"))) throw new Fail(409, "兑换码已被使用");
            user.coins += value.optInt("coins");
            user.vipUntil = Math.max(user.vipUntil, System.currentTimeMillis()) + value.optInt("vip_days") * 86_400_000L;
            return new JSONObject().put("msg", value.has("coins") ? "兑换成功，获得 " + value.getInt("coins") + " 金币" : "兑换成功，获得 " + value.getInt("vip_days") + " 天会员");
        }
        throw new Fail(404, "兑换码无效");
    }

    private JSONObject agent(User user) throws JSONException {
        JSONObject policy = seed.getJSONObject("agent_policy");
        int paid = 0;
        for (JSONObject order : orders.values()) if (order.getInt("user") == user.id && order.getString("status").equals("paid")) paid += order.getInt("amount");
        int threshold = policy.getInt("threshold_amount");
        return new JSONObject().put("has_pwd", user.agentHash != null).put("qualified", paid >= threshold).put("paid_amount", paid)
                .put("remaining_amount", Math.max(0, threshold - paid)).put("agent_policy", policy);
    }

    /**
     * Diamonds are the agent's rebates: each paid order of a friend invited directly (level 1) or
     * through up to three more friends (levels 2 to 4) earns amount times that level's rate.
     */
    private JSONObject diamonds(User user) throws JSONException {
        JSONArray rates = seed.getJSONObject("agent_policy").getJSONArray("rates"), logs = new JSONArray();
        int balance = 0;
        for (JSONObject order : orders.values()) {
            if (!order.getString("status").equals("paid")) continue;
            int level = 0;
            for (User buyer = byId(order.getInt("user")); buyer != null && level < 4; buyer = buyer.inviter) {
                if (buyer.inviter == user) {
                    int rate = rates.getInt(level), amount = order.getInt("amount") * rate / 10_000;
                    balance += amount;
                    logs.put(new JSONObject().put("amount", amount).put("level", level + 1).put("rate", rate).put("time", now()));
                    break;
                }
                level++;
            }
        }
        return new JSONObject().put("balance", balance).put("logs", logs);
    }

    private User byId(int id) {
        for (User user : users.values()) if (user.id == id) return user;
        return null;
    }

    private JSONObject message(String sender, String content) throws JSONException {
        return new JSONObject().put("id", nextMessage++).put("sender", sender).put("time", now()).put("content", content);
    }

    /** One conversation per visitor id, opened with the seeded greeting. */
    private List<JSONObject> conversation(JSONObject data) throws Exception {
        String visitor = data.optString("visitor").trim();
        if (visitor.isEmpty()) throw new Fail(400, "缺少访客标识");
        List<JSONObject> messages = chats.get(visitor);
        if (messages == null) {
            messages = new ArrayList<>();
            messages.add(message("agent", seed.getJSONObject("chat").getString("opening")));
            chats.put(visitor, messages);
        }
        return messages;
    }
}

/*
 * MeetingServer: a stand-in for the app's meeting server (https :8993 / http :8999) and for the
 * LeCloud live API (api.open.letvcloud.com, path /live/execute), used by the app's tests and for
 * trying the app. Loopback only, plain HTTP. Users, meetings and the LeCloud credentials come from a
 * JSON data file (meetings.json beside this source); sessions, activities, stored live urls, spent
 * credits and delayed end times live in memory only.
 *
 * Run: java -cp gson-2.13.2.jar stubs/server/meetingserver/MeetingServer.java 8999 [datafile]
 */
package meetingserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's meeting endpoints and the LeCloud live calls from in-memory maps on one
 * loopback HttpServer with a pool of four threads. Each request passes from handle to dispatch,
 * which merges query, form-body and ";jsessionid" path parameters, and then to answer, which is
 * synchronized, so every endpoint reads and writes the maps under one lock. The meeting and charge
 * endpoints look the session up first, dropping idle ones. Only delay changes credits, by spending
 * them; charge returns an order string and adds none.
 */
public class MeetingServer {
    static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    static final String JSON = "application/json;charset=utf-8", HTML = "text/html;charset=utf-8";
    static final String NOT_LOGGED_IN = "没有登录，请先登录";

    static final class User { String username, passwordMd5; long id, credits; }
    static final class Meeting { long id, start, end, owner; String name, activityId, pullUrl, pushUrl; int maxNumber; }
    static final class Session { final User user; long lastUsed; Session(User u, long t) { user = u; lastUsed = t; } }
    static final class Activity { String id, name; long start, end; }
    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body.getBytes(UTF_8); }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final long idleMillis;
    private final String lcUser, lcSecret;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Meeting> meetings = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Activity> activities = new LinkedHashMap<>();
    private long activityCounter, orderCounter;

    public MeetingServer(int port, Path dataFile) throws IOException {
        long now = System.currentTimeMillis();
        try (Reader r = Files.newBufferedReader(dataFile, UTF_8)) {
            JsonObject data = JsonParser.parseReader(r).getAsJsonObject();
            idleMillis = 1000L * (data.has("sessionIdleSeconds") ? data.get("sessionIdleSeconds").getAsLong() : 1800);
            JsonObject lc = data.getAsJsonObject("lecloud");
            lcUser = lc.get("userid").getAsString();
            lcSecret = lc.get("secret").getAsString();
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject o = e.getAsJsonObject();
                User u = new User();
                u.username = o.get("username").getAsString();
                u.passwordMd5 = o.get("passwordMd5").getAsString().toLowerCase();
                u.id = o.get("gzhuserid").getAsLong();
                u.credits = o.has("credits") ? o.get("credits").getAsLong() : 0;
                users.put(u.username, u);
            }
            for (JsonElement e : data.getAsJsonArray("meetings")) {
                JsonObject o = e.getAsJsonObject();
                Meeting m = new Meeting();
                m.id = o.get("id").getAsLong();
                m.name = o.get("name").getAsString();
                m.start = dataTime(o.get("start").getAsString(), now);
                m.end = dataTime(o.get("end").getAsString(), now);
                m.maxNumber = o.get("max_number").getAsInt();
                m.owner = o.get("owner").getAsLong();
                meetings.put(m.id, m);
            }
        } catch (RuntimeException e) { // JsonParseException, missing fields, bad numbers or times
            throw new IOException("bad data file " + dataFile + ": " + e, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public int port() { return server.getAddress().getPort(); }

    /** Drops every live session, as an idle timeout would. */
    public synchronized void endSessions() { sessions.clear(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8999;
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of("stubs", "server", "meetingserver", "meetings.json");
        MeetingServer s = new MeetingServer(port, data);
        s.start();
        System.out.println("MeetingServer listening on http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.port() + "/ (data: " + data + ")");
    }

    // ---- times ----

    /** "yyyy-MM-dd HH:mm:ss" (local zone), or "now", "now+M", "now-M" in minutes relative to {@code now}. */
    static long dataTime(String s, long now) {
        s = s.trim();
        if (s.startsWith("now")) {
            String rest = s.substring(3).replace(" ", "");
            return rest.isEmpty() ? now : now + Long.parseLong(rest) * 60_000L;
        }
        return parseTime(s);
    }

    static long parseTime(String s) {
        return LocalDateTime.parse(s.trim(), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String formatTime(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(TIME);
    }

    static int state(Meeting m, long now) { return now < m.start ? 1 : now <= m.end ? 2 : 3; }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = dispatch(ex);
        } catch (IllegalArgumentException e) { // malformed %-escapes
            r = new Reply(400, JSON, "{\"status\":\"-1\",\"content\":\"bad request\"}");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, JSON, "{\"status\":\"-1\",\"content\":\"internal error\"}");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        int semi = raw.indexOf(';');
        String path = decode(semi < 0 ? raw : raw.substring(0, semi));
        Map<String, String> pathParams = new HashMap<>();
        if (semi >= 0) parse(raw.substring(semi + 1), ";", pathParams);
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), "&", p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (ctype == null || ctype.toLowerCase().contains("x-www-form-urlencoded")))
            parse(new String(body, UTF_8), "&", p);
        String sid = firstNonEmpty(p.get("jsessionid"), pathParams.get("jsessionid"), p.get("sessionid"));
        return answer(path, p, sid, ex.getRequestHeaders().getFirst("Host"));
    }

    /** Parses "k=v" pairs split by {@code sep}; form values override earlier (query) ones. */
    static void parse(String s, String sep, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split(sep)) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty()) into.put(k, v);
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, UTF_8); }

    static String firstNonEmpty(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return null;
    }

    private Reply json(int code, JsonElement e) { return new Reply(code, JSON, gson.toJson(e)); }

    private Reply status(String status, JsonElement content) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("content", content);
        return json(200, o);
    }

    private Reply fail(String message) { return status("-1", gson.toJsonTree(message)); }

    private Reply ok(String message) { return status("0", gson.toJsonTree(message)); }

    private Reply okList(JsonObject... items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return status("0", a);
    }

    static Reply page(int code, String title, String bodyHtml) {
        return new Reply(code, HTML, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head>\n<body>\n" + bodyHtml + "</body></html>\n");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static Long toLong(String s) {
        try { return s == null ? null : Long.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** A positive integer written with digits only (at most 9 of them), else -1. */
    static int positive(String s) {
        if (s == null || !s.trim().matches("[0-9]{1,9}")) return -1;
        int v = Integer.parseInt(s.trim());
        return v > 0 ? v : -1;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- sessions ----

    private void expireSessions(long now) { sessions.values().removeIf(s -> now - s.lastUsed > idleMillis); }

    /** The live session with this id (refreshing it), or null. */
    private Session session(String sid) {
        long now = System.currentTimeMillis();
        expireSessions(now);
        Session s = sid == null ? null : sessions.get(sid);
        if (s != null) s.lastUsed = now;
        return s;
    }

    private Meeting meeting(String id) {
        Long v = toLong(id);
        return v == null ? null : meetings.get(v);
    }

    // ---- endpoints ----

    private synchronized Reply answer(String path, Map<String, String> p, String sid, String host) {
        switch (path) {
            case "/login!userLogin": return login(p);
            case "/login!userLoginOut": return logout(p, sid);
            case "/meetlive!getMeetingListByApp": return meetingList(p, session(sid));
            case "/meetlive!getMeetingLive": return meetingLive(p, session(sid));
            case "/meetlive!saveMeetingLive": return saveMeetingLive(p, session(sid));
            case "/meetlive!getCreditRule": return creditRule(session(sid));
            case "/meetlive!delayMeetingLiveTime": return delay(p, session(sid));
            case "/charge!AlipayChargeByGzh": return charge(p, session(sid));
            case "/mt!getLiveMeetingBrief": return brief(p);
            case "/live/execute": return lecloud(p, host);
            case "/live/play": return playPage(p);
            default: return page(404, "404 Not Found", "<h1>404 Not Found</h1>\n<p>" + esc(path) + "</p>\n");
        }
    }

    private Reply login(Map<String, String> p) {
        User u = users.get(p.getOrDefault("username", ""));
        if (u == null) return fail("用户不存在");
        if (!u.passwordMd5.equalsIgnoreCase(p.getOrDefault("password", "").trim())) return fail("密码错误");
        long now = System.currentTimeMillis();
        expireSessions(now);
        if (sessions.values().stream().anyMatch(s -> s.user == u)) return fail("用户已登录");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02X", b));
        sessions.put(id.toString(), new Session(u, now));
        JsonObject o = new JsonObject();
        o.addProperty("gzhuserid", u.id);
        o.addProperty("sessionid", id.toString());
        return okList(o);
    }

    private Reply logout(Map<String, String> p, String sid) {
        Session s = session(sid);
        String name = p.get("username");
        if (s == null || (name != null && !name.isEmpty() && !name.equals(s.user.username))) return fail("用户没有登录");
        sessions.remove(sid);
        return ok("success");
    }

    private Reply meetingList(Map<String, String> p, Session s) {
        if (s == null) return fail("用户没有登录，请先登录");
        Long g = toLong(p.get("gzhuserid"));
        if (g == null || g != s.user.id) return fail("查看会议列表失败");
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Meeting m : meetings.values()) {
            if (m.owner != s.user.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("meetingname", m.name);
            o.addProperty("meetingid", m.id);
            o.addProperty("livestarttime", formatTime(m.start));
            o.addProperty("liveendtime", formatTime(m.end));
            o.addProperty("state", state(m, now));
            list.add(o);
        }
        return list.isEmpty() ? fail("会议列表为空") : status("0", list);
    }

    private Reply meetingLive(Map<String, String> p, Session s) {
        if (s == null) return fail(NOT_LOGGED_IN);
        Meeting m = meeting(p.get("meetingid"));
        if (m == null) return fail("会议不存在");
        JsonObject o = new JsonObject();
        if (m.activityId != null) o.addProperty("activity_id", m.activityId);
        o.addProperty("live_title", m.name);
        o.addProperty("max_number", String.valueOf(m.maxNumber));
        o.addProperty("state", state(m, System.currentTimeMillis()));
        o.addProperty("live_start_time", formatTime(m.start));
        o.addProperty("meeting_id", m.id);
        o.addProperty("live_end_time", formatTime(m.end));
        o.addProperty("forbid_talk", "0");
        return okList(o);
    }

    private Reply saveMeetingLive(Map<String, String> p, Session s) {
        if (s == null) return fail(NOT_LOGGED_IN);
        Meeting m = meeting(p.get("meetingid"));
        if (m == null) return fail("会议不存在");
        String act = firstNonEmpty(p.get("actid"));
        if (act != null) m.activityId = act;
        if (p.containsKey("pullurl")) m.pullUrl = p.get("pullurl");
        if (p.containsKey("pushurl")) m.pushUrl = p.get("pushurl");
        return ok("success");
    }

    private Reply creditRule(Session s) {
        if (s == null) return fail(NOT_LOGGED_IN);
        JsonObject o = new JsonObject();
        o.addProperty("gzhcredit", s.user.credits);
        return okList(o);
    }

    private Reply delay(Map<String, String> p, Session s) {
        if (s == null) return fail(NOT_LOGGED_IN);
        Meeting m = meeting(p.get("meetingid"));
        if (m == null) return fail("会议不存在");
        int pay = positive(p.get("paycredit"));
        long end;
        try {
            end = parseTime(p.getOrDefault("endtime", ""));
        } catch (DateTimeParseException e) {
            return fail("参数错误");
        }
        if (pay <= 0) return fail("参数错误");
        if (s.user.credits < pay) return fail("象数不足");
        s.user.credits -= pay;
        m.end = end;
        return ok("success");
    }

    private Reply charge(Map<String, String> p, Session s) {
        if (s == null) return fail(NOT_LOGGED_IN);
        int money = positive(p.get("money"));
        if (money <= 0) return fail("充值金额错误");
        String tradeNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%04d", ++orderCounter);
        return ok("out_trade_no=\"" + tradeNo + "\"&subject=\"象数充值\"&total_fee=\"" + money
                + "\"&body=\"" + (money * 10L) + "象数\"&gzhuserid=\"" + s.user.id + "\"");
    }

    private Reply brief(Map<String, String> p) {
        Meeting m = meeting(p.get("meetingid"));
        if (m == null) return page(404, "会议不存在", "<p>会议不存在</p>\n");
        return page(200, m.name, "<h1>" + esc(m.name) + "</h1>\n<p>开始时间：" + formatTime(m.start) + "</p>\n<p>结束时间："
                + formatTime(m.end) + "</p>\n<p>最大人数：" + m.maxNumber + "</p>\n");
    }

    // ---- LeCloud API ----

    private Reply lcError(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", code);
        o.addProperty("errMsg", message);
        return json(400, o);
    }

    private Reply lcOk(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return json(200, o);
    }

    /** LeCloud signature: keys sorted ascending, key+value concatenated, secret appended, md5 lower-case hex. */
    String lecloudSign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
            if (!e.getKey().equals("sign")) sb.append(e.getKey()).append(e.getValue());
        return md5(sb.append(lcSecret).toString());
    }

    private Reply lecloud(Map<String, String> p, String host) {
        if (!lcUser.equals(p.get("userid"))) return lcError("10001", "userid is missing or wrong");
        if (!lecloudSign(p).equals(p.get("sign"))) return lcError("10002", "sign is missing or wrong");
        String method = p.getOrDefault("method", "");
        if (method.equals("lecloud.cloudlive.activity.create")) {
            Long start = toLong(p.get("startTime")), end = toLong(p.get("endTime"));
            String name = firstNonEmpty(p.get("activityName"));
            if (name == null) return lcError("10004", "activityName is missing");
            if (start == null || end == null || end <= start) return lcError("10004", "startTime/endTime are missing or wrong");
            Activity a = new Activity();
            a.id = "A2026" + String.format("%05d", ++activityCounter);
            a.name = name;
            a.start = start;
            a.end = end;
            activities.put(a.id, a);
            return lcOk("activityId", a.id);
        }
        if (!method.startsWith("lecloud.cloudlive.activity.")) return lcError("10003", "unknown method: " + method);
        Activity a = activities.get(p.getOrDefault("activityId", ""));
        switch (method) {
            case "lecloud.cloudlive.activity.modify": {
                if (a == null) return lcError("10005", "unknown activityId");
                Long end = toLong(p.get("endTime"));
                if (end == null || end <= a.start) return lcError("10004", "endTime is missing or wrong");
                a.end = end;
                return lcOk("activityId", a.id);
            }
            case "lecloud.cloudlive.activity.getPushUrl": {
                if (a == null) return lcError("10005", "unknown activityId");
                JsonObject live = new JsonObject();
                // The push URL names this host's default RTMP port. This server only speaks HTTP,
                // so nothing here receives the stream, unlike a real ingest server.
                live.addProperty("pushUrl", "rtmp://" + hostOnly(host) + "/live/" + a.id);
                JsonArray lives = new JsonArray();
                lives.add(live);
                JsonObject o = new JsonObject();
                o.add("lives", lives);
                return json(200, o);
            }
            case "lecloud.cloudlive.activity.playerpage.getUrl":
                if (a == null) return lcError("10005", "unknown activityId");
                return lcOk("playPageUrl", "http://" + hostWithPort(host) + "/live/play?activityId=" + a.id);
            default:
                return lcError("10003", "unknown method: " + method);
        }
    }

    /** The player page a playPageUrl points at: just names the activity. */
    private Reply playPage(Map<String, String> p) {
        Activity a = activities.get(p.getOrDefault("activityId", ""));
        if (a == null) return page(404, "活动不存在", "<p>活动不存在</p>\n");
        return page(200, a.name, "<h1>" + esc(a.name) + "</h1>\n<p>" + formatTime(a.start) + " - " + formatTime(a.end) + "</p>\n");
    }

    static String hostWithPort(String host) {
        return host == null || host.isBlank() ? InetAddress.getLoopbackAddress().getHostAddress() : host.trim();
    }

    static String hostOnly(String host) {
        String h = hostWithPort(host);
        if (h.startsWith("[") && h.indexOf(']') > 0) return h.substring(0, h.indexOf(']') + 1); // [::1]:8999
        int colon = h.lastIndexOf(':');
        return colon < 0 ? h : h.substring(0, colon);
    }
}

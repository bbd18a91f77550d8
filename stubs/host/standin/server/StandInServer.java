/*
 * Stands in for the company's server, which cannot be had here. It answers what the app sends:
 * the connection check (GET of the server address), the actions sent through ServerRequestTask
 * (form POST to app/db.php: func, token, user_id, p1..pn; SettingsSyncTask's fetch_settings and
 * UploadService's uploads among them) and the uploads of ImageUploadTask (multipart POST to
 * app/db.php with func=image_upload, or to app/face_recognition.php), and serves the stream player
 * page (webrtc/player.html) that WebRtcStream opens. It runs on loopback, keeps
 * its state in memory, seeded from one JSON file (seed.json beside this file), checks the
 * credentials of every request against that state and stores what the app sends, so that later
 * reads show it. Nothing in the app names its address: the user types it at login.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInServer {

    /** The seed that tests and the start command use, relative to the project directory. */
    public static final Path DEFAULT_SEED = Paths.get("stubs/host/standin/server/seed.json");

    /** Names of the 29 values of add_history, in the order the app sends them (p1..p29). */
    static final String[] HISTORY_FIELDS = {"lock_id", "user_id", "time", "action", "lat", "lng", "codes", "reason",
            "battery", "log", "hardware_version", "software_version", "protocol_version", "status", "timezone",
            "error_code", "request_id", "bypassed", "site_id", "operation", "lock_counter", "power_level", "voltage",
            "info_a", "info_b", "info_c", "from_lock", "record_sent", "firmware"};

    /** How long a permit granted by telkomsel_permit2 opens its lock. */
    static final long PERMIT_SECONDS = 8 * 3600;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private int port;
    private ZoneId zone;
    private String minVersion;
    private JsonObject settings;
    private List<JsonObject> users, sites, locks, access, tasks, requests, whitelist, alerts, firmware;
    /** The name that the current request addressed the server by (its Host header). */
    private String host = "";
    private final List<JsonObject> history = new ArrayList<>(), uploads = new ArrayList<>(), logins = new ArrayList<>(),
            logouts = new ArrayList<>(), resets = new ArrayList<>(), passwordChanges = new ArrayList<>(),
            traces = new ArrayList<>(), streamResponses = new ArrayList<>(), permits = new ArrayList<>(),
            loginUploads = new ArrayList<>();
    private final List<byte[]> uploadData = new ArrayList<>();
    /** token -> user id of the signed-in sessions; stale tokens are known but must be refreshed. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> staleTokens = new LinkedHashSet<>();
    private final Map<String, String> faceCodes = new HashMap<>();
    private int nextHistoryId = 1001, nextRequestId = 1;

    // ---------------------------------------------------------------- public API

    /** Loads the seed and listens on 127.0.0.1:port (0 picks a free port); returns the bound port. */
    public synchronized int start(int port, Path seed) throws IOException {
        load(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** Stops listening; outside the lock, as HttpServer.stop waits for the handler that may be waiting for it. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = http;
            if (running == null) {
                return;
            }
            port = running.getAddress().getPort();
            http = null;
        }
        running.stop(0);
    }

    /** Makes the server reachable again after stop(), on the same port and with the state it had. */
    public synchronized void resume() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The oldest app version that login accepts from now on (older ones get wrong_version). */
    public synchronized void requireAppVersion(String version) {
        minVersion = version;
    }

    /** The address to type at login. */
    public synchronized String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized List<JsonObject> history() { return copy(history); }
    public synchronized List<JsonObject> requests() { return copy(requests); }
    public synchronized List<JsonObject> uploads() { return copy(uploads); }
    public synchronized byte[] uploadData(int index) { return uploadData.get(index).clone(); }
    public synchronized List<JsonObject> logins() { return copy(logins); }
    public synchronized List<JsonObject> logouts() { return copy(logouts); }
    /** Login and logout records that the app kept offline and sent later (upload_login_history). */
    public synchronized List<JsonObject> loginUploads() { return copy(loginUploads); }
    public synchronized List<JsonObject> passwordResets() { return copy(resets); }
    public synchronized List<JsonObject> passwordChanges() { return copy(passwordChanges); }
    public synchronized List<JsonObject> traces() { return copy(traces); }
    public synchronized List<JsonObject> streamResponses() { return copy(streamResponses); }
    /** Security codes of telkomsel_permit1 (the server would send them to the user out of band). */
    public synchronized List<JsonObject> permits() { return copy(permits); }
    public synchronized List<JsonObject> access() { return copy(access); }
    public synchronized JsonObject user(String email) { return copyOf(find(users, "email", email)); }
    public synchronized JsonObject lock(String lockId) { return copyOf(find(locks, "lock_id", lockId)); }
    /** The one-time code that the last face check of the user handed out, or null. */
    public synchronized String faceCode(String userId) { return faceCodes.get(userId); }

    /** Lets the user's tokens expire: the next request answers "error" until refresh_token. */
    public synchronized void expireTokens(String userId) {
        sessions.forEach((token, id) -> { if (id.equals(userId)) staleTokens.add(token); });
    }

    /** Ends the user's sessions: their tokens answer "error" as expired ones do, and refresh_token "failed". */
    public synchronized void revokeTokens(String userId) {
        expireTokens(userId);
        sessions.values().removeIf(userId::equals);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED;
        StandInServer server = new StandInServer();
        server.start(port, seed);
        System.out.println("Stand-in server listening at " + server.url());
    }

    // ---------------------------------------------------------------- seed

    private void load(Path seed) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject server = root.has("server") ? root.getAsJsonObject("server") : new JsonObject();
        minVersion = str(server, "min_app_version");
        settings = root.has("settings") ? root.getAsJsonObject("settings") : new JsonObject();
        // The app reads the server's time zone from the part of auth_token before ";".
        String tz = str(settings, "auth_token").split(";")[0];
        zone = ZoneId.of(tz.isEmpty() ? "UTC" : tz);
        users = list(root, "users");
        sites = list(root, "sites");
        locks = list(root, "locks");
        access = list(root, "access");
        tasks = list(root, "tasks");
        requests = list(root, "requests");
        whitelist = list(root, "whitelist");
        alerts = list(root, "alerts");
        firmware = list(root, "firmware");
        for (JsonObject request : requests) {
            nextRequestId = Math.max(nextRequestId, Integer.parseInt(str(request, "request_id")) + 1);
            if (str(request, "request_date").isEmpty()) request.addProperty("request_date", now());
        }
        // Operations done before the start (optional "history": add_history's values by field name).
        for (JsonObject h : list(root, "history")) storeHistory(str(h, "user_id"), h);
    }

    private static List<JsonObject> list(JsonObject root, String name) {
        List<JsonObject> out = new ArrayList<>();
        if (root.has(name)) root.getAsJsonArray(name).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        String contentType = "text/plain; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.endsWith("/webrtc/player.html")) {
                Map<String, String> query = new HashMap<>();
                urlForm(String.valueOf(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8), query);
                synchronized (this) {
                    reply = playerPage(query.getOrDefault("userId", ""), query.getOrDefault("streamId", ""));
                }
                if (reply == null) {
                    code = 404;
                    reply = "not found";
                } else {
                    contentType = "text/html; charset=utf-8";
                }
            } else if (exchange.getRequestMethod().equals("GET")) {
                byte[] firmware = firmwareFile(path);
                if (firmware != null) {
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, firmware.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(firmware);
                    }
                    return;
                }
                reply = "ok";
            } else if (!exchange.getRequestMethod().equals("POST")) {
                code = 405;
                reply = "method not allowed";
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                Map<String, String> form = new HashMap<>();
                byte[] file = type.startsWith("multipart/form-data") ? multipart(body, type, form) : urlForm(body, form);
                synchronized (this) {
                    host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
                    if (path.endsWith("/app/face_recognition.php")) {
                        reply = faceRecognition(form, file);
                    } else if (!path.endsWith("/app/db.php")) {
                        code = 404;
                        reply = "not found";
                    } else if ("image_upload".equals(form.get("func"))) {
                        reply = imageUpload(form, file);
                    } else {
                        reply = action(form);
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = "server error: " + e;
        }
        byte[] out = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] urlForm(byte[] body, Map<String, String> form) {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Reads the text fields into form and returns the bytes of the "file" part (null if none). */
    private static byte[] multipart(byte[] body, String type, Map<String, String> form) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (headers.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
                java.util.regex.Matcher fn = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fn.find()) form.put("filename", fn.group(1));
            } else {
                form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    // ---------------------------------------------------------------- app/db.php actions

    private String action(Map<String, String> f) {
        String func = f.getOrDefault("func", "");
        if (func.equals("login")) return login(f);
        if (func.equals("forgot_password")) return forgotPassword(p(f, 1));
        if (func.equals("refresh_token")) return refreshToken(f);
        String token = f.getOrDefault("token", "");
        if (staleTokens.contains(token)) return "error";
        String user = sessions.get(token);
        if (user == null || !user.equals(f.get("user_id"))) return "failed";
        switch (func) {
            case "fetch_settings": return fetchSettings(user);
            case "logout": return logout(user, token, p(f, 2));
            case "fetch_locks": return user.equals(p(f, 1)) ? fetchLocks(user) : "failed";
            case "whitelist": return toArray(whitelist).toString();
            case "fetch_history": return user.equals(p(f, 2)) ? fetchHistory(user, p(f, 1)) : "failed";
            case "fetch_sites": return user.equals(p(f, 1)) ? fetchSites(user) : "failed";
            case "fetch_task": return user.equals(p(f, 1)) ? fetchTasks(user) : "failed";
            case "fetch_task_details": return fetchTaskDetails(user, p(f, 1));
            case "task_request": return taskRequest(user, f);
            case "fetch_tasks_request": return fetchRequests(user, p(f, 1), p(f, 2));
            case "update_task_status": return updateStatus(user, p(f, 1), p(f, 2), p(f, 3));
            case "telkomsel_permit1": return permitCode(user, p(f, 1));
            case "telkomsel_permit2": return permitGrant(user, p(f, 1), p(f, 2));
            case "update_password": return updatePassword(user, p(f, 1), p(f, 2), p(f, 3));
            case "message_trace": return record(traces, "user_id", user, "log", p(f, 1), "received", now());
            case "respond_stream_action": return respondStream(user, p(f, 1), p(f, 2), p(f, 3));
            case "server_info": return serverInfo("success").toString();
            case "last_operation_check": return lastOperation(user, p(f, 1));
            case "fetch_geo_sites": return geoSites(user, p(f, 2), p(f, 3));
            case "add_history": return addHistory(user, f);
            case "fetch_firmware": return grants(user).containsKey(p(f, 1)) ? fetchFirmware(p(f, 1)) : "failed";
            case "upload_history": return uploadHistory(user, p(f, 2));
            case "upload_login_history": return uploadLoginHistory(user, p(f, 2));
            default: return "unknown action";
        }
    }

    private static String p(Map<String, String> f, int i) {
        return f.getOrDefault("p" + i, "");
    }

    private String login(Map<String, String> f) {
        JsonObject user = find(users, "email", p(f, 1).trim());
        String status;
        if (user == null) status = "unknown";
        else if (!str(user, "password").equalsIgnoreCase(p(f, 2))) status = "wrong";
        else if (!str(user, "device").isEmpty() && !str(user, "device").equals(p(f, 3))) status = "wrong_device";
        else if (!minVersion.isEmpty() && compareVersions(p(f, 4), minVersion) < 0) status = "wrong_version";
        else status = str(user, "status").equals("change_password") ? "change_password" : "correct";
        record(logins, "email", p(f, 1), "device", p(f, 3), "app_version", p(f, 4), "lat", p(f, 5), "lng", p(f, 6),
                "result", status, "received", now());
        if (!status.equals("correct") && !status.equals("change_password")) return status;
        String token = hex(16);
        sessions.put(token, str(user, "user_id"));
        // The JSON form of the reply (LoginParser), which carries the access flags. A user who has a
        // validation code (sent to the user out of band) gets its check value, which
        // ValidationActivity compares with the code typed: SHA-256 hex of code + user id, 32 digits.
        String code = str(user, "validation_code");
        String check = code.isEmpty() ? "" : sha256(code + str(user, "user_id")).substring(0, 32);
        return object("status", status, "user_id", str(user, "user_id"), "user_name", str(user, "name"), "token", token,
                "validation_code", check, "access_flags", str(user, "flags")).toString();
    }

    /** The server's settings, with the user's own "settings" over them, and the user's alerts. */
    private String fetchSettings(String user) {
        JsonObject u = find(users, "user_id", user);
        JsonObject merged = settings.deepCopy();
        if (u.has("settings")) u.getAsJsonObject("settings").entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        JsonArray mine = new JsonArray();
        for (JsonObject alert : alerts) {
            if (!alert.has("users") || strings(alert.getAsJsonArray("users")).contains(user)) {
                mine.add(object("time", str(alert, "time"), "message", str(alert, "message"), "type", str(alert, "type")));
            }
        }
        JsonObject reply = serverInfo("success").getAsJsonObject("data");
        reply.add("settings", merged);
        reply.add("alerts", mine);
        return reply.toString();
    }

    private String forgotPassword(String email) {
        JsonObject user = find(users, "email", email.trim());
        if (user == null) return "failed";
        record(resets, "email", str(user, "email"), "user_id", str(user, "user_id"), "reset_code", hex(8), "received", now());
        return "success";
    }

    private String refreshToken(Map<String, String> f) {
        String old = f.getOrDefault("token", "");
        String user = sessions.get(old);
        if (user == null || !user.equals(f.get("user_id"))) return "failed";
        sessions.remove(old);
        staleTokens.remove(old);
        String token = hex(16);
        sessions.put(token, user);
        return token;
    }

    private String logout(String user, String token, String json) {
        JsonObject reply = new JsonObject();
        try {
            JsonObject record = new JsonObject();
            record.addProperty("user_id", user);
            record.addProperty("received", now());
            record.add("request", JsonParser.parseString(json));
            logouts.add(record);
            sessions.remove(token);
            reply.addProperty("status", "success");
        } catch (RuntimeException e) {
            reply.addProperty("status", "failed");
        }
        return reply.toString();
    }

    /** The user's grant per lock: the current one, else the next one, else the last expired one. */
    private Map<String, JsonObject> grants(String user) {
        long now = Instant.now().getEpochSecond();
        Map<String, JsonObject> best = new LinkedHashMap<>();
        for (JsonObject g : access) {
            if (!str(g, "user_id").equals(user) || find(locks, "lock_id", str(g, "lock_id")) == null) continue;
            JsonObject old = best.get(str(g, "lock_id"));
            if (old == null || rank(g, now) > rank(old, now)) best.put(str(g, "lock_id"), g);
        }
        return best;
    }

    private static long rank(JsonObject g, long now) {
        long start = g.get("start").getAsLong(), expiry = g.get("expiry").getAsLong();
        if (start <= now && now <= expiry) return 3L << 60;
        return start > now ? (2L << 60) - start : expiry;
    }

    private String fetchLocks(String user) {
        JsonArray rows = new JsonArray();
        for (JsonObject g : grants(user).values()) {
            JsonObject lock = find(locks, "lock_id", str(g, "lock_id"));
            JsonObject site = find(sites, "site_id", str(lock, "site_id"));
            JsonObject row = new JsonObject();
            for (String key : new String[]{"lock_id", "name", "serial", "mac", "status", "action", "battery"}) row.addProperty(key, str(lock, key));
            row.addProperty("geo_lat", lock.has("geo_lat") || site == null ? str(lock, "geo_lat") : str(site, "geo_lat"));
            row.addProperty("geo_lng", lock.has("geo_lng") || site == null ? str(lock, "geo_lng") : str(site, "geo_lng"));
            row.addProperty("userkey", sealKey(str(g, "userkey")));
            row.addProperty("user_password", str(lock, "ble"));
            row.addProperty("start_timezone", lockZone(lock));
            row.addProperty("start", g.get("start").getAsString());
            row.addProperty("expiry", g.get("expiry").getAsString());
            for (String key : new String[]{"hardware_version", "software_version", "protocol_version", "lock_type_id"}) row.addProperty(key, str(lock, key));
            if (site != null) {
                row.addProperty("site_id", str(site, "site_id"));
                row.addProperty("site_lat", str(site, "geo_lat"));
                row.addProperty("site_lng", str(site, "geo_lng"));
                row.addProperty("site_rad", str(site, "radius"));
            }
            for (String key : new String[]{"request_id", "task_id"}) if (g.has(key)) row.addProperty(key, str(g, key));
            for (String key : new String[]{"lock_vehicle_type", "workflow_type", "duplicate_operation", "firmware_update"}) {
                if (lock.has(key)) row.addProperty(key, str(lock, key));
            }
            rows.add(row);
        }
        return rows.toString();
    }

    /** History of one lock (all users), or with no lock id the user's own records; newest first. */
    private String fetchHistory(String user, String lockId) {
        List<JsonObject> history = historyByTime();
        JsonArray rows = new JsonArray();
        for (int i = history.size() - 1; i >= 0; i--) {
            JsonObject h = history.get(i);
            if (lockId.isEmpty() ? !str(h, "user_id").equals(user) : !str(h, "lock_id").equals(lockId)) continue;
            long duration = 0;
            for (int j = i + 1; j < history.size(); j++) {
                if (str(history.get(j), "lock_id").equals(str(h, "lock_id"))) {
                    duration = Math.max(0, history.get(j).get("epoch").getAsLong() - h.get("epoch").getAsLong());
                    break;
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("lock_name", str(find(locks, "lock_id", str(h, "lock_id")), "name"));
            row.addProperty("action", str(h, "action"));
            row.addProperty("battery", str(h, "battery"));
            row.addProperty("timestamp", str(h, "timestamp"));
            row.addProperty("duration", String.valueOf(duration));
            rows.add(row);
        }
        return rows.toString();
    }

    /** Records that came late (offline uploads) take their place by the time of the operation. */
    private List<JsonObject> historyByTime() {
        List<JsonObject> sorted = new ArrayList<>(history);
        sorted.sort((a, b) -> Long.compare(a.get("epoch").getAsLong(), b.get("epoch").getAsLong()));
        return sorted;
    }

    /** The sites of the locks that the user may open now or later. */
    private List<JsonObject> sitesOf(String user) {
        long now = Instant.now().getEpochSecond();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : grants(user).values()) {
            JsonObject site = find(sites, "site_id", str(find(locks, "lock_id", str(g, "lock_id")), "site_id"));
            if (site != null && g.get("expiry").getAsLong() >= now && !out.contains(site)) out.add(site);
        }
        return out;
    }

    private String fetchSites(String user) {
        JsonArray rows = new JsonArray();
        for (JsonObject site : sitesOf(user)) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"site_id", "name", "geo_lat", "geo_lng"}) row.addProperty(key, str(site, key));
            row.addProperty("rn", str(site, "region"));
            rows.add(row);
        }
        return rows.toString();
    }

    private boolean mayUse(JsonObject task, String user) {
        JsonArray allowed = task.getAsJsonArray("users");
        return allowed == null || allowed.size() == 0 || strings(allowed).contains(user);
    }

    private String fetchTasks(String user) {
        JsonArray rows = new JsonArray();
        for (JsonObject task : tasks) {
            if (!mayUse(task, user)) continue;
            JsonObject row = new JsonObject();
            for (String key : new String[]{"task_id", "name", "description"}) row.addProperty(key, str(task, key));
            rows.add(row);
        }
        return rows.toString();
    }

    /** The task row (its own description, which the app drops), the description choices, its locks. */
    private String fetchTaskDetails(String user, String name) {
        JsonArray rows = new JsonArray();
        JsonObject task = find(tasks, "name", name);
        if (task == null || !mayUse(task, user)) return rows.toString();
        JsonObject head = new JsonObject();
        for (String key : new String[]{"task_id", "available_after", "expiry", "description"}) head.addProperty(key, str(task, key));
        rows.add(head);
        for (String choice : strings(task.getAsJsonArray("choices"))) rows.add(object("description", choice));
        for (String id : strings(task.getAsJsonArray("locks"))) {
            JsonObject lock = find(locks, "lock_id", id);
            if (lock != null) rows.add(object("lock_id", id, "name", str(lock, "name"), "timezone", lockZone(lock)));
        }
        return rows.toString();
    }

    private String taskRequest(String user, Map<String, String> f) {
        JsonObject task = find(tasks, "task_id", p(f, 1));
        if (task == null || !mayUse(task, user)) return "failed: unknown task";
        List<String> lockIds = new ArrayList<>(Arrays.asList(p(f, 2).split(",")));
        lockIds.removeIf(String::isEmpty);
        if (lockIds.isEmpty() || !strings(task.getAsJsonArray("locks")).containsAll(lockIds)) return "failed: locks";
        LocalDateTime start = time(p(f, 4)), end = time(p(f, 5));
        if (start == null || end == null || !start.isBefore(end) || start.isBefore(time(str(task, "available_after")))
                || end.isAfter(time(str(task, "expiry")))) return "failed: dates";
        String pattern = str(settings, "extra_field_pattern");
        if (!pattern.isEmpty() && !p(f, 8).isEmpty()
                && !java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(p(f, 8)).find()) {
            return "failed: " + str(settings, "extra_field_label");
        }
        JsonObject request = object("request_id", String.valueOf(nextRequestId++), "task_id", str(task, "task_id"),
                "user_id", user, "description", p(f, 3), "start", TIME.format(start), "end", TIME.format(end),
                "additional_info", p(f, 6), "api_token", p(f, 7), "custom_f1", p(f, 8), "status", "pending",
                "comment", "", "updated_by", "", "updated_date", "", "request_date", now(), "reviewed", "0");
        request.add("locks", toStrings(lockIds));
        requests.add(request);
        return "success";
    }

    /** Approvers see every request of the period, others their own. */
    private String fetchRequests(String user, String from, String to) {
        boolean approver = str(find(users, "user_id", user), "role").equalsIgnoreCase("approver");
        LocalDateTime start = time(from), end = time(to);
        if (end != null && to.trim().length() <= 10) end = end.plusDays(1).minusSeconds(1);
        JsonArray rows = new JsonArray();
        for (JsonObject r : requests) {
            LocalDateTime date = time(str(r, "request_date"));
            if (!approver && !str(r, "user_id").equals(user)) continue;
            if (date != null && ((start != null && date.isBefore(start)) || (end != null && date.isAfter(end)))) continue;
            JsonObject requester = find(users, "user_id", str(r, "user_id"));
            JsonObject task = find(tasks, "task_id", str(r, "task_id"));
            JsonArray lockRows = new JsonArray();
            for (String id : strings(r.getAsJsonArray("locks"))) {
                JsonObject lock = find(locks, "lock_id", id);
                JsonObject site = find(sites, "site_id", str(lock, "site_id"));
                lockRows.add(object("lock_id", id, "lock_name", str(lock, "name"), "site_name", str(site, "name"),
                        "time_zone", lockZone(lock), "geo_lat", str(lock, "geo_lat"), "geo_lng", str(lock, "geo_lng")));
            }
            JsonObject row = object("locks", lockRows.toString(), "request_id", str(r, "request_id"), "task_id", str(r, "task_id"),
                    "custom_f1", str(r, "custom_f1"), "task_name", str(task, "name"), "start", str(r, "start"), "end", str(r, "end"),
                    "request_user_id", str(r, "user_id"), "request_user_name", str(requester, "name"),
                    "request_date", str(r, "request_date"), "additional_info", str(r, "additional_info"),
                    "role_name", str(requester, "role"), "status", str(r, "status"), "description", str(r, "description"),
                    "comment", str(r, "comment"), "updated_by", str(r, "updated_by"), "updated_date", str(r, "updated_date"),
                    "reviewed", str(r, "reviewed"),
                    "action_required", approver && str(r, "status").equals("pending") ? "1" : "0");
            rows.add(row);
        }
        return rows.toString();
    }

    /** 1 approves (the requester gets the locks for the asked window), 3 marks reviewed, 0 rejects or revokes. */
    private String updateStatus(String user, String requestId, String code, String comment) {
        JsonObject approver = find(users, "user_id", user);
        JsonObject r = find(requests, "request_id", requestId);
        if (r == null || !str(approver, "role").equalsIgnoreCase("approver")) return "failed";
        if (code.equals("1") || code.equals("0")) {
            access.removeIf(g -> str(g, "request_id").equals(requestId));
            r.addProperty("status", code.equals("1") ? "approved" : "rejected");
            for (String id : code.equals("1") ? strings(r.getAsJsonArray("locks")) : new ArrayList<String>()) {
                JsonObject grant = object("lock_id", id, "user_id", str(r, "user_id"), "userkey", str(find(locks, "lock_id", id), "key"),
                        "request_id", requestId, "task_id", str(r, "task_id"));
                grant.addProperty("start", time(str(r, "start")).atZone(zone).toEpochSecond());
                grant.addProperty("expiry", time(str(r, "end")).atZone(zone).toEpochSecond());
                access.add(grant);
            }
        } else if (code.equals("3")) {
            r.addProperty("reviewed", "1");
        } else {
            return "failed";
        }
        r.addProperty("comment", comment);
        r.addProperty("updated_by", str(approver, "name"));
        r.addProperty("updated_date", now());
        return "status updated";
    }

    /** The QR label of a lock carries its serial number; the code goes to the user out of band. */
    private String permitCode(String user, String qr) {
        JsonObject lock = find(locks, "serial", qr);
        if (lock == null) return "failed";
        record(permits, "user_id", user, "qr", qr, "lock_id", str(lock, "lock_id"),
                "code", String.format("%06d", random.nextInt(1_000_000)), "status", "issued", "received", now());
        return "success";
    }

    private String permitGrant(String user, String qr, String code) {
        for (int i = permits.size() - 1; i >= 0; i--) {
            JsonObject permit = permits.get(i);
            if (!str(permit, "user_id").equals(user) || !str(permit, "qr").equals(qr)) continue;
            if (!str(permit, "status").equals("issued") || !str(permit, "code").equals(code.trim())) return "denied";
            permit.addProperty("status", "granted");
            long now = Instant.now().getEpochSecond();
            JsonObject grant = object("lock_id", str(permit, "lock_id"), "user_id", user,
                    "userkey", str(find(locks, "lock_id", str(permit, "lock_id")), "key"));
            grant.addProperty("start", now);
            grant.addProperty("expiry", now + PERMIT_SECONDS);
            access.add(grant);
            return "success";
        }
        return "denied";
    }

    /** The proof is sha256(old password as stored + user id), as ChangePasswordActivity builds it. */
    private String updatePassword(String user, String userId, String newPassword, String proof) {
        JsonObject u = find(users, "user_id", user);
        if (!user.equals(userId) || !newPassword.matches("[0-9a-f]{32}")
                || !sha256(str(u, "password") + user).equals(proof)) return "failed";
        u.addProperty("password", newPassword);
        u.addProperty("status", "active");
        record(passwordChanges, "user_id", user, "password", newPassword, "received", now());
        return "success";
    }

    private String respondStream(String user, String streamId, String time, String approve) {
        JsonObject result = new JsonObject();
        if (streamId.isEmpty() || !(approve.equals("1") || approve.equals("0"))) {
            result.addProperty("status", "failed");
        } else {
            record(streamResponses, "user_id", user, "stream_id", streamId, "time", time, "approve", approve, "received", now());
            result.addProperty("status", "success");
        }
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply.toString();
    }

    /**
     * The stream player that WebRtcStream opens (webrtc/player.html?userId=..&streamId=..): for a
     * known user and a stream id, a page that names the stream and whose cancelPublishing() hands
     * the call back to the app through its AndroidFunction bridge; null otherwise. The streaming
     * itself is not stood in for: the page plays no media.
     */
    private String playerPage(String userId, String streamId) {
        if (find(users, "user_id", userId) == null || streamId.isEmpty()) return null;
        String id = new JsonPrimitive(streamId).toString();
        return "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Stream</title></head>\n"
                + "<body><p id=\"stream\"></p><video id=\"remoteVideo\" autoplay playsinline></video>\n<script>\n"
                + "var streamId = " + id + ";\n"
                + "document.getElementById('stream').textContent = 'Stream ' + streamId;\n"
                + "function cancelPublishing() {\n"
                + "  if (window.AndroidFunction) { AndroidFunction.finishActivity(); }\n"
                + "}\n</script></body></html>\n";
    }

    private JsonObject serverInfo(String status) {
        JsonObject data = object("status", status, "server_time", String.valueOf(Instant.now().getEpochSecond()));
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    /** Who operated the lock last, and how many users are on site since it was last locked. */
    private String lastOperation(String user, String lockId) {
        if (!grants(user).containsKey(lockId)) {
            JsonObject reply = new JsonObject();
            reply.add("data", object("status", "failed", "server_time", ""));
            return reply.toString();
        }
        JsonObject reply = serverInfo("success");
        String last = null;
        Set<String> onSite = new LinkedHashSet<>();
        for (JsonObject h : historyByTime()) {
            if (!str(h, "lock_id").equals(lockId) || !str(h, "from_lock").equals("0") || !str(h, "error_code").isEmpty()) continue;
            String op = str(h, "operation");
            if (op.isEmpty()) continue;
            last = str(h, "user_id");
            if (op.equals("1") || op.equals("4") || op.equals("6")) onSite.add(last);
            else if (op.equals("2")) onSite.remove(last);
            else onSite.clear();
        }
        reply.add("last_user_id", last == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(last));
        reply.addProperty("user_count", onSite.size());
        return reply.toString();
    }

    /** The user's sites, nearest to the given point first. */
    private String geoSites(String user, String lat, String lng) {
        List<JsonObject> list = sitesOf(user);
        double la = number(lat), ln = number(lng);
        list.sort((a, b) -> Double.compare(distance(a, la, ln), distance(b, la, ln)));
        JsonArray rows = new JsonArray();
        for (JsonObject site : list) {
            JsonObject row = new JsonObject();
            row.addProperty("id", Long.parseLong(str(site, "site_id")));
            row.addProperty("name", str(site, "name"));
            row.addProperty("latitude", number(str(site, "geo_lat")));
            row.addProperty("longitude", number(str(site, "geo_lng")));
            row.addProperty("radius", number(str(site, "radius")));
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("result", object("status", list.isEmpty() ? "failed" : "success"));
        reply.add("sites", rows);
        return reply.toString();
    }

    private static double distance(JsonObject site, double lat, double lng) {
        double dLat = number(str(site, "geo_lat")) - lat, dLng = number(str(site, "geo_lng")) - lng;
        return dLat * dLat + dLng * dLng;
    }

    /**
     * A grant's 8-byte lock key as the app receives it: the block 00000000 | key | 00000000 under
     * AES/ECB with the key md5(md5hex(name)), where name is the last part of the server address
     * that the app uses (the Host that it addressed), lower case.
     */
    private String sealKey(String keyHex) {
        if (keyHex.length() != 16) return keyHex;
        try {
            byte[] block = new byte[16];
            for (int i = 0; i < 8; i++) block[4 + i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String inner = toHex(md5.digest(host.trim().toLowerCase().getBytes(StandardCharsets.UTF_8)));
            byte[] aesKey = md5.digest(inner.getBytes(StandardCharsets.UTF_8));
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"));
            return toHex(cipher.doFinal(block));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte x : bytes) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The newest firmware for the lock's type and hardware, with the path to fetch it from. */
    private String fetchFirmware(String lockId) {
        JsonObject lock = find(locks, "lock_id", lockId);
        JsonObject best = null;
        for (JsonObject fw : firmware) {
            if (!str(fw, "lock_type_id").equals(str(lock, "lock_type_id"))
                    || !str(fw, "hardware_version").equals(str(lock, "hardware_version"))) continue;
            if (best == null || number(str(fw, "software_version")) > number(str(best, "software_version"))) best = fw;
        }
        if (best == null) return object("status", "none").toString();
        return object("status", "success", "hardware_version", str(best, "hardware_version"),
                "software_version", str(best, "software_version"), "protocol_version", str(best, "protocol_version"),
                "file", "firmware/" + str(best, "file")).toString();
    }

    /** The firmware package kept under /firmware/<file>: a zip with its manifest and image. */
    public synchronized byte[] firmwareFile(String path) {
        if (firmware == null || !path.startsWith("/firmware/")) return null;
        JsonObject fw = find(firmware, "file", path.substring("/firmware/".length()));
        if (fw == null) return null;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            java.util.zip.ZipEntry manifest = new java.util.zip.ZipEntry("manifest.json");
            manifest.setTime(0);
            zip.putNextEntry(manifest);
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
            for (String name : new String[]{"app.dat", "app.bin"}) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write((name + " " + str(fw, "file") + " hw" + str(fw, "hardware_version") + " sw"
                        + str(fw, "software_version")).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private String addHistory(String user, Map<String, String> f) {
        JsonObject h = new JsonObject();
        for (int i = 0; i < HISTORY_FIELDS.length; i++) h.addProperty(HISTORY_FIELDS[i], p(f, i + 1));
        return storeHistory(user, h) ? "success" + h.get("id").getAsInt() : "failed";
    }

    /** Stores one operation or lock-history record; the latest operation record of a lock sets its state. */
    private boolean storeHistory(String user, JsonObject h) {
        JsonObject lock = find(locks, "lock_id", str(h, "lock_id"));
        if (lock == null || !grants(user).containsKey(str(h, "lock_id"))) return false;
        h.addProperty("id", nextHistoryId++);
        h.addProperty("sent_by", user);
        LocalDateTime time = time(str(h, "time"));
        if (time == null) time = LocalDateTime.now(zone);
        h.addProperty("timestamp", TIME.format(time));
        h.addProperty("epoch", time.atZone(zone).toEpochSecond());
        h.addProperty("received", now());
        boolean latest = history.stream().noneMatch(o -> str(o, "lock_id").equals(str(h, "lock_id"))
                && o.get("epoch").getAsLong() > h.get("epoch").getAsLong());
        history.add(h);
        if (latest && str(h, "from_lock").equals("0") && str(h, "error_code").isEmpty() && !str(h, "action").isEmpty()) {
            lock.addProperty("action", str(h, "action"));
            if (!str(h, "status").isEmpty()) lock.addProperty("status", str(h, "status"));
            if (!str(h, "battery").isEmpty()) lock.addProperty("battery", str(h, "battery"));
        }
        return true;
    }

    /**
     * The operations that ControlActivity queued offline (app.model.Product, by Gson field name),
     * as UploadService sends them. A queued record with an insert id ("tags") is already stored.
     */
    private String uploadHistory(String user, String json) {
        String[][] names = {{"brand", "lock_id"}, {"color", "user_id"}, {"size", "time"}, {"material", "action"},
                {"imageUrl", "status"}, {"weight", "lat"}, {"dimensions", "lng"}, {"origin", "codes"}, {"warranty", "reason"},
                {"log", "log"}, {"barcode", "battery"}, {"coupon", "timezone"}, {"keyword", "error_code"},
                {"description", "request_id"}, {"taxable", "bypassed"}, {"shipping", "site_id"}, {"bundle", "operation"},
                {"manufacturer", "lock_counter"}, {"packaging", "power_level"}, {"edition", "voltage"}, {"version", "info_a"},
                {"review", "info_b"}, {"rating", "info_c"}, {"published", "record_sent"}, {"supplier", "hardware_version"},
                {"category", "software_version"}, {"subcategory", "protocol_version"}, {"query", "firmware"}};
        int stored = 0, rejected = 0;
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject queued = e.getAsJsonObject();
            if (find(history, "id", str(queued, "tags")) != null) continue;
            JsonObject h = new JsonObject();
            for (String field : HISTORY_FIELDS) h.addProperty(field, "");
            for (String[] n : names) {
                String value = str(queued, n[0]);
                h.addProperty(n[1], value.equals("true") ? "1" : value.equals("false") ? "0" : value);
            }
            h.addProperty("from_lock", "0");
            h.addProperty("offline", "1");
            if (storeHistory(user, h)) stored++; else rejected++;
        }
        return "success " + stored + " stored, " + rejected + " rejected";
    }

    /** The login and logout records that were kept on the device (api.LoginHistoryItem). */
    private String uploadLoginHistory(String user, String json) {
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject record = e.getAsJsonObject().deepCopy();
            record.addProperty("sent_by", user);
            record.addProperty("received", now());
            loginUploads.add(record);
        }
        return "success";
    }

    // ---------------------------------------------------------------- uploads

    /** A photo of an operation: insertId names the history record that add_history returned. */
    private String imageUpload(Map<String, String> f, byte[] file) {
        String token = f.getOrDefault("token", "");
        if (staleTokens.contains(token)) return "error";
        String user = sessions.get(token);
        if (user == null) return object("Status", "Unauthorised").toString();
        JsonObject record = find(history, "id", f.getOrDefault("insertId", ""));
        if (record == null || file == null || file.length == 0) return object("Status", "failed").toString();
        storeUpload(user, f, file);
        return object("Status", "OK").toString();
    }

    /**
     * Stands in for the face check of the signed-in user: no photo gives ErrorUploadImage, a file
     * that is not a JPEG counts as no face found ("error"), a user without an enrolled face fails,
     * otherwise it passes and hands out the one-time code that the user then types.
     */
    private String faceRecognition(Map<String, String> f, byte[] file) {
        String token = f.getOrDefault("token", "");
        if (staleTokens.contains(token)) return "error";
        String user = sessions.get(token);
        if (user == null || !user.equals(f.get("user_id"))) return object("Status", "failed").toString();
        if (file == null || file.length == 0) return object("Status", "ErrorUploadImage").toString();
        storeUpload(user, f, file);
        if (file.length < 3 || (file[0] & 0xff) != 0xff || (file[1] & 0xff) != 0xd8) return object("Status", "error").toString();
        JsonObject u = find(users, "user_id", user);
        if (!u.has("face") || !u.get("face").getAsBoolean()) return object("Status", "failed").toString();
        String code = String.format("%06d", random.nextInt(1_000_000));
        faceCodes.put(user, code);
        return object("Status", "success", "Code", code).toString();
    }

    private void storeUpload(String user, Map<String, String> f, byte[] file) {
        JsonObject record = new JsonObject();
        f.forEach((k, v) -> { if (!k.equals("token")) record.addProperty(k, v); });
        record.addProperty("sent_by", user);
        record.addProperty("size", file.length);
        record.addProperty("received", now());
        uploads.add(record);
        uploadData.add(file);
    }

    // ---------------------------------------------------------------- helpers

    private String now() {
        return TIME.format(LocalDateTime.now(zone));
    }

    private String lockZone(JsonObject lock) {
        return lock.has("time_zone") ? str(lock, "time_zone") : zone.getId();
    }

    /** Server date-times are yyyy-MM-dd HH:mm:ss; a bare yyyy-MM-dd means its midnight. */
    private static LocalDateTime time(String text) {
        try {
            String t = text.trim();
            return t.length() <= 10 ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t, TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Double.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha256(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", x));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) if (str(o, key).equalsIgnoreCase(value)) return o;
        return null;
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static JsonArray toStrings(List<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static JsonObject object(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static String record(List<JsonObject> into, String... keyValues) {
        into.add(object(keyValues));
        return "success";
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        list.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    private static JsonObject copyOf(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }
}

/*
 * Stand-in for Rafiq's API server (/api/v3/...), which cannot be had here. It is a small HTTPS
 * server on this machine, at the origin that the "rafiq.api.origin" property gives ApiClient,
 * with a self-signed certificate for localhost that the build makes (keytool). Its data lives in
 * memory, seeded from stubs/seed.json, and it does the real work of each endpoint the app calls:
 * sessions in the token formats ApiClient checks, with refresh rotation and logout, users and
 * their group, the bootstrap built from the group's data, notices per user, meeting points, help
 * requests with their status, trip reviews, the profile, the trip companion (its records move
 * through their statuses at each revision; decision alternatives are computed from the numbers
 * given), the group's schedule and users, boarding codes signed with a key of this run (a second
 * scan is refused as already boarded), documents from stubs/documents, the sharing terms, shared
 * positions (the latest per pilgrim, dropped on revoke), the family's view of their pilgrim, group and family chat with pictures, media and message
 * actions, and the app update offer with its download
 * (stubs/update.apk, which carries no release signature). Tests and the start change its data
 * with put() and take it off the network with offline().
 */
package dz.ahtravel.rafiq.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {
    private static final long ACCESS_SECONDS = 3600, REFRESH_SECONDS = 30L * 86400, ABSOLUTE_SECONDS = 90L * 86400;
    private static ApiStandIn running;

    private final SecureRandom random = new SecureRandom();
    /** Signs the boarding codes this run issues. */
    private final byte[] boardingKey = new byte[32];
    private JSONObject data;
    /** Session families by id: the user, the live tokens, and the last rotation for a repeated request id. */
    private final Map<String, JSONObject> families = new HashMap<>();
    /** Chat pictures and media by id, as base64. */
    private final Map<String, String> blobs = new HashMap<>();
    private SSLContext tls;
    private HttpsServer https;
    /** Set while offline: a connection kept alive from before gets no answer either. */
    private volatile boolean down;

    /** A reply: the status and its JSON body. */
    static final class Reply extends Exception {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    /** Starts the server once per JVM, or restores the seeded data of the one that runs. */
    public static synchronized ApiStandIn start() throws Exception {
        if (running == null) {
            ApiStandIn server = new ApiStandIn();
            server.random.nextBytes(server.boardingKey);
            char[] password = System.getProperty("rafiq.stub.password", "rafiqstub").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("rafiq.stub.keystore"))) { keys.load(in, password); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            server.tls = SSLContext.getInstance("TLS");
            server.tls.init(managers.getKeyManagers(), null, null);
            server.listen();
            running = server;
        }
        running.reset();
        return running;
    }

    private void listen() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", new URI(System.getProperty("rafiq.api.origin")).getPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/v3/", this::handle);
        https.createContext("/download", this::download);
        https.start();
    }

    /** Down, the port refuses every connection, as when the network is gone; up, it listens again. */
    public synchronized void offline(boolean down) throws Exception {
        this.down = down;
        if (down && https != null) {
            https.stop(0);
            https = null;
        } else if (!down && https == null) listen();
    }

    /** Back to the seed: fresh data and no sessions. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        families.clear();
        blobs.clear();
        offline(false);
    }

    /** Adds the item to a collection of the data, or replaces the one with the same id. */
    public synchronized void put(String collection, JSONObject item) throws JSONException {
        JSONArray items = data.getJSONArray(collection);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).optString("id").equals(item.optString("id"))) {
                items.put(i, item);
                return;
            }
        items.put(item);
    }

    /** A copy of a collection, as it stands now. */
    public synchronized JSONArray get(String collection) throws JSONException {
        return new JSONArray(data.getJSONArray(collection).toString());
    }

    private void handle(HttpExchange exchange) {
        if (down) {
            exchange.close();
            return;
        }
        int status;
        JSONObject body;
        try {
            String resource = exchange.getRequestURI().getPath().substring("/api/v3/".length());
            JSONObject input = new JSONObject();
            try (InputStream in = exchange.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                if (out.size() > 0) input = new JSONObject(out.toString(StandardCharsets.UTF_8));
            }
            synchronized (this) {
                body = route(exchange.getRequestMethod(), resource, query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Cookie"), input);
            }
            status = 200;
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (JSONException malformed) {
            status = 400;
            body = error("طلب غير صالح.");
        } catch (Exception failure) {
            status = 500;
            body = error("خطأ في الخادم.");
        }
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    /** The update file, as the updater's download URL fetches it. */
    private void download(HttpExchange exchange) {
        try {
            byte[] apk;
            synchronized (this) { apk = Files.readAllBytes(Paths.get(data.getJSONObject("update").getString("file"))); }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(apk); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    /** The offer names the file's real size and SHA-256, so the updater's own checks decide. */
    private JSONObject updates() throws Exception {
        JSONObject offer = new JSONObject(data.getJSONObject("update").toString());
        byte[] apk = Files.readAllBytes(Paths.get((String) offer.remove("file")));
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return offer.put("sha256", hex.toString()).put("size_bytes", apk.length);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(java.net.URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private JSONObject route(String method, String resource, Map<String, String> query, String cookie, JSONObject input) throws Exception {
        switch (method + " " + resource) {
            case "POST login": return login(input);
            case "POST session/refresh": return refresh(input);
            case "POST session/logout": return logout(cookie, input);
            case "GET config": return new JSONObject().put("session_protocol", 61);
            default: break;
        }
        JSONObject user = signedIn(cookie);
        switch (method + " " + resource) {
            case "GET me": return new JSONObject().put("user", visible(user));
            case "GET bootstrap": return bootstrap(user);
            case "GET updates": return updates();
            case "GET notifications": return new JSONObject().put("items", mine("notifications", user));
            case "POST notification-read": return read(user, input);
            case "GET meeting-points": return new JSONObject().put("items", inGroup("meeting_points", member(user, query.get("group_id"))));
            case "POST meeting-points": return new JSONObject().put("item", meetingPoint(user, input));
            case "GET help-status": return new JSONObject().put("items", help(user, member(user, query.get("group_id"))));
            case "POST help": return new JSONObject().put("item", askHelp(user, input));
            case "POST help-status": return new JSONObject().put("item", helpStatus(user, input));
            case "POST trip-review": return new JSONObject().put("item", review(user, input));
            case "POST ai/navigation-scene": return scene(input);
            case "POST ai/sign": case "POST sign-ocr": return signText(input);
            case "GET companion": return new JSONObject().put("items", companion(user, member(user, query.get("group_id")), query.getOrDefault("kind", "")));
            case "POST companion": return new JSONObject().put("item", record(user, input));
            case "POST companion-action": return new JSONObject().put("item", companionAction(user, input));
            case "GET companion-image": case "GET companion-media":
                if (!blobs.containsKey(resource + ":" + query.get("record_id"))) throw new Reply(404, error("الملف غير موجود."));
                return new JSONObject().put("data_base64", blobs.get(resource + ":" + query.get("record_id")));
            case "GET schedule": return new JSONObject().put("items", inGroup("schedule", member(user, query.get("group_id"))));
            case "GET users": {
                String group = member(user, query.get("group_id"));
                JSONArray users = data.getJSONArray("users"), found = new JSONArray();
                for (int i = 0; i < users.length(); i++)
                    if (group.equals(groupOf(users.getJSONObject(i)))) found.put(visible(users.getJSONObject(i)).put("active", true));
                return new JSONObject().put("users", found);
            }
            case "GET safety/status": {
                JSONObject safety = data.getJSONObject("safety");
                return new JSONObject().put("policy_version", safety.getString("policy_version"))
                        .put("accepted", consented(user)).put("posting_restricted", false);
            }
            case "POST safety/consent": {
                JSONObject safety = data.getJSONObject("safety");
                if (!input.optBoolean("accepted") || !safety.getString("policy_version").equals(input.optString("version")))
                    throw new Reply(409, error("تغيّرت الشروط. اقرأها من جديد."));
                safety.getJSONArray("consents").put(user.getString("id"));
                return new JSONObject().put("ok", true).put("version", safety.getString("policy_version"));
            }
            case "POST location": return locate(user, input);
            case "POST location/status": {
                JSONObject shared = position(user.getString("id"));
                if (shared != null) shared.put("state", input.optString("state")).put("reported_at", input.optString("reported_at"));
                return new JSONObject().put("ok", true);
            }
            case "GET locations": {
                String group = member(user, query.get("group_id"));
                JSONArray all = data.getJSONArray("locations"), found = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject shared = all.getJSONObject(i);
                    if (group.equals(shared.optString("group_id")) && (staff(user) || user.getString("id").equals(shared.optString("user_id"))))
                        found.put(new JSONObject(shared.toString()).put("name", user(shared.getString("user_id")).optString("name")));
                }
                return new JSONObject().put("items", found);
            }
            case "GET family-status": {
                if (!"family".equals(user.optString("role"))) throw new Reply(403, error("هذه الصفحة لعائلة المعتمر."));
                JSONObject pilgrim = user(user.optString("pilgrim_id")), shared = position(pilgrim.getString("id"));
                return new JSONObject().put("pilgrim", new JSONObject().put("name", pilgrim.optString("name"))
                        .put("sharing", shared != null).put("last_seen", shared == null ? "" : shared.optString("recorded_at")));
            }
            case "GET qr": return new JSONObject().put("token", "RAFIQ1:" + user.getString("id") + "." + sign(user.getString("id")));
            case "POST boarding": return board(user, input);
            case "GET documents": {
                JSONArray found = new JSONArray(), all = data.getJSONArray("documents");
                for (int i = 0; i < all.length(); i++) if (mayRead(user, all.getJSONObject(i)))
                    found.put(new JSONObject(all.getJSONObject(i).toString()).put("file", JSONObject.NULL));
                return new JSONObject().put("items", found);
            }
            case "GET document": {
                JSONArray all = data.getJSONArray("documents");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = all.getJSONObject(i);
                    if (item.optString("id").equals(query.get("id")) && mayRead(user, item))
                        return new JSONObject().put("title", item.optString("title")).put("mime", item.optString("mime")).put("name", item.optString("name"))
                                .put("data_base64", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(item.getString("file")))));
                }
                throw new Reply(404, error("الوثيقة غير موجودة."));
            }
            case "GET profile": return new JSONObject().put("profile", visible(user));
            case "POST ai/assistant": return assistant(input);
            case "POST ai/transcribe": return transcribe(input);
            case "POST ai/speech": return speech(input);
            case "GET chat": return conversation(user, "group:" + member(user, query.get("group_id")), query);
            case "GET family-chat": return conversation(user, link(user), query);
            case "POST chat": return new JSONObject().put("item", say(user, "group:" + member(user, input.optString("group_id")), input));
            case "POST family-chat": return new JSONObject().put("item", say(user, link(user), input));
            case "POST chat-action": case "POST family-chat-action": return new JSONObject().put("item", act(user, input));
            case "GET chat-image": case "GET chat-media": case "GET family-chat-image": case "GET family-chat-media":
                if (!blobs.containsKey(query.get("id"))) throw new Reply(404, error("الملف غير موجود."));
                return new JSONObject().put("data_base64", blobs.get(query.get("id")));
            default: throw new Reply(404, error("غير موجود."));
        }
    }

    // ---- sessions ----

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private JSONObject issue(JSONObject family) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        family.put("access", token(32)).put("refresh", token(48)).put("access_expires", now + ACCESS_SECONDS);
        return new JSONObject().put("access_token", family.getString("access"))
                .put("refresh_token", family.getString("refresh"))
                .put("family_id", family.getString("id"))
                .put("access_expires_at", now + ACCESS_SECONDS)
                .put("refresh_expires_at", Math.min(now + REFRESH_SECONDS, family.getLong("absolute")))
                .put("absolute_expires_at", family.getLong("absolute"))
                .put("remember", family.getBoolean("remember"));
    }

    private JSONObject login(JSONObject input) throws Exception {
        if (input.optInt("session_protocol") != 61 || !input.optString("device_id").matches("[a-f0-9-]{36}"))
            throw new Reply(400, error("إصدار التطبيق لا يدعم هذا الدخول."));
        JSONObject user = user(input.optString("username"));
        // 403 rather than 401: the JDK's HttpURLConnection, which carries ApiClient's requests under
        // Robolectric, drops the body of a 401 answer to a streamed request.
        if (user == null || !user.optString("password").equals(input.optString("password")))
            throw new Reply(403, error("اسم الدخول أو كلمة المرور غير صحيحة."));
        if (!user.optString("role").equals(input.optString("role")))
            throw new Reply(403, error("هذا الحساب لا يطابق الدور المختار."));
        JSONObject family = new JSONObject().put("id", UUID.randomUUID().toString()).put("user", user.getString("id"))
                .put("device", input.getString("device_id")).put("remember", input.optBoolean("remember", true))
                .put("absolute", System.currentTimeMillis() / 1000 + ABSOLUTE_SECONDS);
        JSONObject session = issue(family);
        families.put(family.getString("id"), family);
        return new JSONObject().put("session", session).put("user", visible(user));
    }

    /**
     * Rotates the refresh token. The same refresh token and request id again (a retry after a lost
     * reply) get the same new session; any other reuse of a spent token ends the family.
     */
    private JSONObject refresh(JSONObject input) throws Exception {
        String token = input.optString("refresh_token"), request = input.optString("request_id");
        for (JSONObject family : families.values()) {
            if (token.equals(family.optString("refresh")) && family.optString("device").equals(input.optString("device_id"))) {
                family.put("spent", token).put("request", request);
                JSONObject session = issue(family);
                family.put("rotated", session);
                return new JSONObject().put("session", session);
            }
            if (token.equals(family.optString("spent"))) {
                if (request.equals(family.optString("request"))) return new JSONObject().put("session", family.getJSONObject("rotated"));
                families.remove(family.getString("id"));
                break;
            }
        }
        throw new Reply(401, error("انتهت الجلسة. سجّل الدخول مجددًا."));
    }

    private JSONObject logout(String cookie, JSONObject input) throws Exception {
        String access = cookie == null ? "" : cookie.replaceFirst("^.*rafiq_v2=([A-Za-z0-9_-]+).*$", "$1");
        families.values().removeIf(family -> family.optString("access").equals(access)
                || family.optString("refresh").equals(input.optString("refresh_token")));
        return new JSONObject().put("ok", true);
    }

    /** The user of the access token in the cookie, or a 401 as the real server gives. */
    JSONObject signedIn(String cookie) throws Exception {
        if (cookie != null && cookie.startsWith("rafiq_v2=")) {
            String access = cookie.substring("rafiq_v2=".length());
            for (JSONObject family : families.values())
                if (access.equals(family.optString("access")) && family.getLong("access_expires") > System.currentTimeMillis() / 1000)
                    return user(family.getString("user"));
        }
        throw new Reply(401, error("انتهت الجلسة. سجّل الدخول مجددًا."));
    }

    // ---- data ----

    JSONObject user(String id) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.optJSONObject(i).optString("id").equals(id)) return users.optJSONObject(i);
        return null;
    }

    /** The user as others see it: everything but the password, with the group it belongs to. */
    JSONObject visible(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy.put("group_id", groupOf(user));
    }

    static boolean staff(JSONObject user) {
        return List.of("guide", "owner", "administrator").contains(user.optString("role"));
    }

    /** The group asked for, which must be the user's own. */
    String member(JSONObject user, String group) throws Reply {
        if (group == null || !group.equals(groupOf(user))) throw new Reply(403, error("هذا الفوج ليس فوجك."));
        return group;
    }

    JSONArray mine(String key, JSONObject user) {
        JSONArray all = data.optJSONArray(key), found = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (user.optString("id").equals(all.optJSONObject(i).optString("user_id"))) found.put(all.optJSONObject(i));
        return found;
    }

    static String now() {
        return java.time.OffsetDateTime.now(java.time.ZoneOffset.ofHours(3)).withNano(0).toString();
    }

    /** A notice for each user of the group with one of the roles. */
    void notify(String group, List<String> roles, String kind, String title, String body, String target) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!group.equals(groupOf(user)) || !roles.contains(user.optString("role"))) continue;
            data.getJSONArray("notifications").put(new JSONObject().put("id", "n-" + UUID.randomUUID())
                    .put("user_id", user.getString("id")).put("created_at", now()).put("title", title).put("body", body)
                    .put("read_at", JSONObject.NULL).put("kind", kind).put("severity", "important")
                    .put("group_id", group).put("target_id", target).put("with_account", JSONObject.NULL));
        }
    }

    private JSONObject read(JSONObject user, JSONObject input) throws Exception {
        JSONArray notices = mine("notifications", user);
        for (int i = 0; i < notices.length(); i++)
            if (notices.getJSONObject(i).optString("id").equals(input.optString("id")))
                return notices.getJSONObject(i).put("read_at", now());
        throw new Reply(404, error("الإشعار غير موجود."));
    }

    /** Staff add a point or change one at its current version. */
    private JSONObject meetingPoint(JSONObject user, JSONObject input) throws Exception {
        if (!staff(user)) throw new Reply(403, error("تعديل نقاط التجمع للمرشد فقط."));
        String group = member(user, input.optString("group_id"));
        double lat = input.optDouble("lat"), lng = input.optDouble("lng");
        int radius = input.optInt("radius_m");
        if (input.optString("title").trim().isEmpty() || !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180) || radius < 50 || radius > 1000)
            throw new Reply(422, error("بيانات نقطة التجمع غير صالحة."));
        JSONObject point = new JSONObject().put("id", "m-" + UUID.randomUUID()).put("version", 1);
        if (input.has("id")) {
            JSONArray points = inGroup("meeting_points", group);
            point = null;
            for (int i = 0; i < points.length(); i++) if (points.getJSONObject(i).optString("id").equals(input.optString("id"))) point = points.getJSONObject(i);
            if (point == null) throw new Reply(404, error("نقطة التجمع غير موجودة."));
            if (point.optInt("version") != input.optInt("version")) throw new Reply(409, error("تغيّرت النقطة في الأثناء. أعد فتحها."));
            point.put("version", point.optInt("version") + 1);
        }
        point.put("group_id", group).put("title", input.optString("title").trim()).put("lat", lat).put("lng", lng)
                .put("radius_m", radius).put("active", input.optBoolean("active", true));
        put("meeting_points", point);
        return point;
    }

    /** The photo's width, height and mean brightness (0 to 255): all the stand-ins read of an image. */
    private static int[] picture(JSONObject input) throws Exception {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
                Base64.getDecoder().decode(input.optString("image_base64"))));
        if (image == null) throw new Reply(422, error("الصورة غير مقروءة."));
        long sum = 0, count = 0;
        for (int y = 0; y < image.getHeight(); y += 4)
            for (int x = 0; x < image.getWidth(); x += 4, count++) {
                int rgb = image.getRGB(x, y);
                sum += ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
            }
        return new int[]{image.getWidth(), image.getHeight(), (int) (sum / Math.max(1, count))};
    }

    /** Not a vision model: the caption follows the brightness of the photo it receives. */
    private JSONObject scene(JSONObject input) throws Exception {
        boolean bright = picture(input)[2] > 110;
        return new JSONObject().put("street_ar", bright ? "ممر مضاء أمامك" : "ممر خافت الإضاءة أمامك")
                .put("street_fr", bright ? "Passage éclairé devant vous" : "Passage peu éclairé devant vous");
    }

    /** Not a reader of text: the "sign" is described from the photo's size and brightness. */
    private JSONObject signText(JSONObject input) throws Exception {
        int[] photo = picture(input);
        String light = photo[2] > 110 ? "مضاءة" : "معتمة";
        return new JSONObject().put("original", "SIGN " + photo[0] + "x" + photo[1])
                .put("arabic", "لافتة " + light + " بمقاس " + photo[0] + "×" + photo[1]);
    }

    /**
     * Not a language model: the answer restates the question and points to the guide, and a
     * question about translating offers the phrase book, so the app's handling of a server answer
     * and its actions can run.
     */
    private JSONObject assistant(JSONObject input) throws Exception {
        String question = input.optString("question").trim();
        if (question.isEmpty() || question.length() > 1000) throw new Reply(422, error("السؤال فارغ أو طويل جداً."));
        boolean french = "fr".equals(input.optString("language"));
        JSONArray actions = new JSONArray();
        if (question.matches("(?s).*(ترجم|traduir|translat).*"))
            actions.put(new JSONObject().put("id", "translation").put("label", french ? "Phrases et traduction" : "العبارات والترجمة"));
        return new JSONObject().put("answer", (french ? "Votre question : « " + question + " ». Votre guide peut vous répondre en détail."
                        : "سؤالك: «" + question + "». مرشدك يقدر يجاوبك بالتفصيل."))
                .put("sources", new JSONArray().put(french ? "Serveur d’essai Rafiq" : "خادم رفيق التجريبي")).put("actions", actions).put("origin", "ai");
    }

    /** Not a recogniser: the text only tells the length of the clip it received. */
    private JSONObject transcribe(JSONObject input) throws Exception {
        byte[] audio = Base64.getDecoder().decode(input.optString("audio_base64"));
        if (audio.length == 0) throw new Reply(422, error("التسجيل فارغ."));
        return new JSONObject().put("text", ("fr".equals(input.optString("language")) ? "Message vocal de " : "رسالة صوتية بحجم ") + audio.length + " bytes");
    }

    /** Not a voice: silent MPEG audio frames, one per ten characters of the text, in the asked gender. */
    private JSONObject speech(JSONObject input) throws Exception {
        String text = input.optString("text");
        if (text.trim().isEmpty()) throw new Reply(422, error("النص فارغ."));
        int frames = Math.min(200, text.length() / 10 + 1);
        byte[] mp3 = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            mp3[i * 417] = (byte) 0xFF; mp3[i * 417 + 1] = (byte) 0xFB; mp3[i * 417 + 2] = (byte) 0x90; mp3[i * 417 + 3] = (byte) 0x64;
        }
        return new JSONObject().put("audio_base64", Base64.getEncoder().encodeToString(mp3)).put("voice_gender", input.optString("voice_gender"));
    }

    /** Members see published explanations and history, their own pace requests, and no decisions. */
    private JSONArray companion(JSONObject user, String group, String kind) throws Exception {
        JSONArray all = inGroup("companion", group), found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String status = item.optString("status");
            if (!kind.equals(item.optString("kind"))) continue;
            if ("field".equals(kind) && item.has("expires_at") && java.time.Instant.parse(item.getString("expires_at")).isBefore(java.time.Instant.now())
                    && !"expired".equals(status)) item.put("status", status = "expired");
            boolean own = user.getString("id").equals(item.optString("owner_id"));
            if (staff(user) || own || List.of("broadcast", "history").contains(kind) && "published".equals(status)
                    || List.of("field", "buddy").contains(kind) && !"withdrawn".equals(status)) found.put(item);
        }
        return found;
    }

    private static final Map<String, String[]> REQUIRED = Map.of("pace", new String[]{"pace", "format", "detail"},
            "field", new String[]{"title", "place", "source"}, "buddy", new String[]{"interests"},
            "broadcast", new String[]{"title", "text"}, "history", new String[]{"title", "modern_url", "historic_url"},
            "decision", new String[]{"title", "schedule_id"}, "assist", new String[]{"title"});

    /** A new record, once per client_id; members add only pace, field and buddy records. */
    private JSONObject record(JSONObject user, JSONObject input) throws Exception {
        String group = member(user, input.optString("group_id")), kind = input.optString("kind");
        JSONArray all = data.getJSONArray("companion");
        for (int i = 0; i < all.length(); i++)
            if (input.optString("client_id").equals(all.getJSONObject(i).optString("client_id"))) return all.getJSONObject(i);
        if (!REQUIRED.containsKey(kind)) throw new Reply(422, error("نوع غير معروف."));
        if (!staff(user) && !List.of("pace", "field", "buddy", "assist").contains(kind)) throw new Reply(403, error("هذا القسم للمرشد."));
        JSONObject payload = input.optJSONObject("payload");
        for (String field : REQUIRED.get(kind))
            if (payload == null || payload.optString(field).trim().isEmpty()) throw new Reply(422, error("أكمل الحقل المطلوب: " + field));
        if ("history".equals(kind) && !(payload.getString("modern_url").startsWith("https://") && payload.getString("historic_url").startsWith("https://")))
            throw new Reply(422, error("روابط الصور يجب أن تبدأ بـ https://"));
        String id = "cp-" + (all.length() + 1);
        JSONObject item = new JSONObject().put("id", id).put("client_id", input.getString("client_id")).put("group_id", group)
                .put("kind", kind).put("revision", 1).put("owner_id", user.getString("id")).put("owner_name", user.optString("name"))
                .put("updated_at", now()).put("payload", payload).put("status", switch (kind) {
                    case "pace", "assist" -> "requested";
                    case "field" -> "unconfirmed";
                    case "buddy" -> "open";
                    default -> "draft";
                });
        if (input.has("expires_at")) item.put("expires_at", input.getString("expires_at"));
        if (input.has("image_base64")) {
            blobs.put("companion-image:" + id, input.getString("image_base64"));
            payload.put("image_id", "ci-" + id);
        }
        if (input.has("media_base64")) {
            blobs.put("companion-media:" + id, input.getString("media_base64"));
            payload.put("media_id", "cm-" + id).put("media_seconds", input.optInt("media_seconds"));
        }
        if ("decision".equals(kind)) item.put("alternatives", alternatives(payload));
        all.put(item);
        return item;
    }

    /** Delay the activity, or keep its fixed time and shorten it; each warns where the numbers do not hold. */
    private static JSONArray alternatives(JSONObject p) throws Exception {
        java.time.OffsetDateTime fixed = java.time.OffsetDateTime.parse(p.optString("fixed_at"));
        int delay = p.optInt("delay_minutes"), duration = p.optInt("duration_minutes"), people = p.optInt("people");
        JSONArray warnings = new JSONArray();
        if (p.optInt("capacity") < people) warnings.put("سعة النقل أقل من عدد المعتمرين");
        if (p.optInt("guides") * 40 < people) warnings.put("عدد المرافقين لا يكفي");
        boolean approvable = warnings.length() == 0 && p.optBoolean("transport_confirmed") && p.optBoolean("resources_confirmed");
        JSONArray shorten = new JSONArray(warnings.toString());
        if (delay >= duration) shorten.put("التأخير يستهلك مدة النشاط كلها");
        return new JSONArray()
                .put(new JSONObject().put("id", "delay").put("label", "تأخير " + delay + " دقيقة").put("starts_at", fixed.plusMinutes(delay).toString())
                        .put("ends_at", fixed.plusMinutes(delay + duration).toString()).put("affected_people", people).put("warnings", warnings).put("can_approve", approvable))
                .put(new JSONObject().put("id", "shorten").put("label", "الحفاظ على الموعد وتقصير النشاط").put("starts_at", fixed.toString())
                        .put("ends_at", fixed.plusMinutes(Math.max(0, duration - delay)).toString()).put("affected_people", people).put("warnings", shorten)
                        .put("can_approve", approvable && shorten.length() == 0));
    }

    /** Each action is taken at the revision the user saw, and moves the record to its next status. */
    private JSONObject companionAction(JSONObject user, JSONObject input) throws Exception {
        JSONArray all = inGroup("companion", groupOf(user));
        JSONObject item = null;
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(input.optString("id"))) item = all.getJSONObject(i);
        if (item == null) throw new Reply(404, error("المشاركة غير موجودة."));
        if (item.optInt("revision") != input.optInt("revision")) throw new Reply(409, error("تغيّرت المشاركة في الأثناء. حدّث القائمة."));
        boolean own = user.getString("id").equals(item.optString("owner_id")), staff = staff(user);
        JSONObject payload = item.getJSONObject("payload");
        String next;
        switch (input.optString("action")) {
            case "publish": case "confirm": case "renew": case "take": case "reply": case "approve":
                if (!staff) throw new Reply(403, error("هذا الإجراء للمرشد."));
                next = switch (input.optString("action")) {
                    case "publish" -> "published";
                    case "confirm", "renew" -> "confirmed";
                    case "take", "reply" -> "handling";
                    default -> "approved";
                };
                if (input.has("expires_at")) item.put("expires_at", input.getString("expires_at"));
                if (input.has("reply")) payload.put("reply", input.getString("reply")).put("pointer", input.opt("pointer") == null ? JSONObject.NULL : input.get("pointer"));
                if ("approve".equals(input.optString("action")) && "pace".equals(item.optString("kind"))) {
                    if (input.optString("title").isEmpty() || input.optString("starts_at").isEmpty()) throw new Reply(422, error("أكمل عنوان النشاط وموعده."));
                    item.put("arrangements", new JSONArray().put(new JSONObject().put("title", input.getString("title"))
                            .put("starts_at", input.getString("starts_at")).put("location", input.optString("meeting")).put("note", input.optString("return_plan"))));
                }
                if ("approve".equals(input.optString("action")) && "decision".equals(item.optString("kind"))) payload.put("alternative", input.optString("choice"));
                break;
            case "propose":
                if (own) throw new Reply(409, error("لا تقترح الصحبة على نفسك."));
                payload.put("partner_id", user.getString("id"));
                next = "proposed";
                break;
            case "accept": if (!own) throw new Reply(403, error("القبول لصاحب المشاركة.")); next = "matched"; break;
            case "report": if (input.optString("note").trim().isEmpty()) throw new Reply(422, error("اكتب سبب البلاغ.")); next = "reported"; break;
            case "end": next = "ended"; break;
            case "withdraw": if (!own && !user.getString("id").equals(payload.optString("partner_id"))) throw new Reply(403, error("ليست مشاركتك.")); next = "withdrawn"; break;
            default: throw new Reply(422, error("إجراء غير معروف."));
        }
        return item.put("status", next).put("revision", item.optInt("revision") + 1).put("updated_at", now());
    }

    boolean consented(JSONObject user) throws JSONException {
        JSONArray consents = data.getJSONObject("safety").getJSONArray("consents");
        for (int i = 0; i < consents.length(); i++) if (user.getString("id").equals(consents.optString(i))) return true;
        return false;
    }

    JSONObject position(String userId) throws JSONException {
        JSONArray all = data.getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) if (userId.equals(all.getJSONObject(i).optString("user_id"))) return all.getJSONObject(i);
        return null;
    }

    /**
     * A sample replaces the member's last one, once per client_id and never by an older one; a
     * revoke (consent false) removes it. Sharing needs the accepted terms.
     */
    private JSONObject locate(JSONObject user, JSONObject input) throws Exception {
        String group = member(user, input.optString("group_id")), id = user.getString("id");
        if (!List.of("pilgrim", "guide").contains(user.optString("role"))) throw new Reply(403, error("المشاركة للمعتمر والمرشد."));
        JSONObject shared = position(id);
        if (!input.optBoolean("consent")) {
            if (shared != null) data.getJSONArray("locations").remove(index(data.getJSONArray("locations"), shared));
            return new JSONObject().put("ok", true);
        }
        if (!consented(user)) throw new Reply(403, error("وافق على شروط المشاركة أولاً.").put("code", "consent_required"));
        double lat = input.optDouble("lat"), lng = input.optDouble("lng");
        if (!(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180) || input.optString("recorded_at").isEmpty())
            throw new Reply(400, error("موقع غير صالح."));
        if (shared != null && (shared.optString("client_id").equals(input.optString("client_id"))
                || java.time.Instant.parse(shared.getString("recorded_at")).isAfter(java.time.Instant.parse(input.getString("recorded_at")))))
            throw new Reply(409, error("سبق تسجيل هذا الموقع أو ما هو أحدث."));
        JSONObject sample = new JSONObject().put("user_id", id).put("group_id", group).put("lat", lat).put("lng", lng)
                .put("accuracy", input.opt("accuracy")).put("battery", input.opt("battery")).put("recorded_at", input.getString("recorded_at"))
                .put("client_id", input.optString("client_id"));
        if (shared != null) data.getJSONArray("locations").put(index(data.getJSONArray("locations"), shared), sample);
        else data.getJSONArray("locations").put(sample);
        return new JSONObject().put("ok", true);
    }

    private static int index(JSONArray items, JSONObject item) {
        for (int i = 0; i < items.length(); i++) if (items.opt(i) == item) return i;
        return -1;
    }

    /** HMAC-SHA256 of the id part, unpadded base64url: 43 characters. */
    private String sign(String idPart) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256", "SunJCE");
        mac.init(new javax.crypto.spec.SecretKeySpec(boardingKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(idPart.getBytes(StandardCharsets.UTF_8)));
    }

    /** Staff record a signed code of their group's pilgrim once; the same code again is refused. */
    private JSONObject board(JSONObject user, JSONObject input) throws Exception {
        if (!staff(user)) throw new Reply(403, error("تسجيل الصعود للمرشد فقط."));
        String token = input.optString("token");
        int dot = token.lastIndexOf('.');
        String id = token.startsWith("RAFIQ1:") && dot > 7 ? token.substring(7, dot) : "";
        JSONObject pilgrim = id.isEmpty() ? null : user(id);
        if (pilgrim == null || !java.security.MessageDigest.isEqual(sign(id).getBytes(StandardCharsets.UTF_8), token.substring(dot + 1).getBytes(StandardCharsets.UTF_8)))
            throw new Reply(422, error("رمز غير صالح أو غير موقّع."));
        if (!groupOf(pilgrim).equals(groupOf(user))) throw new Reply(403, error("هذا المعتمر ليس من فوجك."));
        JSONArray boardings = data.getJSONArray("boardings");
        for (int i = 0; i < boardings.length(); i++)
            if (id.equals(boardings.getJSONObject(i).optString("user_id")))
                throw new Reply(409, error("سبق تسجيل صعود " + pilgrim.optString("name") + ".").put("code", "already_boarded"));
        boardings.put(new JSONObject().put("user_id", id).put("group_id", groupOf(user)).put("by", user.getString("id")).put("at", now())
                .put("client_id", input.optString("client_id")));
        return new JSONObject().put("message", "سُجّل صعود " + pilgrim.optString("name") + ".");
    }

    boolean mayRead(JSONObject user, JSONObject document) {
        return user.optString("id").equals(document.optString("user_id")) || groupOf(user).equals(document.optString("group_id"));
    }

    /** A pilgrim and the family who follow them share one link conversation. */
    String link(JSONObject user) throws Reply {
        if ("family".equals(user.optString("role"))) return "family:" + user.optString("pilgrim_id");
        if ("pilgrim".equals(user.optString("role"))) return "family:" + user.optString("id");
        throw new Reply(403, error("محادثة العائلة للمعتمر وعائلته."));
    }

    /** The newest hundred messages before "before", oldest first, filtered by "search". */
    private JSONObject conversation(JSONObject user, String key, Map<String, String> query) throws Exception {
        JSONArray all = data.getJSONArray("chat"), found = new JSONArray();
        String before = query.getOrDefault("before", ""), search = query.getOrDefault("search", "");
        List<JSONObject> kept = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            if (!key.equals(message.optString("conversation"))) continue;
            if (!before.isEmpty() && message.optString("id").equals(before)) break;
            if (search.isEmpty() || message.optString("text").contains(search)) kept.add(message);
        }
        for (JSONObject message : kept.subList(Math.max(0, kept.size() - 100), kept.size())) {
            JSONObject shown = new JSONObject(message.toString());
            shown.remove("readers");
            shown.put("read_count", message.getJSONArray("readers").length());
            JSONArray reactions = new JSONArray();
            JSONObject votes = message.getJSONObject("votes");
            Map<String, Integer> counts = new java.util.TreeMap<>();
            for (java.util.Iterator<String> who = votes.keys(); who.hasNext(); ) counts.merge(votes.getString(who.next()), 1, Integer::sum);
            for (Map.Entry<String, Integer> count : counts.entrySet())
                reactions.put(new JSONObject().put("emoji", count.getKey()).put("count", count.getValue())
                        .put("mine", count.getKey().equals(votes.optString(user.getString("id")))));
            shown.remove("votes");
            found.put(shown.put("reactions", reactions));
        }
        JSONArray pins = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (key.equals(all.getJSONObject(i).optString("conversation")) && all.getJSONObject(i).optBoolean("pinned"))
                pins.put(new JSONObject().put("id", all.getJSONObject(i).getString("id")).put("text", all.getJSONObject(i).optString("text")));
        JSONObject reply = new JSONObject().put("messages", found).put("has_more", kept.size() > 100)
                .put("can_moderate", staff(user)).put("announcements", new JSONArray()).put("pins", pins)
                .put("group_id", groupOf(user));
        if (key.startsWith("family:")) reply.put("link_id", key).put("can_react", true);
        return reply;
    }

    /** A repeated client_id returns the message already stored. */
    private JSONObject say(JSONObject user, String key, JSONObject input) throws Exception {
        JSONArray all = data.getJSONArray("chat");
        for (int i = 0; i < all.length(); i++)
            if (input.optString("client_id").equals(all.getJSONObject(i).optString("client_id"))) return all.getJSONObject(i);
        String text = input.optString("text").trim();
        if (input.optString("client_id").isEmpty() || text.isEmpty() && !input.has("image_base64") && !input.has("media_base64"))
            throw new Reply(422, error("الرسالة فارغة."));
        if (text.length() > 4000) throw new Reply(413, error("الرسالة طويلة جداً."));
        String id = "c-" + (all.length() + 1);
        JSONObject message = new JSONObject().put("id", id).put("conversation", key).put("client_id", input.getString("client_id"))
                .put("sender_id", user.getString("id")).put("sender_name", user.optString("name")).put("sender_role", user.optString("role"))
                .put("text", text).put("image_id", JSONObject.NULL).put("created_at", now()).put("reply_to", input.opt("reply_to") == null ? JSONObject.NULL : input.get("reply_to"))
                .put("media_id", "").put("media_mime", "").put("media_name", "").put("media_seconds", 0).put("pinned", false)
                .put("edited_at", JSONObject.NULL).put("deleted_at", JSONObject.NULL).put("recipient_id", JSONObject.NULL)
                .put("delivered_count", 0).put("readers", new JSONArray()).put("votes", new JSONObject());
        if (input.has("image_base64")) {
            blobs.put("i-" + id, input.getString("image_base64"));
            message.put("image_id", "i-" + id);
        }
        if (input.has("media_base64")) {
            blobs.put("m-" + id, input.getString("media_base64"));
            message.put("media_id", "m-" + id).put("media_mime", input.optString("media_mime")).put("media_name", input.optString("media_name"))
                    .put("media_seconds", input.optInt("media_seconds"));
        }
        all.put(message);
        if (key.startsWith("group:")) {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject other = users.getJSONObject(i);
                if (other == user || !key.equals("group:" + groupOf(other)) || "family".equals(other.optString("role"))) continue;
                data.getJSONArray("notifications").put(new JSONObject().put("id", "n-" + UUID.randomUUID()).put("user_id", other.getString("id"))
                        .put("created_at", now()).put("title", user.optString("name")).put("body", text.isEmpty() ? "مرفق" : text)
                        .put("read_at", JSONObject.NULL).put("kind", "chat").put("group_id", groupOf(user)).put("target_id", id)
                        .put("with_account", JSONObject.NULL));
            }
        }
        return message;
    }

    /** read, react, edit (at the version the sender saw), delete (own, or a moderator's) and pin (moderators). */
    private JSONObject act(JSONObject user, JSONObject input) throws Exception {
        JSONArray all = data.getJSONArray("chat");
        JSONObject message = null;
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(input.optString("id"))) message = all.getJSONObject(i);
        String key = message == null ? "" : message.optString("conversation");
        if (message == null || !(key.equals("group:" + groupOf(user)) || key.startsWith("family:") && key.equals(link(user))))
            throw new Reply(404, error("الرسالة غير موجودة."));
        boolean own = user.getString("id").equals(message.optString("sender_id"));
        switch (input.optString("action")) {
            case "read":
                JSONArray readers = message.getJSONArray("readers");
                if (!own && !readers.toString().contains("\"" + user.getString("id") + "\"")) readers.put(user.getString("id"));
                break;
            case "react":
                if (input.optString("emoji").isEmpty()) message.getJSONObject("votes").remove(user.getString("id"));
                else message.getJSONObject("votes").put(user.getString("id"), input.getString("emoji"));
                break;
            case "edit":
                if (!own) throw new Reply(403, error("تعدّل رسائلك فقط."));
                if (!input.optString("expected_edited_at").equals(message.isNull("edited_at") ? "" : message.getString("edited_at")))
                    throw new Reply(409, error("تغيّرت الرسالة في الأثناء."));
                if (input.optString("text").trim().isEmpty()) throw new Reply(422, error("الرسالة فارغة."));
                message.put("text", input.getString("text").trim()).put("edited_at", now());
                break;
            case "delete":
                if (!own && !staff(user)) throw new Reply(403, error("تحذف رسائلك فقط."));
                message.put("deleted_at", now()).put("text", "");
                break;
            case "pin":
                if (!staff(user)) throw new Reply(403, error("التثبيت للمرشد فقط."));
                message.put("pinned", !message.optBoolean("pinned"));
                break;
            default:
                throw new Reply(422, error("إجراء غير معروف."));
        }
        return new JSONObject().put("id", message.getString("id"));
    }

    /** Pilgrims see their own requests, staff the whole group's. */
    private JSONArray help(JSONObject user, String group) {
        JSONArray all = inGroup("help", group), found = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (staff(user) || user.optString("id").equals(all.optJSONObject(i).optString("user_id"))) found.put(all.optJSONObject(i));
        return found;
    }

    /** A repeated client_id returns the request already made; a new one reaches the group's staff. */
    private JSONObject askHelp(JSONObject user, JSONObject input) throws Exception {
        String group = member(user, input.optString("group_id"));
        JSONArray all = data.getJSONArray("help");
        for (int i = 0; i < all.length(); i++)
            if (input.optString("client_id").equals(all.getJSONObject(i).optString("client_id"))) return all.getJSONObject(i);
        if (input.optString("client_id").isEmpty() || input.optString("kind").isEmpty()) throw new Reply(422, error("طلب المساعدة ناقص."));
        JSONObject item = new JSONObject().put("id", "h-" + UUID.randomUUID()).put("client_id", input.getString("client_id"))
                .put("group_id", group).put("user_id", user.getString("id")).put("name", user.optString("name")).put("kind", input.getString("kind"))
                .put("message", input.optString("message")).put("status", "new").put("created_at", now());
        for (String field : new String[]{"lat", "lng", "accuracy"}) if (input.has(field)) item.put(field, input.get(field));
        all.put(item);
        notify(group, List.of("guide"), "help", "طلب مساعدة من " + user.optString("name"), item.optString("message"), item.getString("id"));
        return item;
    }

    private JSONObject helpStatus(JSONObject user, JSONObject input) throws Exception {
        if (!staff(user)) throw new Reply(403, error("تغيير حالة الطلب للمرشد فقط."));
        if (!List.of("new", "handling", "resolved").contains(input.optString("status"))) throw new Reply(422, error("حالة غير معروفة."));
        JSONArray requests = help(user, groupOf(user));
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.getJSONObject(i);
            if (!item.optString("id").equals(input.optString("id"))) continue;
            item.put("status", input.getString("status"));
            data.getJSONArray("notifications").put(new JSONObject().put("id", "n-" + UUID.randomUUID())
                    .put("user_id", item.getString("user_id")).put("created_at", now()).put("title", "تحديث طلب المساعدة")
                    .put("body", input.getString("status")).put("read_at", JSONObject.NULL).put("kind", "help")
                    .put("group_id", item.getString("group_id")).put("target_id", item.getString("id")).put("with_account", JSONObject.NULL));
            return item;
        }
        throw new Reply(404, error("الطلب غير موجود."));
    }

    private JSONObject review(JSONObject user, JSONObject input) throws Exception {
        if (!"pilgrim".equals(user.optString("role"))) throw new Reply(403, error("التقييم للمعتمر فقط."));
        member(user, input.optString("group_id"));
        if (input.optInt("rating") < 1 || input.optInt("rating") > 5) throw new Reply(422, error("اختر تقييماً من 1 إلى 5."));
        JSONObject item = new JSONObject().put("id", user.getString("id") + ":" + input.getString("group_id"))
                .put("user_id", user.getString("id")).put("group_id", input.getString("group_id"))
                .put("rating", input.getInt("rating")).put("comment", input.optString("comment"));
        put("reviews", item);
        return item;
    }

    /** A family member belongs to the group of the pilgrim they follow. */
    String groupOf(JSONObject user) {
        JSONObject pilgrim = user.has("pilgrim_id") ? user(user.optString("pilgrim_id")) : user;
        return pilgrim == null ? "" : pilgrim.optString("group_id");
    }

    JSONArray inGroup(String key, String group) {
        JSONArray all = data.optJSONArray(key), found = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++)
            if (group.equals(all.optJSONObject(i).optString("group_id"))) found.put(all.optJSONObject(i));
        return found;
    }

    /** The user's group, schedule, meeting points and trip fields (the group's, then the user's own). */
    private JSONObject bootstrap(JSONObject user) throws Exception {
        String group = groupOf(user);
        JSONArray groups = new JSONArray(), all = data.getJSONArray("groups");
        JSONObject trip = new JSONObject();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = new JSONObject(all.getJSONObject(i).toString());
            if (!group.equals(item.optString("id"))) continue;
            JSONObject shared = (JSONObject) item.remove("trip");
            if (shared != null) trip = shared;
            groups.put(item.put("review_submitted", mine("reviews", user).length() > 0));
        }
        JSONObject own = user.optJSONObject("trip");
        for (java.util.Iterator<String> keys = own == null ? java.util.Collections.emptyIterator() : own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            trip.put(key, own.get(key));
        }
        return new JSONObject().put("user", visible(user)).put("groups", groups).put("trip", trip)
                .put("schedule", inGroup("schedule", group)).put("meeting_points", inGroup("meeting_points", group));
    }
}

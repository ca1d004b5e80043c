/*
 * Stand-in for Rafiq's API server (/api/v3/...), which cannot be had here. It is a small HTTPS
 * server on this machine, at the origin that the "rafiq.api.origin" property gives ApiClient,
 * with a self-signed certificate for localhost that the build makes (keytool). Its data lives in
 * memory, seeded from stubs/seed.json, and it does the real work of each endpoint the app calls:
 * sessions in the token formats ApiClient checks, with refresh rotation and logout, users and
 * their group, the bootstrap built from the group's data, and the app update offer with its
 * download (stubs/update.apk, which carries no release signature).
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
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {
    private static final long ACCESS_SECONDS = 3600, REFRESH_SECONDS = 30L * 86400, ABSOLUTE_SECONDS = 90L * 86400;
    private static ApiStandIn running;

    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    /** Session families by id: the user, the live tokens, and the last rotation for a repeated request id. */
    private final Map<String, JSONObject> families = new HashMap<>();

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
            URI origin = new URI(System.getProperty("rafiq.api.origin"));
            char[] password = System.getProperty("rafiq.stub.password", "rafiqstub").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("rafiq.stub.keystore"))) { keys.load(in, password); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", origin.getPort()), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/api/v3/", server::handle);
            https.createContext("/download", server::download);
            https.start();
            running = server;
        }
        running.reset();
        return running;
    }

    /** Back to the seed: fresh data and no sessions. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        families.clear();
    }

    private void handle(HttpExchange exchange) {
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

    /** The user as others see it: everything but the password. */
    static JSONObject visible(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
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

    private JSONObject bootstrap(JSONObject user) throws Exception {
        String group = groupOf(user);
        JSONArray groups = new JSONArray(), all = data.getJSONArray("groups");
        for (int i = 0; i < all.length(); i++) if (group.equals(all.getJSONObject(i).optString("id"))) groups.put(all.getJSONObject(i));
        return new JSONObject().put("user", visible(user)).put("groups", groups)
                .put("schedule", inGroup("schedule", group)).put("meeting_points", inGroup("meeting_points", group));
    }
}

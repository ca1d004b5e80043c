/*
 * Keeps one process-wide signed-in session and sends JSON requests over HTTPS to ORIGIN, renewing
 * the access token with a refresh token when needed. The first constructor loads the saved session
 * and device id from SecureStore; accept installs a session from a login or refresh reply, and
 * clearLocked wipes it. request copies the body and adjusts login and logout under the AUTH lock.
 * It then runs renew and wire on the instance's single worker thread and posts the result to the
 * main thread. An epoch from AUTH_EPOCH is captured at the start and re-checked with accepts
 * before each state change or callback, and every clear calls advance.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Read once from the system property rafiq.api.origin when the class loads; it is the base of
     * every request URL, the Origin header and the URL given to CookieManager.
     */
    public static final String ORIGIN = System.getProperty("rafiq.api.origin", "https://api.service.example");

    /**
     * status is the HTTP code, or 0 for an invalid request or a transport error; network is true
     * only in the transport case; code is the server's code field or empty.
     */
    public static final class Failure extends Exception {
        public final int status;
        public final boolean network;
        public final String message;
        public final String code;

        Failure(int status, boolean network, String message) {
            this(status, network, message, "");
        }

        Failure(int status, boolean network, String message, String code) {
            super(message);
            this.status = status;
            this.network = network;
            this.message = message;
            this.code = code;
        }
    }

    /**
     * Runs on the main thread. For a non-2xx reply both the parsed body and the error are passed;
     * on success error is null.
     */
    public interface Callback {
        void done(JSONObject data, Failure error);
    }

    // Session state is static, so every ApiClient instance shares it.
    private static final Object AUTH = new Object();
    /**
     * Held by renew so only one refresh runs at a time across all instances; AUTH is taken inside
     * it, never the other way round.
     */
    private static final Object REFRESH = new Object();
    private static final AuthEpoch AUTH_EPOCH = new AuthEpoch();
    /**
     * Set by the first constructor, so later instances reuse the static fields instead of
     * reloading them.
     */
    private static boolean loaded;
    private static String session = "";
    private static String refresh = "";
    private static String family = "";
    private static String device = "";
    /**
     * request_id of a refresh in progress; it is persisted before sending so a retry or a restart
     * reuses it, and accept empties it.
     */
    private static String rotation = "";
    /**
     * These three are epoch milliseconds, since accept multiplies the server's seconds by 1000.
     */
    private static long expires;
    private static long refreshExpires;
    private static long absoluteExpires;
    private static boolean remember;
    private static Runnable sessionListener;

    private final SecureStore store;
    private final int appVersion;
    /**
     * One thread per instance, so that instance's requests run one after another in submission
     * order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object CONNECTION = new Object();
    /**
     * Guarded by CONNECTION so close can disconnect it from another thread.
     */
    private HttpsURLConnection activeConnection;
    private volatile boolean closed;

    public ApiClient(Context context) {
        int versionCode = 0;
        // versionCode stays 0 if the lookup fails; it is sent as X-Rafiq-App-Version.
        try { versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; } catch (Exception ignored) {}
        appVersion = versionCode;
        store = new SecureStore(context);
        synchronized (AUTH) {
            if (!loaded) {
                loaded = true;
                try {
                    device = store.get("session-device61");
                    // A missing id, or one that is not 36 characters of lowercase hex and dashes,
                    // is replaced by a new random UUID and saved.
                    if (device == null || !device.matches("[a-f0-9-]{36}"))
                        store.put("session-device61", device = java.util.UUID.randomUUID().toString());
                    String raw = store.get("session");
                    if (raw != null) {
                        JSONObject session_json = new JSONObject(raw);
                        session = session_json.optString("cookie");
                        expires = session_json.optLong("expires");
                        refresh = session_json.optString("refresh");
                        family = session_json.optString("family");
                        rotation = session_json.optString("rotation");
                        refreshExpires = session_json.optLong("refresh_expires");
                        absoluteExpires = session_json.optLong("absolute_expires");
                        remember = session_json.optBoolean("remember");
                        // A cookie without the rafiq_v2= prefix and a 16 to 200 character token
                        // drops the whole saved session; any parse or store error does the same.
                        if (!session.matches("rafiq_v2=[A-Za-z0-9_-]{16,200}")) clearLocked();
                    }
                } catch (Exception ignored) { clearLocked(); }
            }
        }
    }

    /**
     * Example: expires 5 s ago, refreshExpires in a day and absoluteExpires in a week gives true,
     * because renew can still restore access.
     */
    public boolean hasSession() {
        synchronized (AUTH) {
            long now = System.currentTimeMillis();
            return !session.isEmpty() && (expires > now ||
                    (!refresh.isEmpty() && refreshExpires > now && absoluteExpires > now));
        }
    }

    /**
     * Empty once the access token has expired, even when it could still be refreshed.
     */
    public String cookie() {
        synchronized (AUTH) {
            return expires > System.currentTimeMillis() ? session : "";
        }
    }

    /** Identifier of the signed-in session: the family id, or the cookie when there is none. */
    public String sessionKey() {
        // hasSession takes AUTH again, which works because Java monitors are re-entrant.
        synchronized (AUTH) { return hasSession() ? (family.isEmpty() ? session : family) : ""; }
    }

    /**
     * Callers must hold AUTH. Beyond wiping memory and the saved copy it advances the epoch, so
     * pending work whose captured epoch then fails accepts stops; device is kept.
     */
    private void clearLocked() {
        session = refresh = family = rotation = "";
        absoluteExpires = refreshExpires = expires = 0;
        AUTH_EPOCH.advance();
        store.remove("session");
    }

    /**
     * Run on the main thread after a protected request ends with 401 and the session is cleared.
     */
    public void setSessionListener(Runnable listener) {
        synchronized (AUTH) { sessionListener = listener; }
    }

    public void clearSession() {
        synchronized (AUTH) { clearLocked(); }
    }

    /**
     * closed is set first so wire refuses new connections and queued work returns; shutdownNow
     * then interrupts the worker. Static session state is left as it is.
     */
    public void close() {
        closed = true;
        synchronized (CONNECTION) {
            if (activeConnection != null) activeConnection.disconnect();
            activeConnection = null;
        }
        worker.shutdownNow();
    }

    public void get(String path, Callback callback) { request("GET", path, null, callback); }
    public void post(String path, JSONObject body, Callback callback) { request("POST", path, body, callback); }

    static String path(String input) { return AppContract.apiPath(input); }

    private static final class Response {
        final int status;
        final JSONObject body;
        Response(int status, JSONObject body) { this.status = status; this.body = body; }
    }

    private JSONObject stored(String cookie, long expiresAt, String refreshToken, String familyId,
                              long refreshExpiresAt, long absoluteExpiresAt,
                              boolean rememberSession, String requestId) throws JSONException {
        return new JSONObject().put("cookie", cookie).put("expires", expiresAt)
                .put("refresh", refreshToken).put("family", familyId)
                .put("refresh_expires", refreshExpiresAt).put("absolute_expires", absoluteExpiresAt)
                .put("remember", rememberSession).put("rotation", requestId);
    }

    /**
     * Tokens are checked before any state changes: access must be 16 to 200 and refresh 40 to 200
     * URL-safe characters, and family_id must parse as a UUID.
     */
    private void accept(JSONObject session_json, long epoch) throws Exception {
        String access = session_json.getString("access_token");
        String refresh_token = session_json.getString("refresh_token");
        String family_id = session_json.getString("family_id");
        if (!access.matches("[A-Za-z0-9_-]{16,200}") ||
                !refresh_token.matches("[A-Za-z0-9_-]{40,200}"))
            throw new Failure(503, false, "بيانات الجلسة غير مكتملة.");
        java.util.UUID.fromString(family_id);
        long access_expires = session_json.getLong("access_expires_at") * 1000L;
        long refresh_expires = session_json.getLong("refresh_expires_at") * 1000L;
        long absolute_expires = session_json.getLong("absolute_expires_at") * 1000L;
        boolean keep = session_json.getBoolean("remember");
        synchronized (AUTH) {
            // A reply arriving after a clear or after close is discarded, so it cannot bring back
            // an ended session.
            if (!AUTH_EPOCH.accepts(epoch) || closed) return;
            // The saved copy is written before the fields, both under AUTH; rotation is reset
            // because the refresh it named is done.
            store.put("session", stored("rafiq_v2=" + access, access_expires, refresh_token,
                    family_id, refresh_expires, absolute_expires, keep, "").toString());
            session = "rafiq_v2=" + access;
            expires = access_expires;
            refresh = refresh_token;
            family = family_id;
            refreshExpires = refresh_expires;
            absoluteExpires = absolute_expires;
            remember = keep;
            rotation = "";
        }
        final String cookie = "rafiq_v2=" + access;
        // Remaining lifetime in whole seconds, floored at 0: expiry 90,500 ms away gives
        // Max-Age=90.
        final String value = cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" +
                Math.max(0, (access_expires - System.currentTimeMillis()) / 1000L);
        // The epoch is checked again on the main thread because a clear may have happened after
        // the post.
        main.post(() -> {
            synchronized (AUTH) {
                if (!AUTH_EPOCH.accepts(epoch)) return;
                try { CookieManager.getInstance().setCookie(ORIGIN, value); }
                catch (RuntimeException ignored) {}
            }
        });
    }

    /**
     * Throws Failure for a body that is not JSON, and IOException for transport errors, after
     * close, or for an oversize body.
     */
    private Response wire(String method, String path, JSONObject body,
                          String cookie) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        synchronized (CONNECTION) {
            if (closed) { connection.disconnect(); throw new IOException("closed"); }
            activeConnection = connection;
        }
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(12_000);
            // The assistant path gets 35 s to read, every other path 25 s.
            connection.setReadTimeout(path.equals("/api/v3/ai/assistant") ? 35_000 : 25_000);
            // Redirects are not followed, so a 3xx comes back as a non-2xx status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("X-Rafiq", "2");
            connection.setRequestProperty("User-Agent", "RafiqNative/V1 Android");
            connection.setRequestProperty("X-Rafiq-App-Version", String.valueOf(appVersion));
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null;
            // then the body counts as empty.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (input != null) {
                try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0;) {
                        output.write(buffer, 0, n);
                        // Checked after each write, so reading fails once more than 16,777,216
                        // bytes arrive, at most one 8,192-byte buffer past the limit.
                        if (output.size() > 16 * 1024 * 1024)
                            throw new IOException("Response too large");
                    }
                    text = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            JSONObject json;
            try {
                // An empty body becomes an empty object, so a bodiless 2xx reply still succeeds.
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException parse_error) {
                throw new Failure(status, false, "وصل رد غير متوقع. أعد المحاولة لاحقاً.");
            }
            return new Response(status, json);
        } finally {
            // Clears the slot only if it still holds this connection.
            synchronized (CONNECTION) { if (activeConnection == connection) activeConnection = null; }
            connection.disconnect();
        }
    }

    /**
     * Takes the error field, then message, then a default. For any 5xx, or text containing a URL,
     * Traceback, SQLException, /opt/, /app/, DB_ or API_KEY, a generic message replaces it; code
     * is kept.
     */
    private Failure failure(Response response) {
        String message = response.body.optString("error",
                response.body.optString("message", "تعذر إتمام الطلب"));
        if (response.status >= 500 || message.matches("(?s).*(https?://|Traceback|SQLException|/opt/|/app/|DB_|API_KEY).*"))
            message = "الخدمة غير متاحة مؤقتًا. أعد المحاولة بعد قليل.";
        return new Failure(response.status, false, message, response.body.optString("code"));
    }

    /**
     * Returns true when the access token is valid for over a minute, false when there is no
     * refresh token, and throws when the epoch changed, the client closed, the limits passed or
     * the server refused. before is the cookie that just got a 401; a token equal to it is
     * refreshed even if it looks fresh.
     */
    private boolean renew(long epoch, String before) throws Exception {
        synchronized (REFRESH) {
            // At most two refresh round trips; if the token is still not fresh after both, a 503
            // Failure follows.
            for (int attempt = 0; attempt < 2; attempt++) {
                JSONObject request;
                synchronized (AUTH) {
                    if (!AUTH_EPOCH.accepts(epoch) || closed) throw new IOException("identity changed");
                    // Example: expiry 45 s away is inside the 60 s margin, so a refresh is made
                    // although the token still works.
                    if (expires > System.currentTimeMillis() + 60_000 &&
                            (before == null || !session.equals(before))) return true;
                    if (refresh.isEmpty()) return false;
                    if (refreshExpires <= System.currentTimeMillis() ||
                            absoluteExpires <= System.currentTimeMillis())
                        throw new Failure(401, false,
                                "انتهت صلاحية تجديد الجلسة. سجّل الدخول مجددًا.",
                                "refresh_expired");
                    if (rotation.isEmpty()) {
                        String requestId = java.util.UUID.randomUUID().toString();
                        store.put("session", stored(session, expires, refresh, family,
                                refreshExpires, absoluteExpires, remember, requestId).toString());
                        rotation = requestId;
                    }
                    request = new JSONObject().put("refresh_token", refresh)
                            .put("device_id", device).put("request_id", rotation);
                }
                // Sent without a cookie and outside AUTH, so other threads are not blocked on the
                // network.
                Response response = wire("POST", "/api/v3/session/refresh", request, "");
                if (response.status < 200 || response.status >= 300) throw failure(response);
                accept(response.body.getJSONObject("session"), epoch);
                synchronized (AUTH) {
                    if (expires > System.currentTimeMillis() + 60_000) return true;
                    // Dropping before lets the second attempt accept any fresh token.
                    before = null;
                }
            }
            throw new Failure(503, false, "تعذر إكمال تجديد الجلسة. أعد المحاولة.");
        }
    }

    /**
     * Returns at once; the callback runs later on the main thread, or never if the client closes,
     * the epoch changes first or the worker rejects the task.
     */
    public void request(String method, String input_path, JSONObject input_body, Callback callback) {
        if (closed) return;
        final String path;
        final String wire_path;
        final JSONObject body;
        final String logout_cookie;
        final long request_epoch;
        final boolean login;
        final boolean logout;
        try {
            path = path(input_path);
            login = path.equals("/api/v3/login");
            logout = path.equals("/api/v3/logout");
            wire_path = logout ? "/api/v3/session/logout" : path;
            // Copying through a string leaves the caller's object unchanged when login or logout
            // fields are added.
            body = input_body == null ? null : new JSONObject(input_body.toString());
            synchronized (AUTH) {
                // Captured before the clear so the logout call still carries the session being
                // ended.
                logout_cookie = logout ? session : "";
                // Login and logout need a body; a null one throws here and the caller gets status
                // 0 with an invalid-request message.
                if (login) {
                    clearLocked();
                    body.put("device_id", device).put("session_protocol", 61);
                    if (!body.has("remember")) body.put("remember", true);
                }
                if (logout) {
                    body.put("refresh_token", refresh).put("device_id", device);
                    clearLocked();
                }
                // Read after any clear, so a login or logout runs under the new epoch.
                request_epoch = AUTH_EPOCH.current();
            }
        } catch (Exception error) {
            main.post(() -> {
                if (!closed) callback.done(null, new Failure(0, false, "طلب غير صالح"));
            });
            return;
        }
        try {
            worker.execute(() -> {
                long epoch = request_epoch;
                JSONObject data = null;
                Failure error = null;
                try {
                    synchronized (AUTH) { if (!AUTH_EPOCH.accepts(epoch) || closed) return; }
                    boolean protected_path =
                            !login && !logout && !wire_path.equals("/api/v3/config");
                    String cookie = "";
                    if (protected_path) {
                        // A false result, meaning no refresh token, is ignored and the request
                        // goes out with the cookie held.
                        renew(epoch, null);
                        synchronized (AUTH) { if (!AUTH_EPOCH.accepts(epoch)) return; cookie = session; }
                    }
                    Response response = wire(method, wire_path, body, logout ? logout_cookie : cookie);
                    // One retry: renew gets the refused cookie so it refreshes even if that token
                    // looks unexpired, then the request is sent again.
                    if (protected_path && response.status == 401 && renew(epoch, cookie)) {
                        synchronized (AUTH) { if (!AUTH_EPOCH.accepts(epoch)) return; cookie = session; }
                        response = wire(method, wire_path, body, cookie);
                    }
                    synchronized (AUTH) { if (!AUTH_EPOCH.accepts(epoch) || closed) return; }
                    // Set before the status check, so error callbacks for non-2xx replies also get
                    // the server's body.
                    data = response.body;
                    if (response.status < 200 || response.status >= 300)
                        throw failure(response);
                    // A login is only complete once accept installs the returned session; if that
                    // fails the callback gets the body with the error.
                    if (login) accept(response.body.getJSONObject("session"), epoch);
                } catch (Failure failure) {
                    error = failure;
                } catch (Exception network) {
                    error = new Failure(0, true,
                            "تعذر الاتصال الآمن. البيانات المنتظرة محفوظة وستُزامن عند عودة الاتصال.");
                }
                // A 401 that survived renewal ends the session; the epoch is re-read so this
                // request's own callback is still delivered.
                if (error != null && error.status == 401 && !login && !logout) {
                    synchronized (AUTH) {
                        if (!AUTH_EPOCH.accepts(epoch)) return;
                        clearLocked();
                        epoch = AUTH_EPOCH.current();
                    }
                    final long expired_epoch = epoch;
                    // The listener is read under AUTH but run outside it, and skipped if another
                    // clear happened before the main thread got here.
                    main.post(() -> {
                        final Runnable listener;
                        synchronized (AUTH) {
                            if (!AUTH_EPOCH.accepts(expired_epoch)) return;
                            listener = sessionListener;
                        }
                        if (listener != null) listener.run();
                    });
                }
                final long completed_epoch = epoch;
                final JSONObject final_data = data;
                final Failure final_error = error;
                // Drops the result if the client closed or the session changed while the post was
                // queued.
                main.post(() -> {
                    synchronized (AUTH) {
                        if (closed || !AUTH_EPOCH.accepts(completed_epoch)) return;
                    }
                    callback.done(final_data, final_error);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }
}

/*
 * A vertical layout that shows the live guide session page in a WebView, with a status label above
 * it. The constructor sets up the WebView and the session cookie, and loads the /live URL only
 * after the cookie write succeeds. The web client serves two bundled fonts and a bundled
 * stylesheet for fixed origin URLs, keeps navigation on the /live path, and injects the modern
 * script after each live page load. Camera and microphone requests from the page go through
 * grantOrAsk; when Android permissions are missing, the request waits in pending until the
 * activity passes the result to permission(int). pause, resume and close follow the host's
 * lifecycle, and the closed flag stops most callbacks from acting after teardown.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LiveSessionUi extends LinearLayout {
    private static final String MODERN_STYLE_PATH = "/rafiq-native-guide-modern36.css";
    /**
     * Request code passed to requestPermissions; permission(int) handles only results with this
     * code and returns false for others so the caller can route them elsewhere.
     */
    private static final int PERMISSION = 6402;
    private final Activity activity;
    private final WebView web;
    private final TextView loading;
    private final String modernCss;
    private final String modernScript;
    /**
     * The single page media request waiting on the system permission dialog; a newer request
     * denies it, and permission(int) or close clears it.
     */
    private PermissionRequest pending;
    /**
     * Set once by close and never reset; callbacks check it so they don't update the label, grant
     * media or load URLs after teardown.
     */
    private boolean closed;

    LiveSessionUi(Activity activity, ApiClient api, String group, String room, boolean assignedOnly) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setLayoutDirection(Localization.layoutDirection(activity));
        // Activity-private preferences: "dark" picks both background colors here, and
        // applyModernDesign reads it again together with "senior" on each page load.
        SharedPreferences pin = activity.getPreferences(Activity.MODE_PRIVATE);
        boolean dark = pin.getBoolean("dark", false);
        setBackgroundColor(dark ? 0xff24211b : 0xfff8f7f4);
        // asset returns "" on any failure; an empty string turns off the stylesheet interception
        // and the script injection instead of throwing.
        modernCss = asset("guide-modern.css");
        modernScript = asset("guide-modern.js");
        loading = RafiqDesign.label(activity, Localization.isFrench(activity)
                ? "Ouverture des séances du guide…"
                : "جارٍ فتح جلسات المرشد…", 14, RafiqDesign.muted(dark), false);
        loading.setPadding(dp(18), dp(12), dp(18), dp(12));
        addView(loading, new LayoutParams(-1, -2));

        web = new WebView(activity);
        web.setBackgroundColor(dark ? 0xff24211b : 0xfff8f7f4);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUserAgentString("RafiqNative/V1 WebRTC");
        settings.setSafeBrowsingEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requested = request.getUrl().toString();
                String bundledFont = bundledFontAsset(requested);
                // Fonts are checked first; if the asset can't be opened, returning null lets the
                // WebView fetch the URL from the network.
                if ("GET".equals(request.getMethod()) && bundledFont != null) {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cache-Control", "no-store");
                        headers.put("X-Content-Type-Options", "nosniff");
                        return new WebResourceResponse("font/ttf", null, 200, "OK", headers,
                                activity.getAssets().open(bundledFont));
                    } catch (IOException ignored) {
                        return null;
                    }
                }
                // Only an exact GET of ORIGIN plus MODERN_STYLE_PATH is answered locally; any
                // other request, or an empty stylesheet, falls through to the network.
                if (!"GET".equals(request.getMethod()) || !modernStyleUrl(requested) || modernCss.isEmpty()) return null;
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                return new WebResourceResponse("text/css", "UTF-8", 200, "OK", headers,
                        new ByteArrayInputStream(modernCss.getBytes(StandardCharsets.UTF_8)));
            }

            // Returning true cancels the navigation, so the view follows only URLs that pass
            // liveUrl and simply doesn't load any other link.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !liveUrl(request.getUrl().toString());
            }
            // Older callback signature, kept to the same rule.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !liveUrl(url); }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (!closed && liveUrl(url)) loading.setVisibility(VISIBLE);
            }
            // The design is applied again after every finished /live load, because each new
            // document starts without the injected script.
            @Override public void onPageFinished(WebView view, String url) {
                if (!closed && liveUrl(url)) {
                    loading.setVisibility(GONE);
                    applyModernDesign();
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the label; a failed subresource such as an
                // image is ignored.
                if (request.isForMainFrame() && !closed) {
                    loading.setText(Localization.isFrench(activity)
                            ? "Connexion indisponible. Vérifiez Internet puis réessayez."
                            : "تعذر فتح الاتصال المباشر. تحقق من الإنترنت ثم أعد المحاولة.");
                    loading.setVisibility(VISIBLE);
                    Toast.makeText(activity, loading.getText(), Toast.LENGTH_LONG).show();
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Runs on the UI thread because grantOrAsk reads and writes pending and calls
                // requestPermissions.
                activity.runOnUiThread(() -> grantOrAsk(request));
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pending == request) pending = null;
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is always refused and not retained, so the page is refused again on
                // its next request.
                callback.invoke(origin, false, false);
            }
        });
        addView(web, new LayoutParams(-1, 0, 1));
        // For example, group "g 1", room "r7" and assignedOnly true give ORIGIN +
        // "/live?group_id=g%201&scope=assigned&room_id=r7"; a null group gives an empty group_id,
        // and a null or empty room leaves room_id out.
        String url = AppContract.ORIGIN + "/live?group_id=" + Uri.encode(group == null ? "" : group)
                + (assignedOnly ? "&scope=assigned" : "")
                + (room == null || room.isEmpty() ? "" : "&room_id=" + Uri.encode(room));
        // The load waits for the cookie callback so the first request carries the session cookie;
        // if the write fails or the view was closed meanwhile, nothing loads and the loading label
        // stays.
        cookies.setCookie(AppContract.ORIGIN, api.cookie() + "; Path=/; Secure; HttpOnly; SameSite=Strict",
                ok -> { if (!closed && ok) web.loadUrl(url); });
    }

    private int dp(int value) { return RafiqDesign.dp(activity, value); }

    /**
     * Any parsing exception counts as not live; query and fragment are not compared, only the path
     * must equal "/live".
     */
    private boolean liveUrl(String raw) {
        try { return AppContract.trusted(raw) && "/live".equals(Uri.parse(raw).getPath()); }
        catch (Exception ignored) { return false; }
    }
    private boolean modernStyleUrl(String raw) {
        // Exact string comparison, so an added query string makes the URL fall through to the
        // network.
        return (AppContract.ORIGIN + MODERN_STYLE_PATH).equals(raw)
                && AppContract.trusted(raw);
    }

    private String bundledFontAsset(String raw) {
        if (!AppContract.trusted(raw)) return null;
        if ((AppContract.ORIGIN + "/rafiq-native-cairo39-regular.ttf").equals(raw))
            return "fonts/Cairo-Regular.ttf";
        if ((AppContract.ORIGIN + "/rafiq-native-cairo39-semibold.ttf").equals(raw))
            return "fonts/Cairo-SemiBold.ttf";
        return null;
    }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8; any exception yields ""
     * instead.
     */
    private String asset(String name) {
        try (InputStream input = activity.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) { return ""; }
    }

    private void applyModernDesign() {
        // The current URL is checked again because the page may have moved on since the load
        // finished.
        if (modernCss.isEmpty() || modernScript.isEmpty() || !liveUrl(web.getUrl())) return;
        JSONObject config = new JSONObject();
        try {
            config.put("french", Localization.isFrench(activity));
            config.put("dark", activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dark", false));
            config.put("large", activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior", false));
            config.put("reduced", !RafiqDesign.animations(activity));
            config.put("styleUrl", AppContract.ORIGIN + MODERN_STYLE_PATH);
        } catch (Exception ignored) { return; }
        // The script runs inside a function that takes the config object and first checks
        // location.pathname in the page itself; config is JSON text, so its values are inserted as
        // a literal.
        web.evaluateJavascript("(function(config){if(location.pathname!=='/live')return;" + modernScript + "})("
                + config.toString() + ");", null);
    }

    private void grantOrAsk(PermissionRequest request) {
        // Requests after close, or from an origin AppContract.trusted rejects, are denied
        // outright.
        if (closed || !AppContract.trusted(request.getOrigin().toString())) {
            request.deny();
            return;
        }
        List<String> missing = new ArrayList<>();
        // Any resource other than audio or video capture denies the whole request; for example,
        // audio plus protected media ID is refused entirely.
        for (String resource : request.getResources()) {
            String permission;
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) permission = Manifest.permission.RECORD_AUDIO;
            else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) permission = Manifest.permission.CAMERA;
            else { request.deny(); return; }
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // When every needed Android permission is already held,
        // AudioSessionCoordinator.releaseForLive runs and the request is granted at once.
        if (missing.isEmpty()) {
            AudioSessionCoordinator.releaseForLive();
            request.grant(request.getResources());
            return;
        }
        // Only one request can wait, so an older one is denied rather than left unanswered.
        if (pending != null) pending.deny();
        pending = request;
        activity.requestPermissions(missing.toArray(new String[0]), PERMISSION);
    }

    /**
     * Returns true whenever the code is this view's, even if no request was waiting, so the caller
     * knows the result was consumed.
     */
    boolean permission(int code) {
        if (code != PERMISSION) return false;
        PermissionRequest request = pending;
        pending = null;
        if (request == null) return true;
        // Starts false after close, so a late result always denies.
        boolean granted = !closed;
        for (String resource : request.getResources()) {
            // grantOrAsk passes on only audio or video requests, so any resource that isn't audio
            // maps to CAMERA; every mapped permission must now be granted, e.g. camera granted but
            // microphone refused denies the whole request.
            String permission = resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            AudioSessionCoordinator.releaseForLive();
            request.grant(request.getResources());
        } else request.deny();
        return true;
    }

    void pause() {
        if (closed) return;
        if (pending != null) return; // a permission request is still waiting for the user
        // Uses the page's pause hook when it exists, else falls back to its stop hook; if neither
        // is defined, nothing runs in the page.
        web.evaluateJavascript("window.rafiqLivePause65?window.rafiqLivePause65():window.rafiqLiveStop&&window.rafiqLiveStop()", null);
        web.onPause();
    }

    void resume() { if (!closed) web.onResume(); }

    /**
     * Repeated calls do nothing; the pending request is denied and the stop hook sent before
     * closed is set and the page is replaced with about:blank.
     */
    void close() {
        if (closed) return;
        if (pending != null) { pending.deny(); pending = null; }
        web.evaluateJavascript("window.rafiqLiveStop&&window.rafiqLiveStop()", null);
        closed = true;
        web.stopLoading();
        web.loadUrl("about:blank");
        removeView(web);
        // After the view is detached, destruction is delayed 150 ms on the main looper, leaving
        // time for the stop script and the blank load before the WebView is destroyed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> { web.removeAllViews(); web.destroy(); }, 150);
    }
}

/*
 * Holds the client-side rules for which origin, login roles, screens, API resources and offline
 * queue contents the app accepts. Each check is a static method that reads fixed tables: a role
 * list, a screen set and an endpoint set. Manager roles are delegated to ManagerAccess before any
 * table is consulted. Invalid input either yields false or throws IllegalArgumentException, and
 * callers must choose which behaviour applies.
 */
package dz.ahtravel.rafiq;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class AppContract {
    static final String ORIGIN = "https://app.example";
    private static final String[] ROLES = {"pilgrim", "guide", "family", "agency"};
    private static final Set<String> SCREENS = new HashSet<>(Arrays.asList(
            "home", "about", "rawdah", "qibla", "live", "companion", "services", "navigation",
            "sign-translation", "meeting-points", "quran", "daily-report", "trip-review", "trip", "hotel",
            "schedule", "help", "sos", "documents", "buses", "boarding", "chat", "notifications", "family", "album", "assistant", "locations", "content", "prayers", "profile", "users", "intelligence",
            "settings", "outbox"));
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList(
            "safety/status", "safety/consent", "session/refresh", "session/logout", "chat-delivery", "family-chat-delivery", "groups", "boarding-reset", "dashboard/state", "dashboard/member-move", "dashboard/account-state", "live", "live-action", "live-ice", "live-caption", "live-audio",
            "companion", "companion-action", "companion-image", "companion-media", "family-status",
            "family-chat", "family-chat-media", "family-chat-image", "family-chat-action",
            "chat-action", "chat-media", "updates", "ai/speech", "ai/transcribe", "ai/translate",
            "ai/status", "ai/assistant", "ai/sign", "ai/navigation-scene", "config", "sign-ocr", "meeting-points", "daily-report", "trip-review", "login", "logout", "me", "bootstrap", "users",
            "profile", "schedule", "schedule-ack", "documents", "document", "document-delete",
            "assistant", "help", "help-status", "chat", "chat-image", "notifications",
            "notification-read", "announce", "location", "location/status", "locations", "boarding",
            "qr", "family", "family-consent", "reassure", "album", "album-photo", "album-share",
            "album-delete", "intelligence", "buses"));

    /**
     * Accepts only an https URI for host app.example with no user info and the default or 443
     * port. Scheme and host are compared ignoring case.
     */
    static boolean trusted(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && "app.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            // A parse failure yields false, as does a null string, because the URI constructor
            // throws on null.
            return false;
        }
    }

    static String loginRole(int selectedIndex) {
        // The index follows ROLES order, so 0 gives pilgrim and 3 gives agency. Anything outside 0
        // to 3 throws.
        if (selectedIndex < 0 || selectedIndex >= ROLES.length) throw new IllegalArgumentException("Unknown role");
        return ROLES[selectedIndex];
    }

    static boolean mobileRole(String role) {
        return ManagerAccess.manager(role) || "pilgrim".equals(role) || "guide".equals(role) || "family".equals(role);
    }

    /** Decides whether the given role may open the given screen. */
    static boolean mayOpenScreen(String role, String screen) {
        if (ManagerAccess.manager(role)) return ManagerAccess.screen(screen);
        if (screen != null && screen.startsWith("admin-")) return false;
        // A role outside the mobile set can open only content, prayers or quran, and only when
        // that role is null or empty. Agency is always refused here.
        if (!mobileRole(role)) return (role == null || role.isEmpty()) && ("content".equals(screen) || "prayers".equals(screen) || "quran".equals(screen));
        if (!SCREENS.contains(screen)) return false;
        // A family role is limited to this fixed list, which applies in addition to the SCREENS
        // check above it.
        if ("family".equals(role)) return Arrays.asList("home", "family", "chat", "notifications", "settings", "about", "outbox").contains(screen);
        // The family and trip-review screens are for pilgrims only. Users, intelligence and
        // daily-report on the next line are for guides only.
        if (("family".equals(screen) || "trip-review".equals(screen)) && !"pilgrim".equals(role)) return false;
        if (("users".equals(screen) || "intelligence".equals(screen) || "daily-report".equals(screen)) && !"guide".equals(role)) return false;
        return true;
    }

    static String apiPath(String raw) {
        // Rejects any path that could split a request line or carry a fragment or backslash, and
        // caps the length at 16000 characters.
        if (raw == null || raw.length() > 16000 || raw.contains("\r") || raw.contains("\n")
                || raw.contains("#") || raw.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid API path");
        }
        // The prefix "/api/v3/" is 8 characters, so both "/api/v3/chat?x=1" and "chat?x=1" reach
        // the check as "chat?x=1". Both return "/api/v3/chat?x=1".
        String relative = raw.startsWith("/api/v3/") ? raw.substring(8) : raw;
        // The resource name is the part before any query string.
        int query = relative.indexOf('?');
        String resource = query < 0 ? relative : relative.substring(0, query);
        if (!ENDPOINTS.contains(resource)) throw new IllegalArgumentException("Unknown API resource");
        return "/api/v3/" + relative;
    }

    static void checkQueueSize(int count, String json) {
        // The size limit counts UTF-8 bytes rather than chars, so Arabic text counts at about two
        // bytes per letter against the 16 MiB cap.
        if (count > 100 || json.getBytes(StandardCharsets.UTF_8).length > 16 * 1024 * 1024)
            throw new IllegalArgumentException("قائمة الانتظار ممتلئة. زامن العمليات أو ألغ صوراً منتظرة قبل الإضافة.");
    }
    static boolean queueable(String key) {
        return key != null && Arrays.asList("help", "chat", "family-chat", "boarding", "album", "location").contains(key);
    }
}

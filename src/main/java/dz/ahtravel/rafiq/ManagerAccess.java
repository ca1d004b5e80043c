/*
 * Pure role checks on strings. Owner and administrator are managers. Agency plus pilgrim, guide
 * and family may log in. A manager may manage a non-manager but never itself, and only an owner
 * may manage another manager. Creation is limited to mobile roles, plus administrators created by
 * an owner. A null role or route id fails every check.
 */
package dz.ahtravel.rafiq;

import java.util.Arrays;
import java.util.List;

/** Role/login access rules. */
final class ManagerAccess {
    private static final List<String> MOBILE_LOGIN = Arrays.asList("pilgrim", "guide", "family");
    private static final List<String> ROUTES = Arrays.asList(
        "home", "admin-groups", "admin-people", "admin-more", "users", "services", "boarding", "buses",
        "schedule", "chat", "help", "notifications", "locations", "live", "meeting-points", "daily-report",
        "intelligence", "profile", "documents", "settings", "about", "outbox", "hotel"
    );
    static boolean manager(String role) { return "owner".equals(role) || "administrator".equals(role); }
    static boolean loginEntry(String role) { return "agency".equals(role) || MOBILE_LOGIN.contains(role); }
    static boolean canManage(String actorRole, String targetRole, boolean self) {
        // Examples: administrator on administrator gives false, owner on administrator gives true,
        // and anything with self true gives false.
        return manager(actorRole) && !self && (!manager(targetRole) || "owner".equals(actorRole));
    }
    static boolean canCreate(String actorRole, String targetRole) {
        return manager(actorRole) && (MOBILE_LOGIN.contains(targetRole) || ("owner".equals(actorRole) && "administrator".equals(targetRole)));
    }
    static boolean screen(String id) { return ROUTES.contains(id); }
    private ManagerAccess() {}
}

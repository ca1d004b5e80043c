/*
 * Raises a local notice when a pilgrim comes near a meeting point of their group.
 * rememberVerifiedBootstrap filters a bootstrap response down to valid, active points of the
 * user's groups. It caches them with a verification time in the user-scoped LocalStore. check,
 * called with a location fix, reads that cache and consent, then applies MeetingAlertPolicy's
 * freshness, entry and exit tests. Per-point inside and notified-day flags are kept in a separate
 * state record. check notices nothing until the cache has been written.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.location.Location;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeetingAlerts {
  /**
   * DAY is 86,400,000 ms. It is the stored lifetime of the points cache, and twice that is used
   * for the alert state.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  /**
   * Returns null when no user is saved or the JSON is unparsable, which both callers treat as "do
   * nothing".
   */
  private static JSONObject identity(Context context) {
    try {
      String raw = new SecureStore(context).get("last-user");
      return raw == null ? null : new JSONObject(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static LocalStore scoped(Context context, String userId) {
    LocalStore store = new LocalStore(context);
    store.scope(userId);
    return store;
  }

  /** Caches only current bootstrap points which reference the signed-in user's current groups. */
  static void rememberVerifiedBootstrap(Context context, JSONObject bootstrap) {
    JSONObject owner = identity(context);
    JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
    // Skips data carrying _cached_at, data for a different user than the saved identity, and
    // non-mobile roles. This way only a response for the signed-in user writes the cache.
    if (owner == null || user == null || bootstrap.has("_cached_at") ||
        !owner.optString("id").equals(user.optString("id")) ||
        !AppContract.mobileRole(user.optString("role"))) return;
    LocalStore store = scoped(context, user.optString("id"));
    JSONArray rows = bootstrap.optJSONArray("meeting_points");
    // A missing meeting_points array clears the cache instead of leaving older points in place.
    if (rows == null) {
      store.remove("meeting-points");
      return;
    }
    Set<String> groups = new HashSet<>();
    JSONArray sourceGroups = bootstrap.optJSONArray("groups");
    if (sourceGroups != null) {
      for (int index = 0; index < sourceGroups.length(); index++) {
        JSONObject group = sourceGroups.optJSONObject(index);
        if (group != null) groups.add(group.optString("id"));
      }
    }
    JSONArray clean = new JSONArray();
    // The 200 cap is tested before each row, so at most 200 points are stored.
    for (int index = 0; index < rows.length() && clean.length() < 200; index++) {
      JSONObject point = rows.optJSONObject(index);
      if (point == null || !point.optBoolean("active") || point.optString("id").isEmpty() ||
          !groups.contains(point.optString("group_id"))) continue;
      double lat = point.optDouble("lat", Double.NaN);
      double lng = point.optDouble("lng", Double.NaN);
      double radius = point.optDouble("radius_m", Double.NaN);
      // This is the same 50–1000 m range that enter requires. Version must be at least 1 because
      // it forms part of the alert key.
      if (!PlatformFeatures.valid(lat, lng) || !Double.isFinite(radius) || radius < 50 ||
          radius > 1000 || point.optInt("version") < 1) continue;
      try {
        clean.put(new JSONObject().put("id", point.optString("id"))
          .put("group_id", point.optString("group_id"))
          .put("title", point.optString("title", "نقطة التجمع"))
          .put("lat", lat).put("lng", lng).put("radius_m", radius)
          .put("version", point.optInt("version")));
      } catch (Exception ignored) { }
    }
    try {
      // verified_at is the write time. validFix refuses alerts once it is 24 h old, even if the
      // store still returns the record.
      store.put("meeting-points",
        new JSONObject().put("items", clean).put("verified_at", System.currentTimeMillis()),
        DAY);
    } catch (Exception ignored) { }
  }

  /** Notifies once on entering a meeting point and resets after a clear exit. */
  static synchronized void check(Context context, String userId, String groupId, Location location) {
    if (location == null || userId == null || userId.isEmpty() ||
        groupId == null || groupId.isEmpty()) return;
    JSONObject owner = identity(context);
    // Only a pilgrim whose id matches the saved identity gets alerts.
    if (owner == null || !userId.equals(owner.optString("id")) ||
        !"pilgrim".equals(owner.optString("role"))) return;
    LocalStore store = scoped(context, userId);
    JSONObject enabled = store.get("meeting-alert-consent");
    JSONObject cached = store.get("meeting-points");
    // A missing consent record counts as enabled; only an explicit enabled false stops alerts.
    if (enabled != null && !enabled.optBoolean("enabled") || cached == null ||
        !NearbyPlaces.enabled(context)) return;
    long now = System.currentTimeMillis();
    double accuracy = location.getAccuracy();
    // hasAccuracy is passed separately because getAccuracy returns 0 when the fix has no accuracy,
    // which would otherwise look perfect.
    if (!MeetingAlertPolicy.validFix(now, location.getTime(), accuracy, location.hasAccuracy(),
        cached.optLong("verified_at"))) return;
    if (!PlatformFeatures.valid(location.getLatitude(), location.getLongitude())) return;

    JSONObject state = store.get("meeting-alert-state");
    if (state == null) state = new JSONObject();
    JSONArray points = cached.optJSONArray("items");
    if (points == null) return;
    // The day comes from PrayerTimes.RIYADH, so each point notifies at most once per calendar day
    // in that zone.
    String day = LocalDate.now(PrayerTimes.RIYADH).toString();
    boolean changed = false;
    for (int index = 0; index < points.length(); index++) {
      JSONObject point = points.optJSONObject(index);
      if (point == null || !groupId.equals(point.optString("group_id"))) continue;
      // Hashing id:version means a new version of a point starts with fresh flags.
      String key = SecureStore.digest(point.optString("id") + ":" + point.optInt("version"));
      JSONObject row = state.optJSONObject(key);
      if (row == null) row = new JSONObject();
      double radius = point.optDouble("radius_m");
      double distance = PrayerTimes.distance(location.getLatitude(), location.getLongitude(),
        point.optDouble("lat"), point.optDouble("lng"));
      try {
        // Example: entering on day 1 sets inside. Leaving clears it. Returning the same day is
        // blocked by notified_day, and returning the next day notifies again.
        if (MeetingAlertPolicy.exited(distance, accuracy, radius) && row.optBoolean("inside")) {
          row.put("inside", false);
          state.put(key, row);
          changed = true;
        }
        if (row.optBoolean("inside") || day.equals(row.optString("notified_day")) ||
            !MeetingAlertPolicy.enter(distance, accuracy, radius)) continue;
        String measured = Instant.ofEpochMilli(location.getTime()).atZone(PrayerTimes.RIYADH)
          .format(DateTimeFormatter.ofPattern("HH:mm"));
        String body = Localization.format(context,
          "المسافة الجوية نحو %d م • الدقة ±%d م • آخر قياس %s.",
          Math.round(distance), Math.round(accuracy), measured) +
          "\n" + Localization.text(context,
          "هذا قرب تقريبي، ما يؤكدش الوصول أو الحضور. راجع تعليمات المرشد.");
        // The notice id derives from the point id and version, so a new version gets its own notice.
        boolean shown = NotificationReceiver.showAccountNotice(context, "rafiq_meetings",
          key.hashCode(), Localization.format(context, "قريب من نقطة التجمع: %s",
            point.optString("title")), body, false);
        // Flags change only when the notice was shown, so a refused notice is tried again on the
        // next fix.
        if (shown) {
          row.put("inside", true).put("notified_day", day);
          state.put(key, row);
          changed = true;
        }
      } catch (Exception ignored) { }
    }
    if (changed) {
      // Past 400 entries, only keys of points still in the cache survive. Keys for removed points
      // or old versions are dropped.
      if (state.length() > 400) {
        JSONObject kept = new JSONObject();
        for (int index = 0; index < points.length(); index++) {
          JSONObject point = points.optJSONObject(index);
          if (point == null) continue;
          String key = SecureStore.digest(point.optString("id") + ":" + point.optInt("version"));
          try {
            if (state.has(key)) kept.put(key, state.optJSONObject(key));
          } catch (Exception ignored) { }
        }
        state = kept;
      }
      // The state is written with DAY * 2 (172,800,000 ms), and only when something changed.
      store.put("meeting-alert-state", state, DAY * 2L);
    }
  }

  private MeetingAlerts() { }
}

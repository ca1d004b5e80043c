/*
 * Keeps per-account activity reminders in step with a verified bootstrap.
 * updateFromVerifiedBootstrap compares the new schedule with a stored baseline and posts at most
 * one summary notice for new, changed or cancelled activities starting within a day. It then
 * cancels every previous alarm, stores a fresh record and schedules the new alarms. receive
 * handles a fired alarm and shows its reminder once, and cancelAll clears everything. All three
 * share one record under CACHE (verified_at, baseline, alarms, announced), and they are
 * synchronized on the class so they do not interleave.
 */
package dz.ahtravel.rafiq;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleNotifications {
  private static final String CACHE = "activity-reminders";
  /**
   * 24 hours in milliseconds (86,400,000). It is both the window for "upcoming" change notices and
   * the lifetime passed when the reminder record is stored.
   */
  private static final long TTL = 24L * 60 * 60 * 1000;
  /**
   * Package-visible; every reminder intent built by alarm carries this action.
   */
  static final String ACTION = "dz.ahtravel.rafiq.ACTIVITY_REMINDER";

  private ScheduleNotifications() {}

  /**
   * Parses the account saved under "last-user" in SecureStore. A missing entry or unparsable JSON
   * gives null, and each entry point below then returns without doing anything.
   */
  private static JSONObject identity(Context context) {
    try {
      String raw = new SecureStore(context).get("last-user");
      return raw == null ? null : new JSONObject(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Each caller gets a fresh LocalStore, with scope called on the user id before CACHE is read or
   * written.
   */
  private static LocalStore store(Context context, String userId) {
    LocalStore store = new LocalStore(context);
    store.scope(userId);
    return store;
  }

  /**
   * Indexes schedule entries by id and drops null entries and entries with an empty id. On a
   * duplicate id the later entry wins, and a null array gives an empty map.
   */
  private static Map<String, JSONObject> items(JSONArray array) {
    Map<String, JSONObject> result = new HashMap<>();
    if (array == null) return result;
    for (int index = 0; index < array.length(); index += 1) {
      JSONObject item = array.optJSONObject(index);
      if (item != null && !item.optString("id").isEmpty()) result.put(item.optString("id"), item);
    }
    return result;
  }

  /**
   * Joins, one per line, the fields whose change counts as an edit. starts_at enters as the value
   * JourneyLogic.millis returns, not as raw text.
   */
  private static String semantic(JSONObject item) {
    return item.optString("group_id") + '\n' + item.optString("title") + '\n' +
        JourneyLogic.millis(item.optString("starts_at")) + '\n' + item.optString("location") + '\n' +
        item.optString("note") + '\n' + item.optString("status");
  }

  /**
   * A digest of id, version and the semantic fields. Editing any of them gives a new token, so the
   * item becomes a new alarm and a new key in announced.
   */
  private static String token(JSONObject item) {
    return SecureStore.digest(item.optString("id") + ':' + item.optInt("version") + ':' + semantic(item));
  }

  /**
   * The data URI embeds scope and token so intents for different tokens never compare equal, and
   * the request code is token.hashCode(). cancelRows rebuilds this exact intent to find an
   * existing alarm.
   */
  private static PendingIntent alarm(Context context, String scope, String token, int flags) {
    Intent intent = new Intent(context, NotificationReceiver.class).setAction(ACTION)
        .setData(Uri.parse("rafiq://activity/" + scope + '/' + token))
        .putExtra("scope", scope).putExtra("token", token);
    return PendingIntent.getBroadcast(context, token.hashCode(), intent,
        flags | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void cancelRows(Context context, String scope, JSONArray rows) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null || rows == null) return;
    for (int index = 0; index < rows.length(); index += 1) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null) continue;
      // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so rows that were never
      // scheduled are skipped rather than created.
      PendingIntent old = alarm(context, scope, row.optString("token"), PendingIntent.FLAG_NO_CREATE);
      if (old != null) {
        manager.cancel(old);
        // Also invalidates the PendingIntent itself, so a later FLAG_NO_CREATE lookup no longer
        // finds it.
        old.cancel();
      }
    }
  }

  /**
   * Runs after a bootstrap is verified. It does nothing unless the saved identity has the same id
   * as newBootstrap.user and that user has a mobile role.
   */
  public static synchronized void updateFromVerifiedBootstrap(
      Context context, JSONObject previousBootstrap, JSONObject newBootstrap) {
    JSONObject identity = identity(context);
    JSONObject newUser = newBootstrap == null ? null : newBootstrap.optJSONObject("user");
    if (identity == null || newUser == null || !identity.optString("id").equals(newUser.optString("id")) ||
        !AppContract.mobileRole(newUser.optString("role"))) return;
    MeetingAlerts.rememberVerifiedBootstrap(context, newBootstrap);
    String userId = identity.optString("id");
    String scope = SecureStore.digest(userId);
    LocalStore store = store(context, userId);
    JSONObject state = store.get(CACHE);
    JSONArray previousAlarms = state == null ? null : state.optJSONArray("alarms");
    Map<String, JSONObject> previousAlarmItems = new HashMap<>();
    if (previousAlarms != null) {
      for (int index = 0; index < previousAlarms.length(); index += 1) {
        JSONObject alarm = previousAlarms.optJSONObject(index);
        if (alarm != null) previousAlarmItems.put(alarm.optString("token"), alarm);
      }
    }
    // With no stored state, the caller's previousBootstrap serves as the baseline. A baseline for
    // another account counts as none, so a first sync or an account switch schedules alarms but
    // announces nothing.
    JSONObject baseline = state == null ? previousBootstrap : state.optJSONObject("baseline");
    JSONObject baselineUser = baseline == null ? null : baseline.optJSONObject("user");
    boolean sameAccountBaseline = baselineUser != null && userId.equals(baselineUser.optString("id"));
    JSONArray baselineSchedule = sameAccountBaseline ? baseline.optJSONArray("schedule") : null;
    Map<String, JSONObject> baselineItems = items(baselineSchedule);
    // Only items whose group_id appears in the new bootstrap's groups are kept, announced or
    // scheduled.
    Set<String> groupIds = new HashSet<>();
    JSONArray groups = newBootstrap.optJSONArray("groups");
    if (groups != null) {
      for (int index = 0; index < groups.length(); index += 1) {
        JSONObject group = groups.optJSONObject(index);
        if (group != null) groupIds.add(group.optString("id"));
      }
    }
    // Tokens announced by earlier syncs. Since a token changes with each edit, each distinct
    // version of an item is announced at most once.
    Set<String> announced = new HashSet<>();
    JSONArray oldAnnounced = state == null ? null : state.optJSONArray("announced");
    if (oldAnnounced != null) {
      for (int index = 0; index < oldAnnounced.length(); index += 1) announced.add(oldAnnounced.optString(index));
    }
    JSONArray nextAlarms = new JSONArray();
    JSONArray cleanSchedule = new JSONArray();
    JSONArray visibleChanges = new JSONArray();
    Set<String> changedTokens = new HashSet<>();
    long now = System.currentTimeMillis();
    JSONArray schedule = newBootstrap.optJSONArray("schedule");
    if (schedule != null) {
      for (int index = 0; index < schedule.length(); index += 1) {
        JSONObject item = schedule.optJSONObject(index);
        if (item == null || item.optString("id").isEmpty() || !groupIds.contains(item.optString("group_id"))) continue;
        cleanSchedule.put(item);
        String alarmToken = token(item);
        long starts = JourneyLogic.millis(item.optString("starts_at"));
        JSONObject before = baselineItems.get(item.optString("id"));
        boolean versionChanged = before != null && ReminderPolicy.changed(
            before.optInt("version"), item.optInt("version"), semantic(before), semantic(item));
        // An item qualifies if its new or its previous start lies within the next 24 hours. For
        // example, at 10:00, an activity moved from 09:00 tomorrow (23 h away) to next week still
        // qualifies through its old start.
        boolean upcomingNow = (starts > now && starts - now <= TTL) ||
            (before != null && JourneyLogic.millis(before.optString("starts_at")) > now &&
                JourneyLogic.millis(before.optString("starts_at")) - now <= TTL);
        // Only new items, or items that ReminderPolicy.changed reports, are announced. A cancelled
        // status picks the cancel message, a missing baseline entry picks the new-item message,
        // and anything else picks the changed message.
        if (sameAccountBaseline && upcomingNow && (before == null || versionChanged) && !announced.contains(alarmToken)) {
          String message = "cancelled".equals(item.optString("status"))
              ? "أُلغي نشاط في برنامج فوجك"
              : before == null ? "نشاط جديد في برنامج فوجك" : "تغيّر برنامج فوجك";
          String body = item.optString("title") + '\n' + time(context, starts) +
              ("cancelled".equals(item.optString("status"))
                  ? " — " + Localization.text(context, "ملغى")
                  : '\n' + item.optString("location")) +
              '\n' + Localization.text(context, "افتح البرنامج للاطلاع على آخر التفاصيل.");
          changedTokens.add(alarmToken);
          // At most three changes get a body in the notice, while changedTokens still counts every
          // one for the title and the closing hint.
          if (visibleChanges.length() < 3) {
            try {
              visibleChanges.put(new JSONObject().put("title", Localization.text(context, message))
                  .put("body", body));
            } catch (Exception ignored) {}
          }
        }
        // ReminderPolicy.at returning 0 means no reminder for this item. Alarms are capped at 80,
        // taken in schedule order.
        long at = ReminderPolicy.at(now, starts, item.optString("status"));
        if (at != 0 && nextAlarms.length() < 80) {
          // The notified flag carries over from the previous alarm with the same token, so an
          // unchanged item that was already reminded is not reminded again after a resync.
          JSONObject old = previousAlarmItems.get(alarmToken);
          try {
            nextAlarms.put(new JSONObject().put("token", alarmToken)
                .put("id", item.optString("id")).put("group_id", item.optString("group_id"))
                .put("title", item.optString("title")).put("location", item.optString("location"))
                .put("starts", starts).put("at", at)
                .put("notified", old != null && old.optBoolean("notified")));
          } catch (Exception ignored) {}
        }
      }
    }
    boolean noticeFailed = false;
    if (!changedTokens.isEmpty()) {
      // A single change reuses its own title. Five changes, for example, give the formatted count
      // title with 5, bodies for only the first three, and the line pointing to the remaining
      // updates.
      String title = changedTokens.size() == 1
          ? visibleChanges.optJSONObject(0).optString("title")
          : Localization.format(context, "تغيّر برنامج فوجك — %d أنشطة", changedTokens.size());
      StringBuilder body = new StringBuilder();
      for (int index = 0; index < visibleChanges.length(); index += 1) {
        JSONObject visible = visibleChanges.optJSONObject(index);
        if (visible != null) body.append(visible.optString("body")).append("\n\n");
      }
      if (changedTokens.size() > visibleChanges.length()) {
        body.append(Localization.text(context, "افتح البرنامج للاطلاع على بقية التحديثات."));
      }
      // On success the changes join announced. On failure the old baseline is kept below, so the
      // next sync finds the same differences and tries again.
      if (NotificationReceiver.showAccountNotice(context, "rafiq_schedule", 7341,
          title, body.toString(), false)) {
        announced.addAll(changedTokens);
      } else {
        noticeFailed = true;
      }
    }
    // Every previous alarm is cancelled before the new set is stored and scheduled, so alarms
    // whose token changed or vanished do not fire.
    cancelRows(context, scope, previousAlarms);
    JSONArray announcedArray = new JSONArray();
    int written = 0;
    // Only 300 tokens are written, and HashSet iteration order decides which ones are kept.
    for (String token : announced) {
      if (written++ < 300) announcedArray.put(token);
    }
    try {
      JSONObject newBaseline = noticeFailed ? baseline
          : new JSONObject().put("user", newUser).put("schedule", cleanSchedule);
      // verified_at is read later by receive to limit delivery and to compute the remaining
      // lifetime. If this write throws, the method returns before setting any alarm.
      store.put(CACHE, new JSONObject().put("verified_at", now).put("baseline", newBaseline)
          .put("alarms", nextAlarms).put("announced", announcedArray), TTL);
    } catch (Exception ignored) {
      return;
    }
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return;
    // Alarms already marked notified are not set again. RTC_WAKEUP with setAndAllowWhileIdle fires
    // at wall-clock time even while the device is idle, and a RuntimeException on one alarm does
    // not stop the rest.
    for (int index = 0; index < nextAlarms.length(); index += 1) {
      JSONObject alarm = nextAlarms.optJSONObject(index);
      if (alarm == null || alarm.optBoolean("notified")) continue;
      try {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.optLong("at"),
            alarm(context, scope, alarm.optString("token"), PendingIntent.FLAG_UPDATE_CURRENT));
      } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Handles a fired reminder. It acts only when the current identity has a mobile role, the
   * intent's scope equals the digest of that user id, ApiClient reports a session, and both the
   * reminder record and the stored bootstrap exist.
   */
  static synchronized void receive(Context context, Intent intent) {
    JSONObject identity = identity(context);
    if (identity == null || !AppContract.mobileRole(identity.optString("role"))) return;
    String userId = identity.optString("id");
    if (userId.isEmpty() || !SecureStore.digest(userId).equals(intent.getStringExtra("scope"))) return;
    ApiClient api = new ApiClient(context);
    boolean hasSession = api.hasSession();
    api.close();
    if (!hasSession) return;
    LocalStore store = store(context, userId);
    JSONObject state = store.get(CACHE);
    JSONObject bootstrap = store.get("bootstrap");
    if (state == null || bootstrap == null) return;
    // Group ids come from the bootstrap stored at delivery time, so reminders for groups no longer
    // listed are skipped.
    Set<String> groupIds = new HashSet<>();
    JSONArray groups = bootstrap.optJSONArray("groups");
    if (groups != null) {
      for (int index = 0; index < groups.length(); index += 1) {
        JSONObject group = groups.optJSONObject(index);
        if (group != null) groupIds.add(group.optString("id"));
      }
    }
    JSONArray alarms = state.optJSONArray("alarms");
    if (alarms == null) return;
    String token = intent.getStringExtra("token");
    long now = System.currentTimeMillis();
    for (int index = 0; index < alarms.length(); index += 1) {
      JSONObject alarm = alarms.optJSONObject(index);
      // Keeps only the row for the fired token that is not yet notified, and leaves the timing
      // decision to ReminderPolicy.mayDeliver.
      if (alarm == null || !alarm.optString("token").equals(token) ||
          alarm.optBoolean("notified") || !groupIds.contains(alarm.optString("group_id")) ||
          !ReminderPolicy.mayDeliver(now, alarm.optLong("starts"), state.optLong("verified_at"))) continue;
      // The notice id is token.hashCode(), the same value alarm uses as the request code.
      if (NotificationReceiver.showAccountNotice(context, "rafiq_schedule",
          token.hashCode(), Localization.format(context, "نشاط قريب: %s", alarm.optString("title")),
          time(context, alarm.optLong("starts")) + '\n' + alarm.optString("location") + '\n' +
              Localization.text(context, "حسب آخر برنامج تمت مزامنته. افتح رفيق للتأكد من آخر تعديل."),
          false)) {
        try {
          alarm.put("notified", true);
          // Saves the flag with whatever is left of the 24 h lifetime: a record verified 6 h ago
          // gets 18 h. Math.max keeps the lifetime at least 1 ms once the window has passed.
          store.put(CACHE, state, Math.max(1, TTL - (now - state.optLong("verified_at"))));
        } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Cancels the current account's stored alarms and removes its reminder record. Without a saved
   * identity that has an id, it does nothing.
   */
  public static synchronized void cancelAll(Context context) {
    JSONObject identity = identity(context);
    if (identity == null || identity.optString("id").isEmpty()) return;
    String userId = identity.optString("id");
    LocalStore store = store(context, userId);
    JSONObject state = store.get(CACHE);
    cancelRows(context, SecureStore.digest(userId), state == null ? null : state.optJSONArray("alarms"));
    store.remove(CACHE);
  }

  private static String time(Context context, long millis) {
    // A start of zero or less shows a fallback text. Otherwise the time is printed as day/month
    // hour:minute in the JourneyLogic.RIYADH zone, followed by a fixed label.
    if (millis <= 0) return Localization.text(context, "راجع وقت النشاط في البرنامج");
    return Instant.ofEpochMilli(millis).atZone(JourneyLogic.RIYADH)
        .format(DateTimeFormatter.ofPattern("dd/MM HH:mm")) + ' ' + Localization.text(context, "بتوقيت السعودية");
  }
}

/*
 * Handles a one-time review prompt per pilgrim group, due at the time ReviewPolicy derives from
 * the group's return date. sync stores the user id and groups as a snapshot in SecureStore. It
 * then either delivers past-due reminders at once through receive or sets an alarm that reaches
 * NotificationReceiver with ACTION. receive re-checks the owner, the snapshot (via latest), the
 * due time and two preference flags before showing the notice. The flags live in the
 * "review-reminders" preferences: one per token once shown, and "sent:owner:group" once a review
 * is submitted. restore replays sync from the snapshot.
 */
package dz.ahtravel.rafiq;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReviewReminder {
    static final String ACTION = "dz.ahtravel.rafiq.REVIEW";
    static long due(String returnDate) { return ReviewPolicy.due(returnDate); }
    /**
     * Because the return date is part of the token, a changed date gives a new token, so the old
     * date's shown flag no longer blocks it and latest rejects alarms built with the old date.
     */
    static String key(String owner, String group, String returnDate) { return SecureStore.digest(owner + ":" + group + ":" + returnDate); }
    static void sync(Context context, JSONObject payload) {
        JSONObject user = payload.optJSONObject("user");
        // Non-pilgrims return before the snapshot is written, leaving any earlier snapshot in
        // place.
        if (user == null || !"pilgrim".equals(user.optString("role"))) return;
        JSONArray groups = payload.optJSONArray("groups");
        if (groups == null) return;
        // The snapshot is written before the loop because receive, called inline for past-due
        // groups, validates against it through latest.
        try { new SecureStore(context).put("review-reminders", new JSONObject().put("user", user.optString("id")).put("groups", groups).toString()); } catch (Exception ignored) {}
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) continue;
            // The sent flag is keyed by the id from "last-user", not this payload's user id.
            if (group.optBoolean("review_submitted")) { sent(context, group.optString("id")); continue; }
            long due = due(group.optString("return_date"));
            if (due <= 0) continue;
            String token = key(user.optString("id"), group.optString("id"), group.optString("return_date"));
            if (context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean(token, false) || context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean("sent:" + user.optString("id") + ":" + group.optString("id"), false)) continue;
            Intent intent = new Intent(context, NotificationReceiver.class).setAction(ACTION).putExtra("owner", user.optString("id")).putExtra("token", token).putExtra("group", group.optString("id")).putExtra("at", due);
            // Future reminders use token.hashCode() as the request code with FLAG_UPDATE_CURRENT,
            // so a repeat sync updates the same pending broadcast's extras.
            if (due <= System.currentTimeMillis()) receive(context, intent);
            else { AlarmManager manager = context.getSystemService(AlarmManager.class); if (manager != null) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, PendingIntent.getBroadcast(context, token.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)); }
        }
    }
    static void receive(Context context, Intent intent) {
        String owner = intent.getStringExtra("owner"), token = intent.getStringExtra("token");
        // A missing "at" extra reads as Long.MAX_VALUE, so such an intent never passes the
        // due-time check.
        if (owner == null || token == null || !owner.equals(id(context)) || !latest(context, owner, intent.getStringExtra("group"), token) || intent.getLongExtra("at", Long.MAX_VALUE) > System.currentTimeMillis() || context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean(token, false) || context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean("sent:" + owner + ":" + intent.getStringExtra("group"), false)) return;
        // The token is marked only when showAccountNotice returns true, so a failed display can be
        // retried on a later sync or restore.
        if (NotificationReceiver.showAccountNotice(context, "rafiq_review", token.hashCode(), "كيف كانت رحلتك مع رفيق؟", "مرّ يوم على تاريخ العودة المسجل. افتح رفيق المعتمر وشارك تقييم رحلتك مع الإدارة.", false)) context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).edit().putBoolean(token, true).apply();
    }
    // True only if the token still matches the stored, unreviewed group for this owner.
    static boolean latest(Context context, String owner, String group, String token) {
        try {
            JSONObject saved = new JSONObject(new SecureStore(context).get("review-reminders"));
            if (!owner.equals(saved.optString("user"))) return false;
            JSONArray groups = saved.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i += 1) {
                JSONObject item = groups.optJSONObject(i);
                // The first group whose id matches decides; a submitted review or a token built
                // from a different return date gives false.
                if (item != null && item.optString("id").equals(group)) return !item.optBoolean("review_submitted") && token.equals(key(owner, group, item.optString("return_date")));
            }
        } catch (Exception ignored) {}
        return false;
    }
    /**
     * The rebuilt payload carries role "pilgrim" so sync's gate passes, and runs only when the
     * snapshot's user is still the last user.
     */
    static void restore(Context context) { try { JSONObject saved = new JSONObject(new SecureStore(context).get("review-reminders")); if (saved.optString("user").equals(id(context))) sync(context, new JSONObject().put("user", new JSONObject().put("id", id(context)).put("role", "pilgrim")).put("groups", saved.optJSONArray("groups"))); } catch (Exception ignored) {} }
    /**
     * Any failure yields an empty id, which matches no non-empty owner in receive.
     */
    static String id(Context context) { try { return new JSONObject(new SecureStore(context).get("last-user")).optString("id"); } catch (Exception ignored) { return ""; } }
    /**
     * Ignores the per-token shown flag and checks only that the due time has passed and no review
     * was recorded.
     */
    static boolean ready(Context context, String group, String returnDate) { long at = due(returnDate); return at > 0 && due(returnDate) <= System.currentTimeMillis() && !context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean("sent:" + id(context) + ":" + group, false); }
    static void sent(Context context, String group) { context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).edit().putBoolean("sent:" + id(context) + ":" + group, true).apply(); }
}

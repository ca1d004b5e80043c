/*
 * Routes the app's alarm and system broadcasts, keeps prayer-time alarms armed a few days ahead,
 * and posts local and server-driven notifications through one shared builder. onReceive passes
 * feature actions to their own receivers. It reschedules prayers from the city stored in the
 * "device" preferences, and on each prayer alarm it posts the alert and re-arms the schedule.
 * Server notices are handled per account: accountScope turns the signed-in user into a digest that
 * names both the seen-set preferences and the notification tag, and clearAccountNotifications
 * later uses that tag to remove them. Every posting path ends in the eight-argument show, which
 * checks the permission and the channel opt-out.
 */
package dz.ahtravel.rafiq;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationReceiver extends BroadcastReceiver {
    /**
     * CHANNEL is matched as a prefix in show, so any channel id from AdhanSettings that starts
     * with it gets the prayer channel name and AdhanSettings.configure.
     */
    private static final String CHANNEL = "rafiq_prayers", NOTICES = "rafiq_notices", PRAYER = "dz.ahtravel.rafiq.PRAYER";
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if ("dz.ahtravel.rafiq.AFTER_ADHAN".equals(intent.getAction())) { AdhanDua.receive(context, intent); return; }
        if ("dz.ahtravel.rafiq.REVIEW".equals(intent.getAction())) { ReviewReminder.receive(context, intent); return; }
        if ("dz.ahtravel.rafiq.ACTIVITY_REMINDER".equals(intent.getAction())) { ScheduleNotifications.receive(context, intent); return; }
        if ("dz.ahtravel.rafiq.STOP_SHARING".equals(intent.getAction())) { LocationSharingService.stopAll(context); return; }
        // After a package update only location sharing is restored, because the next line returns.
        // After a boot the code falls through, so the prayer schedule and review reminder are
        // rebuilt as well.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) LocationContinuity.restore(context);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
            || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
            || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            // An empty stored city means prayers were cancelled or never chosen, so no alarms are
            // re-armed.
            String city = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("prayer_city", "");
            if (!city.isEmpty()) schedulePrayers(context, city);
            ReviewReminder.restore(context);
            return;
        }
        if (PRAYER.equals(intent.getAction())) {
            // Ignore alarms scheduled for a city other than the stored one.
            if (!Objects.equals(intent.getStringExtra("city"), context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("prayer_city", ""))) return;
            // The city extra is already known to equal the stored city, which is why the
            // rescheduling below can use it directly.
            String name = intent.getStringExtra("name"), city = intent.getStringExtra("city");
            long occurrence = intent.getLongExtra("at", 0);
            String channel=AdhanSettings.channel(context);
            // The id mixes the prayer name with its scheduled time, so each occurrence gets its
            // own notification and does not replace the previous day's.
            int id=Math.abs((name+occurrence).hashCode());
            show(context, channel, id, Localization.format(context, "موعد %s — %s", Localization.text(context, name), Localization.text(context, PrayerTimes.cityName(city))), "تنبيه حسابي تقريبي بتوقيت السعودية؛ تحقّق من أذان المسجد.");
            AdhanDua.schedule(context, name, city, occurrence);
            // Keep the schedule rolling forward after each alarm fires.
            schedulePrayers(context, city);
        }
    }

    /**
     * Storing the city first is what lets the PRAYER branch of onReceive accept these alarms.
     * Rescheduling reuses the same request codes, and FLAG_UPDATE_CURRENT then updates the
     * existing pending intents instead of adding new ones.
     */
    public static void schedulePrayers(Context context, String city) {
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("prayer_city", city).apply();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // The Ramadan flag is passed to PrayerTimes.calculate.
        boolean ramadan = context.getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean("ramadan", false);
        // now is read once, so every entry in the three-day loop is compared against the same
        // moment.
        long now = System.currentTimeMillis();
        // Schedule the next three days, not one.
        LocalDate first = LocalDate.now(PrayerTimes.RIYADH);
        for (int day = 0; day < 3; day++) {
            LocalDate date = first.plusDays(day);
            // index counts every entry returned by calculate, including the skipped one, so each
            // entry keeps a fixed slot in the request code.
            int index = 0;
            for (Map.Entry<String,Long> prayer : PrayerTimes.calculate(date, city, ramadan).entrySet()) {
                // Request codes are eight slots per day. For example, epoch day 20000 gives 160000
                // plus the index, and the next day starts at 160008, so the days stay apart while
                // fewer than eight entries are returned. cancelPrayers rebuilds the same codes.
                int request = (int) ((date.toEpochDay() % 36500) * 8) + index;
                index++;
                if (prayer.getKey().equals("الشروق")) continue; // not a prayer
                Intent alarm = new Intent(context, NotificationReceiver.class).setAction(PRAYER)
                    .putExtra("name", prayer.getKey()).putExtra("city", city).putExtra("at", prayer.getValue());
                PendingIntent pending = PendingIntent.getBroadcast(context, request, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Only times more than 30 seconds away are armed, so a time that has just passed
                // does not fire again at once. setAndAllowWhileIdle lets the alarm fire while the
                // device is idle.
                if (prayer.getValue() > now + 30_000) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, prayer.getValue(), pending);
            }
        }
    }

    /** Cancels every prayer alarm schedulePrayers may have registered across
     *  a four-day horizon, and clears the stored city so a later BOOT
     *  can't reschedule them. */
    public static void cancelPrayers(Context context) {
        // The stored city is removed before any of the AlarmManager
        // early-returns below: if it survives, a BOOT broadcast (which
        // checks for a non-empty stored city) would reschedule.
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().remove("prayer_city").apply();
        // The codes here must match the formula in schedulePrayers. The Intent carries no extras,
        // and extras are ignored when Android matches pending intents, so it still finds alarms
        // that were created with name, city and time.
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) return;
        LocalDate first = LocalDate.now(PrayerTimes.RIYADH);
        for (int d = 0; d < 4; d++)
            for (int i = 0; i < 6; i++) {
                int r = (int) ((first.plusDays(d).toEpochDay() % 36500) * 8) + i;
                // FLAG_NO_CREATE returns null when no matching pending intent exists, so an empty
                // slot is skipped and nothing new is registered.
                PendingIntent pending = PendingIntent.getBroadcast(context, r, new Intent(context, NotificationReceiver.class).setAction(PRAYER), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pending != null) { manager.cancel(pending); pending.cancel(); }
            }
    }

    public static void showPrayerDua(Context context, int id, String dua) {
        show(context, "rafiq_dua_after_adhan", id, Localization.text(context, "دعاء بعد الأذان"), dua);
    }

    /**
     * Only notifications on the NOTICES channel are cancelled, and only the unscoped
     * "notification_seen" preferences are cleared. Per-account history is cleared by
     * clearAccountNotifications.
     */
    public static void clearServerNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            try {
                for (android.service.notification.StatusBarNotification enclosure : manager.getActiveNotifications()) {
                    if (NOTICES.equals(enclosure.getNotification().getChannelId())) manager.cancel(enclosure.getTag(), enclosure.getId());
                }
            } catch (RuntimeException ignored) {}
        }
        context.getSharedPreferences("notification_seen", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void showServerNotifications(Context context, JSONArray notices) {
        String scope = accountScope(context);
        // Without an account scope, notices are neither shown nor recorded as seen.
        if (notices == null || scope.isEmpty()) return;
        SharedPreferences preference = context.getSharedPreferences("notification_seen_" + scope, Context.MODE_PRIVATE);
        NotificationDeliveryHistory seen = new NotificationDeliveryHistory(preference.getStringSet("ids", java.util.Collections.emptySet()));
        for (int index=0; index<notices.length(); index++) {
            JSONObject record = notices.optJSONObject(index);
            if (record == null) continue;
            String id = record.optString("id");
            // revision turns the id, creation time, title and body into a delivery key. An empty
            // key causes the notice to be skipped.
            String delivery = NotificationDeliveryHistory.revision(id, record.optString("created_at"), record.optString("title"), record.optString("body"));
            if (delivery.isEmpty() || seen.alreadyDelivered(delivery)) continue;
            // isNull is checked first because optString on a JSON null returns the text "null".
            // Notices already read on the server are recorded as delivered but are never shown.
            if (!record.isNull("read_at") && !record.optString("read_at").isEmpty()) { seen.recordDelivered(delivery); continue; }
            String kind = record.optString("kind");
            if (kind.equals("chat")) {
                String userId = "";
                // If the stored user can't be read, the mute key falls back
                // to an empty user id.
                try { userId = new JSONObject(new SecureStore(context).get("last-user")).optString("id"); } catch (Exception ignored) {}
                if (context.getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean("chat-muted:" + userId + ":" + record.optString("group_id"), false)) {
                    // Muted groups are marked delivered without being shown.
                    seen.recordDelivered(delivery);
                    continue;
                }
            }
            // For example, kind "help" goes to rafiq_help_urgent. Another "help…" kind goes there
            // only with severity "important" and otherwise goes to rafiq_help_updates. A non-help
            // kind with severity "important" goes to rafiq_important unless it is "chat".
            boolean urgent = kind.equals("help") || kind.equals("help_escalation") || record.optString("severity").equals("important");
            String channel = kind.startsWith("help") ? (urgent ? "rafiq_help_urgent"
                    : "rafiq_help_updates") : kind.equals("chat") ? "rafiq_messages" : urgent ? "rafiq_important" : kind.equals("meeting") ? "rafiq_meetings" : NOTICES;
            // A notice is recorded only when show succeeds, so one blocked by permission or an
            // opt-out is tried again on a later call.
            if (showRemoteNotice(context, channel, id.hashCode(), record.optString("title", "رفيق"), record.optString("body", "إشعار جديد من المرافق أو الإدارة"), urgent, record))
                seen.recordDelivered(delivery);
        }
        // Replace the stored set with the history's current snapshot.
        preference.edit().putStringSet("ids", seen.snapshot()).apply();
    }

    /**
     * The scope is read again here, and it becomes the data URI and the tag
     * "rafiq-account:<scope>" that clearAccountNotifications matches.
     */
    private static boolean showRemoteNotice(Context context, String channel, int identifier, String title, String body, boolean urgent, JSONObject record) {
        String scope = accountScope(context);
        if (scope.isEmpty()) return false;
        // A unique data URI distinguishes two otherwise identical pending
        // intents and opens the app directly into the pressed alert.
        Intent opener = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setData(Uri.parse("rafiq://notice/" + scope + "/" + identifier))
            .putExtra("rafiq-scope", scope).putExtra("rafiq-kind", record.optString("kind"))
            .putExtra("rafiq-group", record.optString("group_id")).putExtra("rafiq-target", record.optString("target_id"))
            .putExtra("rafiq-peer", record.isNull("with_account") ? "" : record.optString("with_account"));
        return show(context, channel, identifier, title, body, urgent, "rafiq-account:" + scope, opener);
    }

    public static boolean showNearby(Context context, String name, long meters, long accuracy) {
        // Using the place name's hash as the id makes a repeat alert for the same place replace
        // the earlier one.
        return showAccountNotice(context, "rafiq_places", name.hashCode(), Localization.text(context, "مكان قريب (تقريبي): ") + name, Localization.format(context, "المسافة الجوية نحو %d م، دقة الهاتف ±%d م.", meters, accuracy) + " " + Localization.text(context, "افتح دليل الأماكن؛ هذا ليس إثبات دخول أو إرشاداً داخل المباني."), false);
    }

    public static boolean showLowBattery(Context context, int percent) {
        // The fixed id means each low-battery alert replaces the previous one.
        return showAccountNotice(context, "rafiq_battery", 7191, Localization.format(context, "بطارية هاتفك %d%% — اشحنه قريباً", percent), Localization.text(context, "الموقع والتواصل يحتاجان بطارية. اشحن هاتفك، وخلي رقم المرشد وبطاقة الفندق متاحين. هذا تنبيه من هاتفك أثناء المشاركة المفعّلة."), false);
    }

    /**
     * Returns false without posting when no account scope exists. The tag ties the notification to
     * the current account.
     */
    static boolean showAccountNotice(Context context, String channel, int identifier, String title, String body, boolean noisy) {
        String scope = accountScope(context);
        return !scope.isEmpty() && show(context, channel, identifier, title, body, noisy, "rafiq-account:" + scope);
    }

    /**
     * Title and body are passed through Localization.text here, and the notification carries no
     * tag.
     */
    private static void show(Context context, String channel, int id, String title, String body) {
        show(context, channel, id, Localization.text(context, title), Localization.text(context, body), false, null);
    }

    private static String accountScope(Context context) {
        try {
            String raw = new SecureStore(context).get("last-user");
            if (raw == null) return "";
            JSONObject user = new JSONObject(raw);
            String id = user.optString("id");
            // A missing id or a role rejected by AppContract.mobileRole gives an empty scope, and
            // so does any read or parse failure. An empty scope turns off every account-bound
            // notice.
            return id.isEmpty() || !AppContract.mobileRole(user.optString("role")) ? "" : SecureStore.digest(id);
        } catch (Exception ignored) { return ""; }
    }

    public static void clearAccountNotifications(Context context) {
        String scope = accountScope(context);
        if (scope.isEmpty()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) for (android.service.notification.StatusBarNotification item : manager.getActiveNotifications())
            if (("rafiq-account:" + scope).equals(item.getTag())) manager.cancel(item.getTag(), item.getId());
        // Clearing the seen set means showServerNotifications will treat this account's notices as
        // new the next time it runs.
        context.getSharedPreferences("notification_seen_" + scope, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static boolean show(Context context, String channel, int id, String title, String body, boolean noisy, String tag) { return show(context, channel, id, title, body, noisy, tag, null); }

    private static boolean show(Context context, String channel, int id, String title, String body, boolean noisy, String tag, Intent opener) {
        // Every channel honours the notification permission and the app-wide switch.
        if (android.os.Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        String name = channel.equals("rafiq_dua_after_adhan") ? "دعاء بعد الأذان"
            : channel.startsWith(CHANNEL) ? "تنبيهات الصلاة الحسابية" : channel.equals("rafiq_places") ? "تنبيهات أماكن تقريبية"
            : channel.equals("rafiq_schedule") ? "برنامج الرحلة وتذكير الأنشطة"
            : channel.startsWith("rafiq_help") ? "طلبات المساعدة والاستغاثة"
            : channel.equals("rafiq_messages") ? "رسائل الفوج والمرشد"
            : channel.equals("rafiq_meetings") ? "نقاط التجمع"
            : channel.equals("rafiq_battery") ? "بطارية الهاتف"
            : noisy ? "تنبيهات مهمة من الوكالة" : "تنبيهات الفوج";
        // The importance chosen from noisy applies when the channel is first created. Android
        // keeps the settings of a channel that already exists, so the saved channel is read back
        // below.
        NotificationChannel item = new NotificationChannel(channel, Localization.text(context, name), noisy ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        if (channel.startsWith(CHANNEL)) AdhanSettings.configure(context,item);
        manager.createNotificationChannel(item);
        // Respect the user's opt-out of this channel.
        NotificationChannel saved = manager.getNotificationChannel(channel);
        if (saved != null && saved.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The request code comes from the notification id, so alerts with different ids get
        // separate pending intents.
        PendingIntent pending = PendingIntent.getActivity(context, Math.abs(id), opener == null ? new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) : opener, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (title == null) title = "رفيق";
        if (body == null) body = "";
        // The title is cut to 150 characters and the body to 1500 before they are posted.
        String safeTitle = title.substring(0, Math.min(150, title.length()));
        String safeBody = body.substring(0, Math.min(1500, body.length()));
        // This public version replaces the content on a locked screen, because the real
        // notification is VISIBILITY_PRIVATE.
        Notification privateVersion = new Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.rafiq_mark68).setContentTitle(Localization.text(context, "رفيق المعتمر"))
            .setContentText(Localization.text(context, "عندك إشعار جديد")).build();
        try {
            manager.notify(tag, id, new Notification.Builder(context, channel).setSmallIcon(R.drawable.rafiq_mark68)
                .setContentTitle(safeTitle).setContentText(safeBody)
                .setStyle(new Notification.BigTextStyle().bigText(safeBody)).setContentIntent(pending).setAutoCancel(true)
                .setCategory(channel.equals("rafiq_messages") ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(privateVersion).build());
            // True means the notification was handed to the system. Callers use it to decide
            // whether to record a notice as delivered.
            return true;
        } catch (RuntimeException permissionRevoked) { return false; }
    }
}

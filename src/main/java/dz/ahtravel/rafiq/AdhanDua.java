/*
 * Works out when to post the after-Adhan dua notification and posts it once. schedule is called as
 * an Adhan plays: it sets an exact wake-up alarm whose time comes from PrayerMoment.duaAt, using
 * the current time and the sound length that duration measures and caches. The alarm carries the
 * city, the prayer time and the planned time back to receive. receive shows TEXT only if the city
 * still matches, the alarm is on time and this prayer has not been shown before. token ties the
 * alarm and the notification to one city and prayer.
 */
package dz.ahtravel.rafiq;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

/** Post-Adhan dua scheduler, timed by the measured Adhan audio length. */
final class AdhanDua {
    static final String ACTION = "dz.ahtravel.rafiq.AFTER_ADHAN";
    /**
     * Body text of the dua notification, passed as-is to NotificationReceiver.showPrayerDua.
     */
    static final String TEXT = "اللهم رب هذه الدعوة التامة والصلاة القائمة، آت محمدًا الوسيلة والفضيلة، وابعثه مقامًا محمودًا الذي وعدته.";

    static long duration(Context c) {
        SharedPreferences p = c.getSharedPreferences("device",0);
        String uri = p.getString("adhan_sound","default");
        // The cached length is reused only while the stored sound setting equals the setting it
        // was measured for, so changing the sound forces a new measurement.
        if (uri.equals(p.getString("adhan_duration_for","")))
            return p.getLong("adhan_duration_ms",2000);
        // Fallback of 2000 ms when the sound is silent, is not a content URI, or its metadata
        // cannot be read.
        long ms = 2000;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            Uri source = uri.equals("default") ? android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION) : uri.equals("silent") ? null : Uri.parse(uri);
            if (source != null && "content".equals(source.getScheme())) {
                mmr.setDataSource(c, source);
                long d = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Clamps to 2 s to 10 min, e.g. 1500 becomes 2000 and 900000 becomes 600000.
                ms = Math.max(2000, Math.min(600000, d));
            }
        } catch (Exception ignored) {
        } finally { try { mmr.release(); } catch (Exception ignored) {}
        }
        // Fallback values are cached too, so a failed read is not retried until the sound setting
        // changes.
        p.edit().putString("adhan_duration_for",uri).putLong("adhan_duration_ms",ms).apply();
        return ms;
    }

    static void schedule(Context c, String name, String city, long prayerAt) {
        if (!c.getSharedPreferences("device",0).getBoolean("dua_after_adhan",true)) return;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        long at = PrayerMoment.duaAt(System.currentTimeMillis(), duration(c));
        Intent i = new Intent(c, NotificationReceiver.class).setAction(ACTION)
            .putExtra("city", city).putExtra("name", name).putExtra("prayer", prayerAt).putExtra("at", at);
        // With the same request code and FLAG_UPDATE_CURRENT, scheduling the same city and prayer
        // again updates the pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(c, token(city, prayerAt), i,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    static int token(String city, long prayerAt) {
        // The same value is used as the PendingIntent request code and as the notification id.
        return (city + ":" + prayerAt).hashCode();
    }

    static void receive(Context c, Intent intent) {
        SharedPreferences p = c.getSharedPreferences("device",0);
        String city = intent.getStringExtra("city");
        long expectedAt = intent.getLongExtra("at", Long.MAX_VALUE);
        // Drops alarms for a city that is no longer the selected prayer city, or when the dua
        // option has been turned off since scheduling.
        if (!p.getBoolean("dua_after_adhan",true) || city == null
                || !city.equals(p.getString("prayer_city","")))
            return;
        long now = System.currentTimeMillis();
        // Accepts from 1 s early to 30 min late, e.g. with at=100000, now must lie between 99000
        // and 1900000.
        if (now < expectedAt - 1000 || now - expectedAt > 30 * 60 * 1000) return;
        // Per-prayer flag that stops a repeated alarm from showing the dua twice.
        String key = "dua:" + city + ":" + intent.getLongExtra("prayer",0);
        if (p.getBoolean(key, false)) return;
        NotificationReceiver.showPrayerDua(c, token(city, intent.getLongExtra("prayer",0)), TEXT);
        p.edit().putBoolean(key, true).apply();
    }
}

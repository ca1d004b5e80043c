/*
 * Robolectric tests of the prayer features: the times screen for Makkah, the next-prayer rule,
 * prayer alarms and their notices, the qibla bearing, a picked adhan sound and the dua switch.
 * Each test drives the app through Rafiq (start, tap, signIn, tray) and checks the screen or
 * notices against PrayerTimes, PrayerMoment and AdhanSettings. Alarms are not waited for: the
 * scheduled PendingIntent is fetched from the shadow AlarmManager and sent by hand, then tray
 * polls until the notice is posted. The alarm helper is shared with SettingsTest.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrayerTest {
    @Test
    public void theMakkahScreenShowsTheTimesComputedForToday() throws Exception {
        // Joined into one string so contains can match a whole line, and so the assertion message
        // shows the full screen.
        String shown = String.join("\n", Rafiq.start().tap("مواقيت الصلاة").tap("مكة المكرمة").texts());
        // The date is taken in PrayerTimes.RIYADH, not the host's zone, so the test computes the
        // same day the screen does.
        Map<String, Long> times = PrayerTimes.calculate(LocalDate.now(PrayerTimes.RIYADH), "makkah");
        // Every computed prayer must appear as its name, four spaces, then the formatted time.
        for (Map.Entry<String, Long> time : times.entrySet())
            assertTrue(shown, shown.contains(time.getKey() + "    " + PrayerTimes.format(time.getValue())));
    }

    @Test
    public void afterMaghribTheNextPrayerIsIshaAtItsRegularOffsetForTheShafiSchool() {
        long maghrib = PrayerTimes.calculate(LocalDate.now(PrayerTimes.RIYADH), "makkah").get("المغرب");
        // Passing the Maghrib instant itself asks for the prayer after Maghrib; the true flag
        // selects the regular Isha offset.
        PrayerMoment.Next next = PrayerMoment.next(maghrib, "makkah", true);
        assertEquals("العشاء", next.name);
        // 90 minutes is 90 × 60,000 = 5,400,000 ms added to the Maghrib time.
        assertEquals(maghrib + 90 * 60_000L, next.at);
    }

    @Test
    public void aPrayerAlarmPostsItsNoticeOnThePrayerChannel() throws Exception {
        // Grants POST_NOTIFICATIONS, without which no notice would reach the tray.
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().tap("مواقيت الصلاة").tap("مكة المكرمة").tap("تفعيل التنبيهات");
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The next scheduled alarm is fired at once instead of advancing the clock to its time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Notification notice = rafiq.tray(1).get(0);
        assertEquals(AdhanSettings.channel(RuntimeEnvironment.getApplication()), notice.getChannelId());
        assertTrue(notice.extras.getString(Notification.EXTRA_TITLE).contains("مكة المكرمة"));
    }

    @Test
    public void theQiblaScreenShowsTheBearingFromTheFix() throws Exception {
        Rafiq rafiq = Rafiq.start();
        // Called after start(), which grants location permission and enables location; the fix
        // must exist before the qibla screen opens.
        Rafiq.at(24.4672, 39.6111);
        rafiq.tap("مواقيت الصلاة").tap("مكة المكرمة").tap("القبلة");
        // The screen shows whole degrees, so the expected bearing is rounded the same way; 245.6
        // would show as 246.
        long bearing = Math.round(PrayerTimes.qibla(24.4672, 39.6111));
        String shown = String.join("\n", rafiq.texts());
        assertTrue(shown, shown.contains("الاتجاه " + bearing + "° من الشمال"));
    }

    /** The scheduled alarm whose intent has the action, or null. */
    static PendingIntent alarm(String action) {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Scans every scheduled alarm, not only the next, because a prayer alarm and a dua alarm
        // can be pending together; the first whose saved intent has the action wins.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm.operation;
        return null;
    }

    /** The Makkah prayer alarms are enabled and the next one goes off. */
    private static Rafiq prayerAlarm(Rafiq rafiq) throws Exception {
        // back() first leaves the settings screen the callers end on; from home the prayer screen
        // can be opened.
        rafiq.back().tap("مواقيت الصلاة").tap("مكة المكرمة").tap("تفعيل التنبيهات");
        alarm("dz.ahtravel.rafiq.PRAYER").send();
        rafiq.settle();
        return rafiq;
    }

    @Test
    public void aPickedAdhanSoundIsThePrayerNoticesSound() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "الإعدادات").tap("الإعدادات")
                .tap("صوت الأذان: الافتراضي").tap("اختر ملفاً صوتياً");
        byte[] sound = "ID3 adhan".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        Uri picked = Uri.parse("content://picker/adhan.mp3");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(sound));
        Activity activity = rafiq.activity();
        // Replies to the picker the activity launched, as if the user chose the file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        rafiq.waitFor("صوت الأذان: ملف صوتي");
        Notification notice = prayerAlarm(rafiq).tray(1).get(0);
        String channel = AdhanSettings.channel(RuntimeEnvironment.getApplication());
        assertEquals(channel, notice.getChannelId());
        // The expected file name is built from the SHA-256 hex of the bytes, so the same sound
        // always maps to the same name.
        String name = "adhan-" + AppUpdater.hex(java.security.MessageDigest.getInstance("SHA-256").digest(sound)) + ".mp3";
        assertEquals(Uri.parse("content://dz.ahtravel.rafiq.adhan/" + name), RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel(channel).getSound());
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "adhan/" + name).isFile());
    }

    @Test
    public void withTheDuaSwitchedOffNoDuaAlarmIsSet() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "الإعدادات").tap("الإعدادات").tap("دعاء بعد الأذان");
        // tray(1) waits until the prayer notice is posted, so any follow-up alarm would already be
        // scheduled when the assertion runs.
        prayerAlarm(rafiq).tray(1);
        assertNull(alarm("dz.ahtravel.rafiq.AFTER_ADHAN"));
    }
}

package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;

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
        String shown = String.join("\n", Rafiq.start().tap("مواقيت الصلاة").tap("مكة المكرمة").texts());
        Map<String, Long> times = PrayerTimes.calculate(LocalDate.now(PrayerTimes.RIYADH), "makkah");
        for (Map.Entry<String, Long> time : times.entrySet())
            assertTrue(shown, shown.contains(time.getKey() + "    " + PrayerTimes.format(time.getValue())));
    }

    @Test
    public void aPrayerAlarmPostsItsNoticeOnThePrayerChannel() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().tap("مواقيت الصلاة").tap("مكة المكرمة").tap("تفعيل التنبيهات");
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Notification notice = rafiq.tray(1).get(0);
        assertEquals(AdhanSettings.channel(RuntimeEnvironment.getApplication()), notice.getChannelId());
        assertTrue(notice.extras.getString(Notification.EXTRA_TITLE).contains("مكة المكرمة"));
    }

    @Test
    public void theQiblaScreenShowsTheBearingFromTheFix() throws Exception {
        Rafiq rafiq = Rafiq.start();
        Rafiq.at(24.4672, 39.6111);
        rafiq.tap("مواقيت الصلاة").tap("مكة المكرمة").tap("القبلة");
        long bearing = Math.round(PrayerTimes.qibla(24.4672, 39.6111));
        String shown = String.join("\n", rafiq.texts());
        assertTrue(shown, shown.contains("الاتجاه " + bearing + "° من الشمال"));
    }
}

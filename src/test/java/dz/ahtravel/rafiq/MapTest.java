package dz.ahtravel.rafiq;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static String expected(double lat, double lng, double toLat, double toLng) {
        return Localization.format(RuntimeEnvironment.getApplication(), "المسافة المباشرة نحو %d م، الاتجاه %d° من الشمال.",
                Math.round(PrayerTimes.distance(lat, lng, toLat, toLng)), Math.round(PrayerTimes.bearing(lat, lng, toLat, toLng)));
    }

    @Test
    public void aFixNearTheHaramGetsAWalkingRouteOnTheOfflineMap() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "وجهتي والكاميرا");
        Rafiq.at(21.4205, 39.8262);
        rafiq.tap("وجهتي والكاميرا").tap("مكة المكرمة").waitFor("اتبع المسار الأزرق");
        assertTrue(rafiq.texts().toString(), rafiq.texts().stream().anyMatch(text -> text.matches("\\d+ m")));
    }

    @Test
    public void aFixFarOutsideTheMapDataIsOutOfCoverage() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "وجهتي والكاميرا");
        Rafiq.at(21.5433, 39.1728);
        rafiq.tap("وجهتي والكاميرا").tap("مكة المكرمة").waitFor("الوجهة ظاهرة · موقعك خارج هذه المنطقة");
    }

    @Test
    public void theNavigatorShowsDistanceAndDirectionAndFollowsTheFix() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "نقاط التجمع");
        Rafiq.at(21.4190, 39.8262);
        rafiq.tap("نقاط التجمع").waitFor("اذهب إلى النقطة").tap("اذهب إلى النقطة")
                .waitFor(expected(21.4190, 39.8262, 21.4231, 39.8243));
        Rafiq.at(21.4300, 39.8300);
        rafiq.waitFor(expected(21.4300, 39.8300, 21.4231, 39.8243));
    }
}

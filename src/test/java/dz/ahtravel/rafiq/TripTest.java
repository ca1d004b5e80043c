/*
 * Robolectric tests that drive the app by its labels through the Rafiq helper: sign in with a
 * role, username, password and a label to wait for, then tap, type and wait for texts. Each test
 * then checks what the screen shows, the latest toast, or a collection read from Rafiq.server,
 * which the hotel test also takes offline.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    @Test
    public void theHotelCardShowsFromTheTripAndAgainOffline() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "فندقي");
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        store.scope("ahmed");
        // The loop settles at most 200 times and stops as soon as the store scoped to "ahmed"
        // holds a bootstrap entry, so the hotel card is opened only after a bootstrap has been
        // stored.
        for (int i = 0; i < 200 && store.get("bootstrap") == null; i++) rafiq.settle();
        rafiq.tap("فندقي");
        assertTrue(rafiq.texts().containsAll(java.util.List.of("الفندق: فندق دار التوحيد", "هاتف الفندق: +966125550100",
                "اتصل بالفندق", "التوجيه إلى الفندق", "خريطة الفندق")));
        // With the server offline and the stored bootstrap removed, the reopened card can be
        // filled neither by a new request nor from that entry, yet it must still show the address.
        Rafiq.server.offline(true);
        store.remove("bootstrap");
        rafiq.back().tap("فندقي");
        assertTrue(rafiq.texts().contains("العنوان: شارع إبراهيم الخليل، مكة المكرمة"));
    }

    @Test
    public void aGuidesNewMeetingPointIsListedForThePilgrim() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("مرشد", "youssef", "guide-2026", "نقاط التجمع")
                .tap("نقاط التجمع").waitFor("باب الملك فهد").tap("أضف نقطة تجمع")
                .type("اسم النقطة", "ساحة الساعة").type("خط العرض", "21.4189").type("خط الطول", "39.8257")
                .tap("حفظ").waitFor("ساحة الساعة");
        // The guide signs out and the pilgrim signs in during the same run, so the new point can
        // only reach the pilgrim's list through the server.
        rafiq.back().tap("الإعدادات").tap("تسجيل الخروج")
                .signIn("معتمر", "ahmed", "umrah-2026", "نقاط التجمع").tap("نقاط التجمع").waitFor("ساحة الساعة");
        assertTrue(rafiq.texts().contains("نبّهني عند الاقتراب من نقطة التجمع"));
    }

    @Test
    public void anEmptyOrInvalidFieldGetsTheFormsOwnError() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("مرشد", "youssef", "guide-2026", "نقاط التجمع")
                .tap("نقاط التجمع").tap("أضف نقطة تجمع").tap("حفظ");
        assertEquals("هذا الحقل مطلوب", ShadowToast.getTextOfLatestToast());
        // The field found by "150" gets 20, under the 50 to 1000 metre range, so the second save
        // fails on the radius and not on the three fields filled above.
        rafiq.type("اسم النقطة", "ساحة").type("خط العرض", "21.4").type("خط الطول", "39.8").type("150", "20").tap("حفظ");
        assertEquals("نطاق التنبيه بين 50 و1000 متر", ShadowToast.getTextOfLatestToast());
        // Neither refused save may add a point, so the server's meeting-point collection must
        // still hold exactly one.
        assertEquals(1, Rafiq.server.get("meeting_points").length());
    }

    @Test
    public void aHelpRequestReachesTheServerWithTheFix() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "فندقي").tap("مساعدة SOS")
                .tap("أحتاج مساعدة صحية").fix().waitFor("جديدة: 1 · قيد المتابعة: 0 · محلولة: 0");
        JSONObject sent = Rafiq.server.get("help").getJSONObject(0);
        assertEquals("medical", sent.getString("kind"));
        // The posted latitude must be 21.4225 to within 1e-6.
        assertEquals(21.4225, sent.getDouble("lat"), 1e-6);
        assertTrue(rafiq.texts().contains("طلب جديد"));
    }
}

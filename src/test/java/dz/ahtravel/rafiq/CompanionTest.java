/*
 * Tests the trip companion screens. A shared helper signs in with a role, opens the companion
 * screen and one of its sections, and waits for its refresh control. A guide's text-only post,
 * once reviewed and published, shows up for the pilgrim after a sign-out and sign-in. Opening the
 * history section leads to the place comparison. A decision post with no numbers is refused.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private static Rafiq companion(Rafiq rafiq, String roleTitle, String name, String password, String section) {
        return rafiq.signIn(roleTitle, name, password, "مرافقة الرحلة").tap("مرافقة الرحلة").tap(section)
                .waitFor("تحديث المشاركات");
    }

    @Test
    public void aGuidesBroadcastIsSeenByThePilgrim() throws Exception {
        // The guide publishes a text-only post, confirming the content and source review before it
        // goes out.
        Rafiq rafiq = companion(Rafiq.start(), "مرشد", "youssef", "guide-2026", "شرح المرشد").tap("إضافة مشاركة");
        rafiq.type("عنوان الشرح", "قصة بئر زمزم").type("النص الأصلي المراجع", "تفجرت زمزم لهاجر وإسماعيل.")
                .tap("متابعة").tap("نص فقط").waitFor("قصة بئر زمزم").tap("راجعت المحتوى والمصدر · نشر").waitFor("منشور", true);
        rafiq.back().tap("الإعدادات").tap("تسجيل الخروج");
        // After the account switch, the pilgrim's copy of the same section must show the new
        // title.
        companion(rafiq, "معتمر", "ahmed", "umrah-2026", "شرح المرشد").waitFor("قصة بئر زمزم");
    }

    @Test
    public void theHistorySectionOpensTheComparison() throws Exception {
        companion(Rafiq.start(), "معتمر", "ahmed", "umrah-2026", "تاريخ المكان").tap("افتح المقارنة التاريخية")
                .waitFor("باب الملك عبد العزيز بين الأمس واليوم").waitFor("استمع للشرح");
    }

    @Test
    public void anActionWithoutItsRequiredFieldGetsTheScreensMessage() throws Exception {
        Rafiq rafiq = companion(Rafiq.start(), "مرشد", "youssef", "guide-2026", "اختبر قرارك").tap("إضافة مشاركة")
                .waitFor("عمرة الفوج").tap("عمرة الفوج").type("الموقف", "زحام عند الباب").tap("متابعة");
        assertEquals("أدخل أعداداً صحيحة.", ShadowToast.getTextOfLatestToast());
        // The server's companion list still holds one entry, so the refused post was never sent.
        assertTrue(Rafiq.server.get("companion").length() == 1);
    }
}

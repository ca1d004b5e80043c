/*
 * Tests the rites guide and the Quran reader. Reading progress through the five stations must
 * survive leaving and reopening the guide. The reader must open on Al-Fatiha, turn pages, and jump
 * to a chosen ayah's page.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void theGuideShowsTheFiveStationsAndKeepsAStationRead() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "مناسكي").tap("مناسكي");
        // A fresh account shows all five stations and a read counter of zero out of five.
        assertTrue(rafiq.texts().toString(), rafiq.texts().containsAll(java.util.List.of("الإحرام", "الطواف", "السعي", "الحلق أو التقصير", "مراجعة الدليل", "0 / 5")));
        // Marking the first station read moves on to station 2; leaving and reopening the guide
        // must then show 1 / 5.
        rafiq.tap("قرأت هذه المحطة").waitFor("المحطة 2 من 5").back().back().tap("مناسكي");
        assertTrue(rafiq.texts().toString(), rafiq.texts().contains("1 / 5"));
    }

    @Test
    public void theReaderOpensOnAlFatihaAndTurnsToThePageOfAnAyah() throws Exception {
        // Page numbers are shown in Arabic-Indic digits, so the next page after Al-Fatiha is
        // labelled ٢.
        Rafiq rafiq = Rafiq.start().tap("القرآن").waitFor("الفاتحة").waitFor("١").tap("الصفحة التالية").waitFor("البقرة");
        assertTrue(rafiq.texts().contains("٢"));
        // Picking list entry 17 with ayah 1 must open Al-Kahf on page ٢٩٣.
        rafiq.tap("الفهرس والخيارات").tap("انتقل إلى آية").choose(17).type("رقم الآية", "1").tap("انتقال")
                .waitFor("سُورَةُ الكهف").waitFor("٢٩٣");
    }
}

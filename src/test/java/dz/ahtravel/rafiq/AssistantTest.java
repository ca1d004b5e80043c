/*
 * Drives the assistant screen through the Rafiq helper. Each test signs in as the pilgrim, waits
 * until the pilgrim's local store holds its bootstrap entry, and opens the assistant. It then
 * types a question and taps send, and checks the reply shown on screen. The offline test cuts the
 * fake server only after the screen is open, so the sign-in and bootstrap still come from the
 * server.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /**
     * Types into the field whose hint is the question prompt, then taps send, and returns what tap
     * returns so a wait can follow in the same chain.
     */
    private static Rafiq ask(Rafiq rafiq, String question) {
        return rafiq.type("اكتب سؤالك…", question).tap("إرسال");
    }

    private static Rafiq assistant() throws Exception {
        // Going online first lets the sign-in reach the fake server.
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "يا رفيق");
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        // The store is scoped to the pilgrim's account so that the bootstrap lookup below reads
        // the same entries the app writes.
        store.scope("ahmed");
        // Settles up to 200 times, stopping as soon as bootstrap data is stored, so that trip
        // answers such as the hotel name have data behind them; the loop ends without failing if
        // nothing arrives.
        for (int i = 0; i < 200 && store.get("bootstrap") == null; i++) rafiq.settle();
        return rafiq.tap("يا رفيق");
    }

    @Test
    public void aGreetingGetsThePersonaIntroduction() throws Exception {
        ask(assistant(), "السلام عليكم").waitFor(RafiqPersona.INTRO);
    }

    @Test
    public void whereIsMyHotelGetsTheTripAnswer() throws Exception {
        Rafiq rafiq = ask(assistant(), "وين الفندق؟");
        // The answer arrives asynchronously, so this polls up to 100 settles before asserting; the
        // assertion message lists every text shown, which helps when it fails.
        for (int i = 0; i < 100 && rafiq.texts().stream().noneMatch(text -> text.contains("فندق دار التوحيد")); i++) rafiq.settle();
        assertTrue(rafiq.texts().toString(), rafiq.texts().stream().anyMatch(text -> text.contains("فندق دار التوحيد")));
    }

    @Test
    public void offlineARitualQuestionGetsTheCorpusAnswer() throws Exception {
        Rafiq rafiq = assistant();
        Rafiq.server.offline(true);
        ask(rafiq, "كم شوط الطواف").waitFor("الطواف سبعة أشواط حول الكعبة تبدأ من الحجر الأسود وتنتهي عنده، والكعبة عن يسارك، ثم تصلي ركعتين خلف المقام إن تيسر.");
    }

    @Test
    public void anUrgentSosPhraseOffersTheSosAction() throws Exception {
        Rafiq rafiq = ask(assistant(), "أنا تائه").waitFor("مساعدة SOS");
        rafiq.tap("مساعدة SOS").waitFor("أنا تائه");
        assertTrue(rafiq.texts().contains("أحتاج مساعدة صحية"));
    }

    @Test
    public void aServerAnswersActionOpensThePhraseBook() throws Exception {
        ask(assistant(), "كيف أترجم عبارة للسائق؟").waitFor("العبارات والترجمة").tap("العبارات والترجمة")
                .waitFor("ترجمة النص بخدمة Android المحلية");
    }

    @Test
    public void anEmptyQuestionIsNotSent() throws Exception {
        Rafiq rafiq = assistant();
        List<String> before = rafiq.texts();
        ask(rafiq, "   ");
        // A question of only spaces must leave the screen's texts exactly as they were.
        assertEquals(before, rafiq.texts());
    }
}

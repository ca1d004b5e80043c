/*
 * Turns a spoken phrase into one of a fixed set of app actions by normalizing it and scanning for
 * whole-word keywords. route sends oversized, empty, negated or explanatory phrases to QUESTION,
 * then tests keyword groups in a fixed priority order where the first match wins. Both phrase and
 * keywords pass through normalize, so they are compared in the same folded form.
 */
package dz.ahtravel.rafiq;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Keyword-based voice command router for Arabic, Darja, French and English phrases. */
public final class VoiceIntent {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Matches a space-bounded "ما", up to three letter runs of 1 to 24 letters, then "ش" at a word
     * end, a split form the single-word list in negated cannot catch.
     */
    private static final Pattern DARJA_NEGATION = Pattern.compile("(?:^| )ما(?: ?[\\p{L}]{1,24}){0,3}ش(?: |$)");
    public enum Action { SOS, HOTEL, CALL_GUIDE, SCHEDULE, BUSES, DOCUMENTS, PRAYERS, RITUALS, QUESTION }
    private VoiceIntent() {}

    /**
     * Null gives an empty string. NFKD splits accented letters so mark removal drops diacritics,
     * and Arabic letter variants fold to one form; for example "Prière !" becomes "priere".
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String value = Normalizer.normalize(raw, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
        value = MARKS.matcher(value).replaceAll("").replace("ـ", "")
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا')
                .replace('ى', 'ي').replace('ة', 'ه');
        return SEPARATORS.matcher(value).replaceAll(" ").trim();
    }

    public static Action route(String raw) {
        if (raw == null || raw.length() > 1_000) return Action.QUESTION;
        String v = normalize(raw);
        // Negation and explanation run before any action, so "not lost" or "what is tawaf" yield
        // QUESTION.
        if (v.isEmpty() || negated(v) || explanatory(v)) return Action.QUESTION;
        // SOS is tested first, so "help me find the bus" still routes to SOS.
        if (hasAny(v,"ضايع","ضايعة","تائه","تائهة","تايه","تايهة","توهت","راني تالف","راني ضعت","انا ضعت","راني نضيع","عاونني","ساعدني","النجدة","نجدة","استغاثة","طوارئ","اسعاف","إسعاف","حالة طارئة","ضيق تنفس","نزيف شديد","sos","help me","i am lost","i m lost","im lost","emergency","je suis perdu","je suis perdue","au secours","urgence")) return Action.SOS;
        // A guide word alone is not enough; a calling word must also appear.
        if (hasAny(v,"مرشد","المرشد","للمرشد","بالمرشد","مرشدي","مرافق","المرافق","للمرافق","بالمرافق","مرافقي","guide","accompagnateur") && hasAny(v,"عيط","عيطي","عايط","اتصل","اتصلي","اتصال","كلم","رقم","هاتف","call","dial","phone","appelle","appeler","telephone","numero")) return Action.CALL_GUIDE;
        if (hasAny(v,"صلاة","الصلاة","الصلاوات","صلوات","قبلة","القبلة","اذان","الأذان","الفجر","الظهر","العصر","المغرب","العشاء","prayer","prayers","qibla","priere","prieres")) return Action.PRAYERS;
        if (hasAny(v,"وثيقة","الوثيقة","وثائقي","الوثائق","وثائق","مستنداتي","المستندات","ملفي","الملف الرقمي","جواز","الجواز","باسبور","الباسبور","تاشيرة","التاشيرة","تذكرتي","تذكرة","التذكرة","تذاكر","التذاكر","document","documents","passport","passeport","visa","ticket","billet","billets")) return Action.DOCUMENTS;
        if (hasAny(v,"حافلة","الحافلة","للحافلة","حافلتي","حافلات","الحافلات","باص","الباص","الباصات","لابيس","bus","buses","autocar")) return Action.BUSES;
        if (hasAny(v,"فندق","الفندق","للفندق","بالفندق","فندقي","الهوتيل","هوتيل","لوطيل","للوطيل","لوتيل","اوتيل","hotel","السكن")) return Action.HOTEL;
        if (hasAny(v,"برنامج","البرنامج","برنامجي","موعد","الموعد","مواعيد","المواعيد","نقطة التجمع","التجمع","وقتاش نخرجو","وقتاش نخرج","متي نخرج","schedule","timetable","programme","program","rendez vous")) return Action.SCHEDULE;
        if (hasAny(v,"مناسك","المناسك","دعاء","الدعاء","ادعية","الادعية","اذكار","الأذكار","طواف","الطواف","سعي","السعي","احرام","الاحرام","دليل العمرة","ritual","rituals","tawaf","dua","duas","invocations","rites")) return Action.RITUALS;
        return Action.QUESTION;
    }

    private static boolean negated(String v) {
        return hasAny(v,"لا","ليس","لست","مش","ماشي","بلا","ماتعيطش","متعيطش","متصلش","متبعثش","ما نحبش","ما بغيتش","ما نيش","ماني","مانيش","don t","dont","do not","not","never","without","pas","jamais","sans")
                || DARJA_NEGATION.matcher(v).find();
    }
    /**
     * Booking words such as "book" or "reserver" also count, so those phrases return QUESTION.
     */
    private static boolean explanatory(String v) {
        return hasAny(v,"ما معنى","ما معني","واش معنى","واش معني","وش معنى","اش معناها","ما هو","ما هي","ما الفرق","كيف يعمل","كيف يخدم","كيف استعمل","اشرح","اشرحلي","مثال","احجز","احجزلي","explain","what is","what are","how does","definition","difference","que signifie","c est quoi","comment fonctionne","reserver","reserve","book");
    }
    /**
     * Space padding means only whole words or word runs match: "bus" matches "the bus" but not
     * "autobus".
     */
    private static boolean hasAny(String v,String... terms) {
        String phrase = " " + v + " ";
        for (String term : terms) if (phrase.contains(" " + normalize(term) + " ")) return true;
        return false;
    }
}

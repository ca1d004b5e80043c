/*
 * Returns the fixed introduction when a message is a greeting or an identity question, and null
 * otherwise. The input is normalized so that diacritics, letter variants, case and punctuation
 * don't break an exact match against the phrase list.
 */
package dz.ahtravel.rafiq;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

/** Canned Rafiq introduction for greetings and identity questions. */
public final class RafiqPersona {
    public static final String INTRO =
            "مرحبا بيك! أنا يا رفيق، نرافقك في عمرتك ونعاونك في المناسك والسفر والوكالة وأماكن مكة والمدينة. واش حاب تعرف اليوم؟";

    private RafiqPersona() {}

    public static String reply(String raw) {
        if (raw == null) return null;
        // NFKC, lowercasing, removal of tashkeel and tatweel, unified alef forms, alef maqsura to
        // ya, and punctuation turned into spaces. "مرحبا، رفيق!" thus becomes "مرحبا رفيق", and
        // "Qui es-tu ?" becomes "qui es tu".
        String key = Normalizer.normalize(raw, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\u064b-\\u065f\\u0670\\u0640]", "")
                .replaceAll("[إأآٱ]", "ا").replace('ى', 'ي')
                .replaceAll("[^\\p{L}\\p{N}\\s]", " ")
                .trim().replaceAll("\\s+", " ");
        // Matching is exact on the whole normalized message, so a listed greeting followed by any
        // extra word returns null.
        return Arrays.asList("من انت", "من انتا", "شكون انت", "شكون نتا",
                "واش اسمك", "ما اسمك", "عرف بنفسك", "عرفني بنفسك",
                "اهلا", "اهلا رفيق", "السلام عليكم", "مرحبا", "مرحبا رفيق", "سلام",
                "bonjour", "qui es tu", "comment tu t appelles", "who are you",
                "what is your name", "hello", "hi").contains(key) ? INTRO : null;
    }
}

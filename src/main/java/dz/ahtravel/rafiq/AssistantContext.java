/*
 * Rewrites a bare follow-up, such as a request for a phone number, the way or a call, into a full
 * question based on the topic of the user's earlier questions. resolve first requires the
 * normalized input to equal one of the follow-up phrases exactly; otherwise it returns the trimmed
 * input unchanged. It then walks the recent questions from newest to oldest and takes the topic of
 * the first one that is not the same text, a thank-you or another follow-up. A known pairing of
 * follow-up and topic yields a canned question in French or Arabic, and anything else yields a
 * clarification prompt.
 */
package dz.ahtravel.rafiq;

import java.util.List;

/** Resolves short conversational follow-ups using the topic of recent questions. */
public final class AssistantContext {
    private enum Topic { HOTEL, GUIDE, BUS, MEETING, RITUALS, OTHER, AMBIGUOUS }

    /**
     * Result of resolve: the question to use, a prompt to show instead when non-empty, and whether
     * the question differs from the input.
     */
    public static final class Resolution {
        public final String question;
        public final String clarification;
        public final boolean changed;

        private Resolution(String question, String clarification, boolean changed) {
            this.question = question;
            this.clarification = clarification;
            this.changed = changed;
        }

        public boolean needsClarification() { return !clarification.isEmpty(); }
    }

    private AssistantContext() {}

    public static Resolution resolve(String input, List<String> recentQuestions, boolean french) {
        String original = input == null ? "" : input.trim();
        String q = VoiceIntent.normalize(original);
        // Inputs over MAX_QUESTION characters are returned untouched.
        if (original.length() > AssistantConversation.MAX_QUESTION) return new Resolution(original, "", false);
        // Each of the three kinds is matched against the whole normalized input, so one of these
        // phrases inside a longer sentence does not count.
        boolean contact = is(q, "ورقم الهاتف", "رقم الهاتف", "والتليفون", "التليفون", "son numero", "et le numero", "et le telephone", "the phone number");
        boolean way = is(q, "اعطيني الطريق", "واعطيني الطريق", "وريني الطريق", "والطريق", "الطريق", "montre le chemin", "et le chemin", "show the way");
        boolean call = is(q, "عيطلو", "عيط له", "اتصل به", "appelle le", "call him");
        if (!contact && !way && !call) return new Resolution(original, "", false);

        // OTHER remains when there is no history or every examined entry was skipped, and that
        // leads to the clarification prompt.
        Topic topic = Topic.OTHER;
        if (recentQuestions != null) {
            int checked = 0;
            // checked also counts skipped entries, so only the six newest questions are examined;
            // for example, six thank-yous in a row leave the topic as OTHER.
            for (int i = recentQuestions.size() - 1; i >= 0 && checked < 6; i--, checked++) {
                String prior = VoiceIntent.normalize(recentQuestions.get(i));
                if (prior.equals(q) || polite(prior) || followup(prior)) continue;
                topic = topic(prior);
                break;
            }
        }
        // Only these six pairings resolve. RITUALS, OTHER and AMBIGUOUS topics, and pairings such
        // as a call about the hotel, fall through to the clarification.
        if (contact && topic == Topic.HOTEL) return result(french ? "Quel est le numéro de téléphone de mon hôtel ?" : "رقم هاتف الفندق", original);
        if (contact && topic == Topic.GUIDE) return result(french ? "Quel est le numéro de mon guide ?" : "رقم هاتف المرشد", original);
        if (way && topic == Topic.HOTEL) return result(french ? "Ramène-moi à mon hôtel" : "رجعني للفندق", original);
        if (way && topic == Topic.BUS) return result(french ? "Point de rassemblement de mon bus" : "نقطة تجمع الحافلة", original);
        if (way && topic == Topic.MEETING) return result(french ? "Afficher les points de rencontre" : "افتح نقاط اللقاء", original);
        if (call && topic == Topic.GUIDE) return result(french ? "Appelle mon guide" : "اتصل بالمرشد", original);
        // The clarification keeps the original text with changed false, so callers check
        // needsClarification before sending anything.
        return new Resolution(original, french
            ? "Vous parlez de l’hôtel, du guide ou d’un point de rencontre ? Précisez pour que je vous aide avec la bonne information."
            : "تقصد الفندق، المرشد ولا نقطة اللقاء؟ وضّحلي باش نعطيك المعلومة الصحيحة.", false);
    }

    /**
     * changed compares the canned question with the trimmed input rather than assuming that a
     * rewrite happened.
     */
    private static Resolution result(String question, String original) {
        return new Resolution(question, "", !question.equals(original));
    }

    private static boolean is(String q, String... values) {
        for (String value : values) if (q.equals(VoiceIntent.normalize(value))) return true;
        return false;
    }

    private static boolean polite(String q) {
        return is(q, "شكرا", "شكراً", "صحيت", "بارك الله فيك",
            "merci", "thanks", "okay", "ok", "حسنا", "تمام");
    }

    /**
     * Must hold the same phrases as the three checks in resolve, so that an earlier follow-up is
     * skipped rather than read for its topic.
     */
    private static boolean followup(String q) {
        return is(q, "ورقم الهاتف", "رقم الهاتف", "والتليفون", "التليفون",
            "son numero", "et le numero", "et le telephone", "the phone number",
            "اعطيني الطريق", "واعطيني الطريق", "وريني الطريق", "والطريق", "الطريق",
            "montre le chemin", "et le chemin", "show the way", "عيطلو", "عيط له",
            "اتصل به", "appelle le", "call him");
    }

    /**
     * Matches whole words by padding with spaces, and also accepts the word with و attached in
     * front; in a normalized "where is the bus", "bus" matches but "omnibus" would not.
     */
    private static boolean has(String q, String... words) {
        String padded = " " + q + " ";
        for (String word : words) {
            String normalized = VoiceIntent.normalize(word);
            if (padded.contains(" " + normalized + " ") || padded.contains(" و" + normalized + " ")) return true;
        }
        return false;
    }

    /**
     * Counts how many topic groups the question mentions. A question naming both the guide and the
     * bus counts 2 and returns AMBIGUOUS, and one naming no group stays OTHER.
     */
    private static Topic topic(String q) {
        Topic found = Topic.OTHER;
        int count = 0;
        if (has(q, "فندق", "الفندق", "فندقي", "لوطيل", "hotel")) { found = Topic.HOTEL; count++; }
        if (has(q, "مرشد", "المرشد", "مرافق", "المرافق", "guide", "accompagnateur")) { found = Topic.GUIDE; count++; }
        if (has(q, "الحافلة", "حافلة", "حافلتي", "bus", "autocar")) { found = Topic.BUS; count++; }
        if (has(q, "نقطة اللقاء", "نقاط اللقاء", "التجمع", "point de rencontre", "rassemblement")) {
            found = Topic.MEETING; count++;
        }
        if (has(q, "المناسك", "عمرة", "العمرة", "الطواف", "السعي", "omra", "rites", "tawaf")) {
            found = Topic.RITUALS; count++;
        }
        return count > 1 ? Topic.AMBIGUOUS : found;
    }
}

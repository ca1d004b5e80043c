/*
 * Decides whether a question that VoiceIntent routes to SOS is urgent. urgent returns true when
 * the whole normalized text is a short plea such as help me, or when it contains one of the listed
 * distress phrases as whole words; any other SOS question returns false.
 */
package dz.ahtravel.rafiq;

/** Detects SOS requests that are clearly urgent. */
final class AssistantRouting {
    private AssistantRouting() {}

    static boolean urgent(String question) {
        if (VoiceIntent.route(question) != VoiceIntent.Action.SOS) return false;
        String term = VoiceIntent.normalize(question);
        // Padding with spaces lets a phrase at the start or end of the text match as a whole word.
        String padded = " " + term + " ";
        for (String phrase : new String[]{
                "ساعدني", "عاونني", "help me", "sos", "au secours"}) {
            if (term.equals(VoiceIntent.normalize(phrase))) return true;
        }
        String[] words = {
                "ضايع", "ضايعة", "تائه", "تائهة", "تايه", "تايهة",
                "توهت", "راني تالف", "راني ضعت", "انا ضعت", "راني نضيع",
                "النجدة", "نجدة", "استغاثة", "طوارئ", "اسعاف",
                "حالة طارئة", "ضيق تنفس", "نزيف شديد",
                "i am lost", "i m lost", "im lost", "emergency",
                "je suis perdu", "je suis perdue", "au secours", "urgence"
        };
        for (String word : words) {
            if (padded.contains(" " + VoiceIntent.normalize(word) + " ")) return true;
        }
        return false;
    }
}

/*
 * Static helpers for a traveller's screen. They turn an appointment time in epoch milliseconds
 * into French or Arabic countdown text, check coordinate ranges, test whether a string holds real
 * content, and supply a fixed phrase table.
 */
package dz.ahtravel.rafiq;

final class JourneyCompanion {
    static String countdown(long at, long now, boolean french) {
        // A non-positive time means no confirmed appointment, so this check must come before any
        // arithmetic.
        if (at <= 0) return french ? "Horaire non confirmé" : "الموعد غير محدد";
        long delta = at - now; if (delta < 0) return french ? "Horaire dépassé — consultez le programme" : "مر وقت الموعد — راجع البرنامج";
        // Round up to whole minutes so a pending appointment never shows as zero.
        long minutes = (delta + 59_999L) / 60_000L;
        // After rounding up, any remaining delta from 1 to 60,000 ms counts as 1 minute and lands
        // here. A delta of exactly 0 gives 0 minutes, which lands here too.
        if (minutes <= 1) return french ? "Rendez-vous maintenant" : "حان الموعد، راجع نقطة التجمع";
        // For example, a delta of 61,000 ms becomes (61,000 + 59,999) / 60,000 = 2, which prints
        // "Dans 2 min".
        if (minutes < 60) return french ? "Dans " + minutes + " min" : "بعد " + minutes + " دقيقة";
        // For example, 125 minutes prints as 2 h 5 min.
        if (minutes < 1_440) return french ? "Dans " + (minutes / 60) + " h " + (minutes % 60) + " min" : "بعد " + (minutes / 60) + " ساعة و" + (minutes % 60) + " دقيقة";
        // Days are whole days rounded down, so 2,879 minutes still shows 1 day.
        return french ? "Dans " + (minutes / 1_440) + " jour(s)" : "بعد " + (minutes / 1_440) + " يوم";
    }

    static boolean coordinates(double lat, double lng) {
        return Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    /**
     * The literal text "null" counts as absent, the same as null or whitespace.
     */
    static boolean present(String value) { return value != null && !value.trim().isEmpty() && !value.equals("null"); }

    // Each row: Arabic, English, French.
    static String[][] phrases() { return new String[][]{
        {"أنا تائه، أحتاج الاتصال بمرشدي.","I am lost. Please help me call my guide.","Je suis perdu. Aidez-moi à appeler mon guide."},
        {"أريد العودة إلى هذا الفندق.","Please take me to this hotel.","Je souhaite retourner à cet hôtel."},
        {"أحتاج مساعدة صحية، اتصل بمرشدي من فضلك.","I need medical assistance. Please call my guide.","J’ai besoin d’aide médicale. Appelez mon guide."},
        {"أين نقطة تجمع مجموعتي؟","Where is my group's meeting point?","Où est le point de rassemblement de mon groupe ?"},
        {"أين دورة المياه؟","Where is the restroom?","Où sont les toilettes ?"},
        {"من فضلك تحدث ببطء، أنا لا أفهم.","Please speak slowly. I do not understand.","Parlez lentement, s’il vous plaît. Je ne comprends pas."}
    };}

    private JourneyCompanion() {}
}

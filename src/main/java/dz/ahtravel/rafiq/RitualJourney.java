/*
 * Tracks which of five ritual stages are read as a bit mask, with bit i standing for stage i and
 * the arrays indexed by stage. Each helper clamps the stage and masks the raw value first, so
 * out-of-range input never sets stray bits.
 */
package dz.ahtravel.rafiq;

final class RitualJourney {
    static final int COUNT = 5;
    /**
     * Binary 11111, one bit for each of the five stages.
     */
    static final int ALL_READ = 31;
    static final String[] IDS = {"ihram", "tawaf", "sai", "trim", "complete"};
    static final String[] TITLES = {"الإحرام", "الطواف", "السعي", "الحلق أو التقصير", "مراجعة الدليل"};
    static final String[] ICONS = {"book", "pilgrim", "compass", "spark", "shield"};
    private RitualJourney() {}
    /**
     * Clamps out-of-range input, so -3 becomes 0 and 9 becomes 4.
     */
    static int stage(int value) { return Math.max(0, Math.min(COUNT - 1, value)); }
    static int markRead(int raw, int value) { return mask(raw) | (1 << stage(value)); }
    static int clearRead(int raw, int value) { return mask(raw) & ~(1 << stage(value)); }
    static boolean read(int raw, int value) { return (mask(raw) & (1 << stage(value))) != 0; }
    /**
     * For example, raw 21 (binary 10101) counts 3 stages read.
     */
    static int readCount(int raw) { return Integer.bitCount(mask(raw)); }
    static boolean allRead(int raw) { return mask(raw) == ALL_READ; }
    /**
     * Stage 4 maps to "respect" rather than its IDS entry "complete".
     */
    static String contentId(int value) { return stage(value) == 4 ? "respect" : IDS[stage(value)]; }
    static String duaId(int value) { return stage(value) == 0 ? "talbiyah" : stage(value) == 4 ? "general" : "quran201"; }
    // One bit per stage; negative values count as nothing read.
    static int mask(int raw) { return raw < 0 ? 0 : raw & ALL_READ; }
}

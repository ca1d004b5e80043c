/*
 * Static clamps for ritual state: step keeps an index within 0..count−1 (0 when count ≤ 0), and
 * counter bounds values to 0..7.
 */
package dz.ahtravel.rafiq;

/** Clamping rules for ritual steps and counters. */
final class RitualProgress {
    private RitualProgress() { }

    static int step(int current, int count) {
        return count > 0 ? Math.max(0, Math.min(count - 1, current)) : 0;
    }

    static int counter(int value) {
        return Math.max(0, Math.min(7, value));
    }

    static int add(int value, int delta) {
        // Summed as long, so add(Integer.MAX_VALUE, 1) saturates rather than wrapping, then clamps
        // to 7.
        long next = (long) value + delta;
        return counter((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, next)));
    }

    static boolean counted(String ritual) {
        return "tawaf".equals(ritual) || "sai".equals(ritual);
    }
}

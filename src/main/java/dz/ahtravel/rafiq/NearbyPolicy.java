package dz.ahtravel.rafiq;

/** Checks fix freshness, accuracy, distance and a one-day cooldown for a nearby-place alert. */
public final class NearbyPolicy {
    public static boolean eligible(long now, long fixTime, float accuracy, double distance,
                                   double allowance, long lastAlert) {
        // A fix may be at most 2 minutes old, or up to 30 s ahead for clock skew. Accuracy must
        // lie within 0 to 100.
        long age = now - fixTime;
        if (age > 120_000 || age < -30_000 || !Float.isFinite(accuracy)
                || accuracy < 0 || accuracy > 100) return false;
        if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(allowance)) {
            return false;
        }
        // The allowed distance is clamped to between 100 and 1000.
        double limit = Math.min(1_000, Math.max(100, allowance));
        // Alert once per 86,400,000 ms (24 h). A lastAlert of zero or less counts as never
        // alerted.
        return distance <= limit && (lastAlert <= 0 || now - lastAlert >= 86_400_000L);
    }
}

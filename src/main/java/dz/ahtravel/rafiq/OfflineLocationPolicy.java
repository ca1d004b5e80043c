package dz.ahtravel.rafiq;

/** Shared predicates for offline location caching and upload. */
public final class OfflineLocationPolicy {
    public static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private OfflineLocationPolicy() {}

    /**
     * An empty or null previous sample never matches.
     */
    public static boolean sameSample(String oldSample, String candidate) {
        return oldSample != null && !oldSample.isEmpty() && oldSample.equals(candidate);
    }

    // Accepts samples at most 30 s ahead of, or 2 min behind, the save time.
    public static boolean cacheable(long savedAt, long recordedAt) {
        long age = savedAt - recordedAt;
        return recordedAt > 0 && age >= -30_000 && age <= 120_000;
    }

    /**
     * Allows up to 2 min of clock skew into the future and 24 h of age.
     */
    public static boolean uploadable(long now, long recordedAt, boolean allowed) {
        long age = now - recordedAt;
        return allowed && recordedAt > 0 && age >= -120_000 && age <= MAX_AGE_MS;
    }
}

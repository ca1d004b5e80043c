/*
 * Tracks one user's access check so a verification counts only if it answers the latest query for
 * that same user. It stays visible for 30 seconds of local time afterwards.
 */
package dz.ahtravel.rafiq;

final class FamilyAccessWindow {
    static final long VALID_MS = 30_000;
    private long generation;
    private String owner = "";
    private long verifiedAt = -1;

    long begin(String userId) {
        owner = userId == null ? "" : userId; verifiedAt = -1;
        // Each begin clears earlier verification and returns a new generation, so replies to older
        // queries are rejected.
        return ++generation;
    }

    boolean accepts(long queryGeneration, String userId) {
        return !owner.isEmpty() && owner.equals(userId) && generation == queryGeneration;
    }

    boolean verified(long queryGeneration, String userId, long localTime) {
        if (!accepts(queryGeneration, userId) || localTime < 0) return false;
        verifiedAt = localTime; return true;
    }

    boolean visible(String userId, long localNow) {
        // Also false if the clock reads earlier than the verification time.
        return !owner.isEmpty() && owner.equals(userId) && verifiedAt >= 0
                && localNow >= verifiedAt && localNow - verifiedAt < VALID_MS;
    }

    /**
     * Bumping generation here also voids any query started before the reset.
     */
    void invalidate() { owner = ""; verifiedAt = -1; generation++; }
}

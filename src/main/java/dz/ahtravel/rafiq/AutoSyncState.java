/*
 * Tracks one sync run per session key and whether a cycle is in flight. It hands out generation
 * numbers that callers compare to reject stale replies. A cycle calls begin, checks accepts while
 * working, then calls finish, which turns the outcome into the next delay.
 */
package dz.ahtravel.rafiq;

/** One-at-a-time periodic synchronization with bounded delayed retry. */
final class AutoSyncState {
    static final long PERIOD_MS = 45_000L;
    static final long RECOVERY_MS = 1_500L;
    static final long FIRST_RETRY_MS = 15_000L;
    static final long MAX_RETRY_MS = 300_000L;

    private String session = "";
    /**
     * Advanced by start, stop and begin, so each invalidates every generation handed out before
     * it.
     */
    private long generation;
    private boolean active;
    private boolean inFlight;
    /**
     * Set when begin is refused during a cycle in flight; finish then returns RECOVERY_MS.
     */
    private boolean pending;
    private int failures;

    synchronized void start(String sessionKey) {
        String next = sessionKey == null ? "" : sessionKey;
        // A null or empty key acts as stop.
        if (next.isEmpty()) { stop(); return; }
        if (active && session.equals(next)) return;
        generation++;
        session = next;
        active = true;
        inFlight = false;
        pending = false;
        failures = 0;
    }

    synchronized void stop() {
        generation++;
        active = false;
        inFlight = false;
        pending = false;
        session = "";
        failures = 0;
    }

    synchronized boolean current(String sessionKey) {
        return active && sessionKey != null && !sessionKey.isEmpty()
                && session.equals(sessionKey);
    }

    synchronized boolean active() { return active; }

    synchronized long begin(String sessionKey) {
        if (!current(sessionKey)) return -1;
        if (inFlight) { pending = true; return -1; }
        inFlight = true;
        return ++generation;
    }

    synchronized boolean accepts(long value, String sessionKey) {
        return current(sessionKey) && inFlight && generation == value;
    }

    /** Finishes a generation and returns the next delay, or -1 when cancelled. */
    synchronized long finish(long value, String sessionKey, boolean ok) {
        if (!accepts(value, sessionKey)) return -1;
        inFlight = false;
        if (ok) failures = 0;
        else failures = Math.min(failures + 1, 6);
        if (pending) { pending = false; return RECOVERY_MS; }
        if (ok) return PERIOD_MS;
        // With failures capped at 6 and the shift at 5, one failure waits 15 s, two 30 s, four 120
        // s, five 240 s, and six or more 480 s, clipped to 300 s.
        long exponent = Math.min(5, failures - 1);
        return Math.min(MAX_RETRY_MS, FIRST_RETRY_MS * (1L << exponent));
    }
}

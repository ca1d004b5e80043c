package dz.ahtravel.rafiq;

/**
 * Delays are in milliseconds: 15 minutes before the start, and a 24-hour look-ahead and delivery
 * window.
 */
final class ReminderPolicy {
    static final long BEFORE_MS = 15 * 60 * 1000L;
    static final long HORIZON_MS = 24 * 60 * 60 * 1000L;
    private ReminderPolicy() {}
    // Reminder time for a scheduled start within the horizon, at least one second from now; 0 when none applies.
    static long at(long now, long start, String status) {
        return "scheduled".equals(status) && start > now && start - now <= HORIZON_MS ? Math.max(now + 1000L, start - BEFORE_MS) : 0L;
    }
    /**
     * Deliver only if the target is still ahead and the record is under 24 hours old; a clock
     * behind recordedAt also refuses.
     */
    static boolean mayDeliver(long now, long target, long recordedAt) {
        return target > now && recordedAt > 0 && now >= recordedAt && now - recordedAt < HORIZON_MS;
    }
    /**
     * Requires a strictly newer version and a different status.
     */
    static boolean changed(int oldVersion, int newVersion, String oldStatus, String newStatus) {
        return newVersion > oldVersion && !oldStatus.equals(newStatus);
    }
}

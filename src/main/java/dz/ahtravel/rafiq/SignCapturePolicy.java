/*
 * Gates camera-frame capture requests. open starts a generation with a short settle delay. begin
 * admits one request at a time, once the settle, backoff and interval deadlines have passed.
 * complete ends the request, growing backoff on a retryable failure or storing the frame hash on
 * success. Callers keep the generation number from open; pause bumps it so in-flight completions
 * are rejected.
 */
package dz.ahtravel.rafiq;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/** Pacing, backoff and duplicate-frame policy for sign capture requests. */
final class SignCapturePolicy {
    static final long MIN_INTERVAL_MS = 8_000L;
    static final long FIRST_SETTLE_MS = 500L;
    private long generation;
    private boolean active;
    private boolean busy;
    /**
     * -1 means no request has started, so delay ignores the minimum interval.
     */
    private long lastStart = -1L;
    private long readyAt;
    private long retryAt;
    private int failures;
    private byte[] lastFingerprint;

    synchronized long open(long now) {
        generation++;
        active = true;
        busy = false;
        readyAt = now + FIRST_SETTLE_MS;
        return generation;
    }

    synchronized void pause() {
        generation++;
        active = false;
        busy = false;
        clearFingerprint();
    }

    synchronized boolean accepts(long requested) {
        return active && requested == generation;
    }

    synchronized long delay(long now) {
        // Latest of the settle, backoff and interval deadlines; e.g. open at 1000 and begin at
        // 1500 make the next start allowed at 9500.
        long target = Math.max(readyAt, retryAt);
        if (lastStart >= 0) target = Math.max(target, lastStart + MIN_INTERVAL_MS);
        return Math.max(0L, target - now);
    }

    synchronized boolean begin(long requested, long now) {
        if (!accepts(requested) || busy || delay(now) > 0L) return false;
        busy = true;
        lastStart = now;
        return true;
    }

    synchronized boolean complete(long requested, long now, boolean retryable,
                                  byte[] fingerprint) {
        if (!accepts(requested) || !busy) return false;
        busy = false;
        if (retryable) {
            failures = Math.min(3, failures + 1);
            // Backoff doubles per consecutive failure, capped at three: 2, 4, then 8 seconds.
            // failures and retryAt carry over across open and pause.
            retryAt = now + (2_000L << (failures - 1));
        } else {
            failures = 0;
            retryAt = 0L;
            clearFingerprint();
            // Copied so later changes to the caller's array do not alter the stored hash; a null
            // leaves nothing to compare.
            lastFingerprint = fingerprint == null ? null : fingerprint.clone();
        }
        return true;
    }

    /**
     * Lets callers skip a frame whose hash matches the last successful one; retryable outcomes
     * never count as unchanged.
     */
    synchronized boolean unchanged(byte[] fingerprint, boolean retryable) {
        return !retryable && lastFingerprint != null && fingerprint != null
                && Arrays.equals(lastFingerprint, fingerprint);
    }

    private void clearFingerprint() {
        if (lastFingerprint != null) Arrays.fill(lastFingerprint, (byte) 0);
        lastFingerprint = null;
    }

    static byte[] fingerprint(byte[] yuv, int width, int height) {
        if (yuv == null || width < 1 || height < 1
                || (long) width * height > 2_500_000L
                || (long) width * height > yuv.length) {
            throw new IllegalArgumentException("Invalid camera frame");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Only the first width × height bytes are hashed, which in common YUV 4:2:0 layouts is
            // the luminance plane.
            digest.update(yuv, 0, width * height);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean hourlyLimit(int status, String message) {
        // A 429 counts as an hourly limit only when its message carries one of the listed phrases,
        // matched case-insensitively for the Latin ones.
        if (status != 429 || message == null) return false;
        return message.contains("لهذه الساعة")
                || message.contains("حد استعمال")
                || message.toLowerCase(Locale.ROOT).contains("hour")
                || message.toLowerCase(Locale.ROOT).contains("heure");
    }

    static boolean terminal(int status, String message) {
        // Lists the statuses treated as final. 502 and 503 count only with one of the listed
        // message phrases, and any status not listed, such as 500, returns false.
        return status == 400 || status == 401 || status == 403 || status == 404
                || status == 405 || status == 409 || status == 413
                || status == 415 || status == 423 || hourlyLimit(status, message)
                || ((status == 502 || status == 503) && message != null
                && (message.contains("راجع النموذج") || message.contains("المفتاح")
                || message.contains("الرصيد") || message.contains("التفعيل")
                || message.contains("غير مهيأة")));
    }
}

/*
 * Holds the size, duration and timing limits for short speech clips and longer voice notes, used
 * while recording and by AudioClipInspector when it checks a file.
 */
package dz.ahtravel.rafiq;

/** Limits and decisions for recorded audio clips. */
final class AudioClipPolicy {
    private AudioClipPolicy() {}

    static final long SPEECH_MAX_MS = 20000L;
    static final long NOTE_MAX_MS = 120000L;
    static final int SPEECH_MAX_BYTES = 800_000;
    static final int NOTE_MAX_BYTES = 2_097_152;

    static float speechRate(float requested) {
        // A NaN or infinite rate falls back to 1, and any other rate is clamped to 0.75 to 1.25;
        // for example, 2.0 becomes 1.25.
        if (!Float.isFinite(requested)) return 1.f;
        return Math.max(0.75f, Math.min(1.25f, requested));
    }

    static long elapsed(long started, long now) {
        // Returns 0 when the start was never set or the clock moved backwards.
        return started <= 0 || now < started ? 0 : now - started;
    }

    /** Elderly users receive a longer silence window after speech begins. */
    static boolean shouldFinish(long elapsed, long speechMs, boolean hasSpeech, boolean elderly) {
        // Always stops at the 20 s limit. Before that, it stops only after speech, once 1200 ms
        // have passed and speechMs reaches 1100, or 1700 for elderly users.
        return elapsed >= SPEECH_MAX_MS
            || (hasSpeech && elapsed >= 1200 && speechMs >= (elderly ? 1700 : 1100));
    }

    static boolean silenceTimeout(long elapsed, boolean hasSpeech) {
        return !hasSpeech && elapsed >= 9000;
    }

    /**
     * Duration gets 500 ms of slack above the maximum, so a 20400 ms speech clip passes but a
     * 20600 ms one does not. Voice notes need at least 1000 ms and speech clips 350 ms.
     */
    static boolean valid(long bytes, long durationMs, boolean voiceNote) {
        long maxBytes = voiceNote ? NOTE_MAX_BYTES : SPEECH_MAX_BYTES;
        long maxDuration = voiceNote ? NOTE_MAX_MS : SPEECH_MAX_MS;
        return bytes >= 200 && bytes <= maxBytes && durationMs >= (voiceNote ? 1000 : 350)
            && durationMs <= maxDuration + 500;
    }
}

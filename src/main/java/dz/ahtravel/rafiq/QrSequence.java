package dz.ahtravel.rafiq;

import java.util.LinkedHashSet;

/** QR token dedupe that allows one token in flight at a time. */
public final class QrSequence {
    private final LinkedHashSet<String> handled = new LinkedHashSet<>();
    private String held = "", pending = "";
    private long lastSeen;

    /** Returns true only when a new valid token may be dispatched now. */
    public boolean offer(String raw, long now) {
        // A frame with no code releases the held token once 900 ms have passed since it was last
        // seen, so the same code can be offered again.
        if (raw == null) {
            if (now - lastSeen >= 900) held = "";
            return false;
        }
        // While a token is pending, every offer is rejected and lastSeen is not refreshed.
        if (!QrScanPolicy.validToken(raw) || !pending.isEmpty()) return false;
        if (raw.equals(held)) {
            lastSeen = now;
            return false;
        }
        held = raw;
        lastSeen = now;
        // Handled tokens still become held but are never dispatched again.
        if (handled.contains(raw)) return false;
        pending = raw;
        return true;
    }

    public boolean held(String raw) { return held.equals(raw); }
    public boolean waiting() { return !pending.isEmpty(); }
    public boolean handled(String raw) { return handled.contains(raw); }

    /** @param acknowledged whether the token is remembered as handled. */
    public boolean complete(String raw, boolean acknowledged) {
        // Only the pending token can complete. An unacknowledged token stays out of handled, so it
        // can be dispatched again after it is released.
        if (!pending.equals(raw) || pending.isEmpty()) return false;
        if (acknowledged) {
            // Keeps at most 512 handled tokens by evicting the oldest inserted.
            if (handled.size() >= 512) handled.remove(handled.iterator().next());
            handled.add(raw);
        }
        pending = "";
        return true;
    }
}

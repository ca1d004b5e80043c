/*
 * Remembers which notification revisions have already been delivered, in a set capped at 500
 * entries. revision turns four identifying fields into a "v2:"-prefixed SHA-256 hex key.
 * recordDelivered moves a key to the newest position and evicts the oldest keys beyond the cap.
 * The constructor reloads persisted keys, and snapshot returns a copy in oldest-first order so it
 * can be persisted.
 */
package dz.ahtravel.rafiq;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Bounded set of notification revisions that have already been delivered.
 */
final class NotificationDeliveryHistory {
    static final int LIMIT = 500;
    /**
     * Iteration order is oldest first, which is what eviction and snapshot rely on.
     */
    private final LinkedHashSet<String> delivered = new LinkedHashSet<>();

    NotificationDeliveryHistory(Collection<String> persisted) {
        if (persisted == null) return;
        for (String revision : persisted) {
            // Only v2 revisions are kept.
            if (revision != null && revision.matches("v2:[a-f0-9]{64}")) recordDelivered(revision);
        }
    }

    static String revision(String id, String audience, String contentId, String localeVersion) {
        // A blank id yields "", which alreadyDelivered treats as not delivered and recordDelivered
        // rejects.
        if (id == null || id.trim().isEmpty()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : new String[] {id, audience, contentId, localeVersion}) {
                // A null part is hashed as an empty string, so null and "" give the same revision.
                byte[] bytes = (part == null ? "" : part).getBytes(StandardCharsets.UTF_8);
                // Length-prefix fields so their boundaries cannot collide.
                digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
                digest.update((byte) ':');
                digest.update(bytes);
            }
            StringBuilder revision = new StringBuilder("v2:");
            for (byte value : digest.digest()) {
                // The 32 digest bytes become 64 lowercase hex digits, which matches the pattern
                // that recordDelivered checks.
                revision.append(String.format(Locale.ROOT, "%02x", value));
            }
            return revision.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    boolean alreadyDelivered(String revision) {
        return revision != null && !revision.isEmpty() && delivered.contains(revision);
    }

    void recordDelivered(String revision) {
        if (revision == null || !revision.matches("v2:[a-f0-9]{64}")) return;
        // Removing the key and adding it again moves an existing key to the newest position. With
        // 501 entries, the loop below then drops the oldest one.
        delivered.remove(revision);
        delivered.add(revision);
        while (delivered.size() > LIMIT) delivered.remove(delivered.iterator().next());
    }

    Set<String> snapshot() {
        // Returns a copy, so callers cannot change the history.
        return new LinkedHashSet<>(delivered);
    }
}

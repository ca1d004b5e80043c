/*
 * Allows a cached entry to be restored only when the prompted user id is non-blank and equals the
 * cached id, and the entry was saved less than 72 hours ago.
 */
package dz.ahtravel.rafiq;

final class CacheReauthPolicy {
  static final long MAX_AGE_MS = 72 * 60 * 60 * 1000L;

  private CacheReauthPolicy() {
  }

  static boolean sameId(String promptUserId, String cachedUserId) {
    return promptUserId != null
        && !promptUserId.trim().isEmpty()
        && promptUserId.equals(cachedUserId);
  }

  static boolean valid(long savedAt, long now) {
    // Example: checking at savedAt + 71 h gives true. Checking at savedAt + 72 h, or with a clock
    // earlier than savedAt, gives false.
    return savedAt > 0 && now >= savedAt && now - savedAt < MAX_AGE_MS;
  }

  static boolean mayRestore(
      String promptUserId,
      String cachedUserId,
      long savedAt,
      long now
  ) {
    return sameId(promptUserId, cachedUserId) && valid(savedAt, now);
  }
}

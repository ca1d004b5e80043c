/*
 * Static rules for outbox retries: backoff timing, eligibility, and which HTTP statuses need
 * review.
 */
package dz.ahtravel.rafiq;

final class OutboxRetryPolicy {
  static final int MAX_ATTEMPTS = 6;
  /**
   * Doubles from 5 s: attempt 3 gives 5000<<2 = 20 s, and attempt 7 or later gives 320 s, capped
   * at 300 s.
   */
  static long retryDelay(int nextAttempt) { int exp=Math.max(0,Math.min(MAX_ATTEMPTS,nextAttempt-1)); return Math.min(300_000L, 5_000L<<exp); }
  static boolean eligible(int attempts, long nextAttemptMs, boolean paused, long now) { return !paused && now>=nextAttemptMs; }
  static boolean needsReview(int status, boolean delivered) { return !delivered && (status==400||status==413||status==415||status==422||status==403||status==404||status==409||status==410); }
  private OutboxRetryPolicy() {}
}

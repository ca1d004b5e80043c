/*
 * Threshold tests used by MeetingAlerts. A fix is usable when accuracy is 0–75 m, it is at most
 * 120 s old or 30 s ahead, and the cached points were verified under 24 h ago.
 */
package dz.ahtravel.rafiq;

final class MeetingAlertPolicy {
  static boolean validFix(long now, long fixTime, double accuracy, boolean hasAccuracy,
                          long verifiedAt) {
    return hasAccuracy && Double.isFinite(accuracy) && accuracy >= 0 && accuracy <= 75 &&
      now - fixTime <= 120000 && now - fixTime >= -30000 && verifiedAt > 0 && now >= verifiedAt &&
      now - verifiedAt < 86400000L;
  }

  static boolean enter(double distance, double accuracy, double radius) {
    // The whole accuracy circle must fit inside the radius. With radius 100, accuracy may be at
    // most 50, and distance 40 plus accuracy 50 = 90 ≤ 100 enters.
    return Double.isFinite(distance) && distance >= 0 && radius >= 50 && radius <= 1000 &&
      accuracy <= Math.min(75, radius / 2) && (distance + accuracy) <= radius;
  }

  static boolean exited(double distance, double accuracy, double radius) {
    // The closest possible position must lie beyond twice the radius. With radius 100, distance
    // 230 and accuracy 20, 210 > 200 exits, so edge jitter cannot toggle the state.
    return Double.isFinite(distance) && distance - accuracy > radius * 2;
  }

  private MeetingAlertPolicy() {}
}

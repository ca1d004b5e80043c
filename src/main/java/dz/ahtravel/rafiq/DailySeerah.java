/*
 * Picks the day's entry from a list by counting local calendar days from a fixed start date, and
 * computes the delay until the next local midnight.
 */
package dz.ahtravel.rafiq;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class DailySeerah {
  private static final long FIRST_DAY = LocalDate.of(2026, 10, 21).toEpochDay();

  private DailySeerah() {
  }

  static LocalDate date(long at, ZoneId zone) {
    return Instant.ofEpochMilli(at).atZone(zone).toLocalDate();
  }

  static String dayKey(long at, ZoneId zone) {
    return date(at, zone).toString();
  }

  static int index(long at, ZoneId zone, int count) {
    if (count <= 0) return -1;
    // floorMod keeps the index within 0..count-1 even before FIRST_DAY; with count 30, one day
    // before gives 29.
    return (int) Math.floorMod(date(at, zone).toEpochDay() - FIRST_DAY, (long) count);
  }

  static long untilNextDay(long at, ZoneId zone) {
    long next = date(at, zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    // The extra 250 ms lands the timer just past midnight, and the delay is never under 1 s.
    return Math.max(1_000L, next - at + 250L);
  }
}

package dz.ahtravel.rafiq;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;

public final class PrayerMoment {
    public static final class Next {
        public final String name, city; public final long at;
        Next(String name, String city, long at) { this.name = name; this.city = city; this.at = at; }
    }

    /**
     * Today and tomorrow in Riyadh time are scanned so a time after the last prayer still finds
     * one. Sunrise is skipped. Returns null if nothing is later than now. Asr already follows the
     * Shafi shadow rule and Isha keeps its regular offset, whatever shafi says.
     */
    public static Next next(long now, String city, boolean shafi) {
        LocalDate day = Instant.ofEpochMilli(now).atZone(PrayerTimes.RIYADH).toLocalDate();
        Next best = null;
        for (int offset = 0; offset < 2; offset++)
            for (Map.Entry<String, Long> item : PrayerTimes.calculate(day.plusDays(offset), city).entrySet())
                if (!"الشروق".equals(item.getKey()) && item.getValue() > now && (best == null || item.getValue() < best.at))
                    best = new Next(item.getKey(), city, item.getValue());
        return best;
    }

    public static long duaAt(long prayerAt, long durationMillis) {
        // Duration is clamped to 2 s–10 min, plus 1 s. For example, 30 min gives prayerAt +
        // 601000.
        long gap = Math.max(2_000, Math.min(600_000, durationMillis));
        return prayerAt + gap + 1_000;
    }
}

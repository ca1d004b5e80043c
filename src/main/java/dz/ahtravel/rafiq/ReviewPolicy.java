package dz.ahtravel.rafiq;

/**
 * Callers treat 0 as no reminder, so null or malformed dates schedule nothing.
 */
final class ReviewPolicy {
    // 09:00 Riyadh time on the day after the return date; 0 when the date cannot be parsed.
    static long due(String returnDate) { try { return java.time.LocalDate.parse(returnDate).plusDays(1).atTime(9, 0).atZone(java.time.ZoneId.of("Asia/Riyadh")).toInstant().toEpochMilli(); } catch (Exception ignored) { return 0; } }
}

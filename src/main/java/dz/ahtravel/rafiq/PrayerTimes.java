/*
 * Computes approximate daily prayer times and Qibla geometry from solar-position formulas. The
 * calculate overloads resolve a city string or coordinates to a Julian day and find solar noon
 * with the equation of time. They then ask event for the moment the sun reaches each zenith angle,
 * in minutes after UTC midnight, and epoch turns those minutes into epoch milliseconds. The
 * results go into a map ordered Fajr to Isha. format shows any instant as Riyadh clock time, while
 * bearing, qibla and distance do great-circle geometry with no link to the timing code.
 */
package dz.ahtravel.rafiq;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;

/** Local prayer time and Qibla calculations. */
public final class PrayerTimes {
    public static final double KAABA_LAT = 21.422487;
    public static final double KAABA_LNG = 39.826206;
    /**
     * Display zone for format, applied whatever coordinates produced the instant.
     */
    public static final ZoneId RIYADH = ZoneId.of("Asia/Riyadh");

    private PrayerTimes() {}

    public static String cityName(String city) {
        return isMadinah(city) ? "المدينة المنورة" : "مكة المكرمة";
    }

    private static boolean isMadinah(String city) {
        // Any non-null text containing "mad" in any case, or the Arabic word for city, selects
        // Madinah; everything else, null included, falls back to Makkah.
        return city != null && (city.toLowerCase().contains("mad") || city.contains("مدينة"));
    }

    public static LinkedHashMap<String, Long> calculate(LocalDate date, String city) {
        return calculate(date, city, false);
    }

    public static LinkedHashMap<String, Long> calculate(LocalDate date, String city,
            boolean ramadan) {
        boolean madinah = isMadinah(city);
        return calculate(date,
                madinah ? 24.4672 : 21.4225,
                madinah ? 39.6111 : 39.8262,
                ramadan);
    }

    public static LinkedHashMap<String, Long> calculate(LocalDate date,
            double latitude, double longitude, boolean ramadan) {
        // Latitudes beyond 60° are refused outright, and NaN or infinite inputs are rejected
        // before any trigonometry runs.
        if (date == null || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 60 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Unsupported date/coordinates");
        }
        // Julian day number at 00:00 UTC of the date, since 2440587.5 is the Julian day of the
        // Unix epoch.
        double day = date.toEpochDay() + 2440587.5;
        // Minutes after UTC midnight; for Makkah's longitude 39.8262 the first guess is 720 −
        // 159.3 ≈ 560.7, about 12:21 Riyadh time before the equation-of-time correction.
        double noon = noon(day, longitude);
        // Asr zenith for a shadow ratio of one: the sun's altitude is atan(1 / (tan|lat − decl| +
        // 1)), and 90 minus that altitude is the zenith passed to event.
        double century = century(day + noon / 1440),
                angle = 90 - Math.toDegrees(Math.atan(1 / (Math.tan(Math.toRadians(
                        Math.abs(latitude - declination(century)))) + 1)));
        // The 90.833° zenith is shared by sunrise and Maghrib, computed once here because Isha is
        // derived from it.
        double maghrib = event(day, latitude, longitude, 90.833, false);
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        // A zenith of 108.5 puts the sun 18.5° below the horizon, matching the Fajr angle stated
        // in disclaimer.
        out.put("الفجر", epoch(date, event(day, latitude, longitude, 108.5, true)));
        out.put("الشروق", epoch(date, event(day, latitude, longitude, 90.833, true)));
        // Dhuhr is set one minute after computed solar noon.
        out.put("الظهر", epoch(date, noon + 1));
        out.put("العصر", epoch(date, event(day, latitude, longitude, angle, false)));
        out.put("المغرب", epoch(date, maghrib));
        // Isha is a fixed offset after Maghrib rather than a solar angle: 90 minutes, or 120 when
        // the ramadan flag is set.
        out.put("العشاء", epoch(date, maghrib + (ramadan ? 120 : 90)));
        return out;
    }

    /**
     * Turns minutes after UTC midnight into epoch milliseconds, throwing when event returned NaN
     * so a missing sunrise or twilight never becomes a bogus time.
     */
    private static long epoch(LocalDate date, double minutes) {
        if (!Double.isFinite(minutes)) throw new IllegalArgumentException("Solar event unavailable");
        return date.toEpochDay() * 86_400_000L + Math.round(minutes) * 60_000L;
    }

    /**
     * Always renders in Riyadh time, so a time computed for a far-away longitude still shows Saudi
     * clock hours.
     */
    public static String format(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(RIYADH)
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    public static String disclaimer() {
        return "مواقيت حسابية تقريبية بتوقيت السعودية، وليست جدول الحرمين الرسمي. الفجر 18.5° والعشاء بعد المغرب بـ90 دقيقة (120 في خيار رمضان). تحقّق من أذان المسجد؛ قد تتأخر تنبيهات الهاتف بسبب توفير البطارية.";
    }

    private static double rad(double degrees) { return Math.toRadians(degrees); }
    private static double normal(double degrees) {
        // Java's % keeps the sign of the dividend, so −30 % 360 is −30; adding 360 and reducing
        // again gives 330.
        return ((degrees % 360) + 360) % 360;
    }
    private static double century(double day) { return (day - 2451545) / 36525; }
    private static double obliquity(double t) {
        double a = 21.448 - t * (46.815 + t * (.00059 - .001813 * t));
        return 23 + (26 + a / 60) / 60;
    }
    private static double correctedObliquity(double t) {
        return obliquity(t) + .00256 * Math.cos(rad(125.04 - 1934.136 * t));
    }
    private static double meanLong(double t) {
        return normal(280.46646 + t * (36000.76983 + .0003032 * t));
    }
    private static double meanAnomaly(double t) { return 357.52911 + t * (35999.05029 - .0001537 * t); }
    private static double eccentricity(double t) { return .016708634 - t * (.000042037 + 1.267e-7 * t); }
    private static double apparentLong(double t) {
        double m = meanAnomaly(t);
        double center = Math.sin(rad(m)) * (1.914602 - (.004817 + .000014 * t) * t)
                + Math.sin(rad(2 * m)) * (.019993 - .000101 * t)
                + .000289 * Math.sin(rad(3 * m));
        return meanLong(t) + center - .00569 - .00478 * Math.sin(rad(125.04 - 1934.136 * t));
    }
    private static double declination(double t) {
        return Math.toDegrees(Math.asin(Math.sin(rad(correctedObliquity(t))) * Math.sin(rad(apparentLong(t)))));
    }
    private static double equation(double t) {
        double epsilon = correctedObliquity(t), l = rad(meanLong(t)), m = rad(meanAnomaly(t));
        double eccentric = eccentricity(t);
        double y = Math.pow(Math.tan(rad(epsilon) / 2), 2);
        return 4 * Math.toDegrees(y * Math.sin(2 * l)
                - 2 * eccentric * Math.sin(m)
                + 4 * eccentric * y * Math.sin(m) * Math.cos(2 * l)
                - .5 * y * y * Math.sin(4 * l)
                - 1.25 * eccentric * eccentric * Math.sin(2 * m));
    }
    private static double noon(double day, double longitude) {
        double guess = 720 - 4 * longitude;
        return guess - equation(century(day + guess / 1440));
    }
    /**
     * Starts from solar noon and refines three times, recomputing declination and the equation of
     * time at the current estimate, then places the event before noon for sunrise and after noon
     * otherwise.
     */
    private static double event(double day, double latitude, double longitude,
                                double zenith, boolean sunrise) {
        double time = noon(day, longitude);
        for (int i = 0; i < 3; i++) {
            double t = century(day + time / 1440), delta = declination(t);
            double hour = (Math.cos(rad(zenith)) - Math.sin(rad(latitude)) * Math.sin(rad(delta)))
                    / (Math.cos(rad(latitude)) * Math.cos(rad(delta)));
            // A cosine outside [−1, 1] means the sun never reaches this zenith on that day at that
            // latitude; NaN carries that to epoch.
            if (hour < -1 || hour > 1) return Double.NaN;
            hour = Math.toDegrees(Math.acos(hour));
            time = 720 + (sunrise ? -4 : 4) * hour - 4 * longitude - equation(t);
        }
        return time;
    }

    /**
     * Initial great-circle bearing from the first point to the second in degrees clockwise from
     * north, normalized to 0 up to but not including 360.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double a = rad(lat1), b = rad(lat2), l = rad(lon2 - lon1);
        return normal(Math.toDegrees(Math.atan2(Math.sin(l) * Math.cos(b),
                Math.cos(a) * Math.sin(b) - Math.sin(a) * Math.cos(b) * Math.cos(l))));
    }
    public static double qibla(double latitude, double longitude) {
        return bearing(latitude, longitude, KAABA_LAT, KAABA_LNG);
    }
    /**
     * Haversine distance in metres on a sphere of mean Earth radius 6,371,008.8 m.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double earth = 6371008.8, dLat = rad(lat2 - lat1), dLon = rad(lon2 - lon1);
        double x = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // Clamping guards against rounding pushing x slightly outside [0, 1], which would make
        // sqrt return NaN.
        return earth * 2 * Math.atan2(Math.sqrt(Math.max(0, x)), Math.sqrt(Math.max(0, 1 - x)));
    }
}

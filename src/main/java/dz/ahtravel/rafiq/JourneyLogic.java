/*
 * Shared trip-data helpers. They clean strings so that null and the literal "null" become empty,
 * fold text for Arabic-aware search, and parse ISO offset timestamps to epoch millis with 0
 * meaning failure. They also test dates in the Riyadh zone, map status codes to Arabic labels,
 * build schedule maps and validate form fields. The helpers clean and millis feed most of the
 * other methods.
 */
package dz.ahtravel.rafiq;

import java.text.Normalizer;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class JourneyLogic {
    /**
     * The today check compares calendar days in this zone, so a day ends at Riyadh midnight
     * whatever the device zone is.
     */
    static final ZoneId RIYADH = ZoneId.of("Asia/Riyadh");

    static String clean(String v) { return v == null || v.equals("null") ? "" : v.trim(); }
    static String display(String v) { String c = clean(v); return c.isEmpty() ? "لم يُحدّد" : c; }

    // Folds diacritics, tatweel, alef maqsura, case and non-ASCII digits for search.
    static String normalize(String value) {
        // NFD splits accents and harakat into separate combining marks so the next step can strip
        // them; for example, "é" becomes "e".
        String s = Normalizer.normalize(value == null ? "" : value.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replace("ـ", "")
                .replace('ى', 'ي')
                .toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Any Unicode decimal digit is folded to ASCII, so the Arabic-Indic '٣' becomes '3'.
            int digit = Character.digit(c, 10);
            out.append(digit >= 0 ? (char) ('0' + digit) : c);
        }
        // Whitespace is collapsed so that splitting on single spaces in matches never yields empty
        // tokens.
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    static boolean matches(String query, String... fields) {
        String needed = normalize(query);
        // An empty query matches every record.
        if (needed.isEmpty()) return true;
        StringBuilder haystack = new StringBuilder();
        // Every query token must appear as a substring somewhere in the space-joined fields, in
        // any order. For example, "hotel 3" matches the fields "Hilton Hotel" and "Room ٣".
        for (String f : fields) haystack.append(normalize(clean(f))).append(' ');
        for (String token : needed.split(" ")) if (haystack.indexOf(token) < 0) return false;
        return true;
    }

    static long millis(String iso) {
        // Parsing needs an offset such as Z or +03:00. A blank or unparsable value returns 0.
        try { return OffsetDateTime.parse(clean(iso)).toInstant().toEpochMilli(); } catch (Exception ignored) { return 0; }
    }

    static boolean today(String startsAt, long now) {
        long at = millis(startsAt);
        // A result of 0 marks a failed parse, so such values are never counted as today.
        return at != 0 && Instant.ofEpochMilli(at).atZone(RIYADH).toLocalDate()
                .equals(Instant.ofEpochMilli(now).atZone(RIYADH).toLocalDate());
    }
    static boolean upcoming(String startsAt, String status, long now) {
        // An unparsable time gives 0, which falls below any positive now. The status is compared
        // without cleaning.
        return !"cancelled".equals(status) && millis(startsAt) >= now;
    }

    static String status(String status) {
        switch (clean(status)) {
            case "scheduled": return "مؤكد في البرنامج";
            case "cancelled": return "ملغى";
            case "present": return "حاضر";
            case "boarded": return "صعد الحافلة";
            case "absent": return "غائب";
            case "unknown": return "لم يسجل حضوره";
            case "new": return "طلب جديد";
            case "handling": return "قيد المتابعة";
            case "resolved": return "تم الحل";
            // Unlisted codes are shown as they are, or as the placeholder when blank.
            default: return display(status);
        }
    }

    static Map<String, Object> schedulePayload(String id, int version, String groupId, String title, String startsAt, String location, String note, String status) {
        // Malformed ids make UUID.fromString throw IllegalArgumentException, so no map is built;
        // the parsed values are discarded.
        UUID.fromString(id); UUID.fromString(groupId);
        if (version < 0) throw new IllegalArgumentException("Invalid schedule version");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", id); value.put("version", version); value.put("group_id", groupId); value.put("title", title);
        value.put("starts_at", startsAt); value.put("location", location); value.put("note", note); value.put("status", status);
        return value;
    }

    // Returns an Arabic validation message, or an empty string when the value is acceptable.
    static String fieldError(String field, String raw) {
        String v = clean(raw);
        if ((field.equals("name") || field.equals("title") || field.equals("username") || field.equals("starts_at")) && v.isEmpty()) return "هذا الحقل مطلوب";
        // The password range is checked before the general length limit.
        if (field.equals("password") && (v.length() < 12 || v.length() > 256)) return "كلمة المرور بين 12 و256 حرفاً";
        // The first matching branch sets the limit. Any field ending in "phone" gets 40, and
        // fields not listed get 500.
        int max = field.equals("name") || field.equals("title") ? 200 : field.equals("username") ? 100
            : field.endsWith("phone") ? 40 : field.equals("note") ? 1_000
            : field.equals("trip_notes") ? 4_000 : field.equals("password") ? 256
            : field.equals("passport_number") || field.equals("visa_status") ? 100 : field.equals("room") || field.equals("bus") || field.equals("flight_number") || field.equals("flight_at") ? 80 : 500;
        if (v.length() > max) return "النص طويل جداً (الحد " + max + ")";
        if (!v.isEmpty() && (field.equals("starts_at") || field.equals("departure_at") || field.equals("flight_at")) && millis(v) == 0) return "اختر تاريخاً ووقتاً صالحين";
        // Non-finite values such as "NaN" parse without error, so the isFinite check rejects them
        // separately.
        if (!v.isEmpty() && (field.equals("hotel_lat") || field.equals("hotel_lng"))) try {
            double n = Double.parseDouble(v); double bound = field.equals("hotel_lat") ? 90 : 180;
            if (!Double.isFinite(n) || Math.abs(n) > bound) return "الإحداثي خارج المجال المسموح";
        } catch (Exception ignored) { return "أدخل رقماً صالحاً"; }
        // An empty string means the value passed every check.
        return "";
    }
    private JourneyLogic() {}
}

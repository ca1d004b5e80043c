/*
 * Checks whether a cached hotel card is still fresh and rebuilds it as a bounded copy. valid only
 * compares timestamps. sanitize trims every field, drops control characters, and keeps only an
 * accepted phone number and in-range coordinates, returning an empty map when there is neither a
 * hotel name nor an address.
 */
package dz.ahtravel.rafiq;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Validation and lifetime of the hotel-card strings kept in the
 *  offline cache. */
final class OfflineHotelCard {
    /**
     * Thirty days, which is 2,592,000,000 ms.
     */
    static final long TTL_MS = 30L * 24L * 60L * 60L * 1000L;

    private OfflineHotelCard() {
    }

    static boolean valid(long savedAt, long nowMillis) {
        long age = nowMillis - savedAt;
        // A save time in the future gives a negative age and is rejected. For example, a card
        // saved 31 days ago is past TTL_MS and is not valid.
        return savedAt > 0 && age >= 0 && age < TTL_MS;
    }

    /** Returns only a bounded, cleaned snapshot. Malformed or oversized
     *  content is dropped or truncated rather than repaired. */
    static Map<String, String> sanitize(Map<String, String> raw, long savedAt) {
        if (raw == null || savedAt <= 0) return Collections.emptyMap();
        Map<String, String> clean = new LinkedHashMap<>();
        String hotel = text(raw.get("hotel"), 200);
        String address = text(raw.get("hotel_address"), 500);
        // A card needs a hotel name or an address to be kept at all.
        if (hotel.isEmpty() && address.isEmpty()) return Collections.emptyMap();
        if (!hotel.isEmpty()) clean.put("hotel", hotel);
        if (!address.isEmpty()) clean.put("hotel_address", address);

        String phone = phone(raw.get("hotel_phone"));
        if (!phone.isEmpty()) clean.put("hotel_phone", phone);

        String latText = text(raw.get("hotel_lat"), 40), lngText = text(raw.get("hotel_lng"), 40);
        try {
            // An empty or unparsable value throws and skips both coordinates. "NaN" parses but
            // fails the isFinite check.
            double lat = Double.parseDouble(latText), lng = Double.parseDouble(lngText);
            if (Double.isFinite(lat) && Double.isFinite(lng)
                    && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                // Double.toString normalizes the stored text, so "21.4225000" becomes "21.4225".
                clean.put("hotel_lat", Double.toString(lat));
                clean.put("hotel_lng", Double.toString(lng));
            }
        } catch (RuntimeException ignored) {}

        clean.put("saved_at", Long.toString(savedAt));
        return Collections.unmodifiableMap(clean);
    }

    private static String text(String value, int limit) {
        if (value == null) return "";
        value = value.trim();
        if (value.equalsIgnoreCase("null")) return "";
        StringBuilder out = new StringBuilder();
        // Copying stops at limit characters. The final trim can make the result shorter, and the
        // literal "null" in any case becomes empty.
        for (int i = 0; i < value.length() && out.length() < limit; i++) {
            char c = value.charAt(i);
            if (Character.isISOControl(c) && c != '\n' && c != '\t') continue;
            out.append(c);
        }
        return out.toString().trim();
    }

    private static String phone(String value) {
        value = text(value, 60);
        if (value.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int digit = Character.digit(c, 10);
            // Character.digit also accepts non-ASCII digits, such as Arabic-Indic ones, and they
            // are written back as ASCII. Any unlisted character rejects the whole number.
            if (digit >= 0) { out.append((char) ('0' + digit)); digits++; }
            else if ((c == '+' && i == 0) || c == ' ' || c == '(' || c == ')'
                    || c == '-' || c == '.') out.append(c);
            else return "";
        }
        // For example, "+966 (12) 345-6789" has 12 digits and is kept, while fewer than 5 or more
        // than 25 digits yields an empty string.
        return digits >= 5 && digits <= 25 ? out.toString() : "";
    }
}

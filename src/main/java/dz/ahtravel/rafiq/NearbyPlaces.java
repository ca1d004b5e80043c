package dz.ahtravel.rafiq;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Alerts, at most once a day per place, when a fix comes near one of the guide's places. */
final class NearbyPlaces {
    private static JSONArray places;

    private NearbyPlaces() {}

    /** Place alerts are on until the user turns them off. */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean("place_alerts", true);
    }

    /**
     * Sharing and the nearby service may both hand in the same fix, so the check is synchronized
     * and the last alert is kept per account and place.
     */
    static synchronized void check(Context context, Location location) {
        if (location == null || !enabled(context)) return;
        JSONArray list = places(context);
        SharedPreferences device = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        for (int i = 0; i < list.length(); i++) {
            JSONObject place = list.optJSONObject(i);
            if (place == null) continue;
            double lat = place.optDouble("lat", Double.NaN), lng = place.optDouble("lng", Double.NaN);
            String title = place.optString("title");
            if (title.isEmpty() || !PlatformFeatures.valid(lat, lng)) continue;
            double distance = PlatformFeatures.distanceMeters(location.getLatitude(), location.getLongitude(), lat, lng);
            String key = "nearby_alert:" + VoiceProfile.scope(context) + ":" + SecureStore.digest(title);
            if (!NearbyPolicy.eligible(now, location.getTime(), accuracy, distance,
                    place.optDouble("radius_m", 250), device.getLong(key, 0))) continue;
            if (NotificationReceiver.showNearby(context, title, Math.round(distance), Math.round(accuracy)))
                device.edit().putLong(key, now).apply();
        }
    }

    /** The places section of content.json, read once; a missing or broken asset gives no places. */
    private static JSONArray places(Context context) {
        if (places != null) return places;
        try (InputStream input = context.getAssets().open("content.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1;) out.write(buffer, 0, n);
            JSONArray found = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).optJSONArray("places");
            places = found == null ? new JSONArray() : found;
        } catch (Exception ignored) {
            places = new JSONArray();
        }
        return places;
    }
}

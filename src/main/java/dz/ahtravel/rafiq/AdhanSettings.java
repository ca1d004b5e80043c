package dz.ahtravel.rafiq;

import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

/** The prayer notice channel and its sound, both taken from the "device" preference "adhan_sound". */
final class AdhanSettings {
    private AdhanSettings() {}

    private static String sound(Context context) {
        return context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("adhan_sound", "default");
    }

    /**
     * A channel keeps the sound it was created with, so each sound gets its own channel id. The
     * default sound keeps the plain "rafiq_prayers" id.
     */
    static String channel(Context context) {
        String sound = sound(context);
        return "default".equals(sound) ? "rafiq_prayers" : "rafiq_prayers_" + SecureStore.digest(sound).substring(0, 12);
    }

    /** "default" keeps the system notification sound, "silent" removes it, any other value is a sound URI. */
    static void configure(Context context, NotificationChannel channel) {
        String sound = sound(context);
        if ("silent".equals(sound)) channel.setSound(null, null);
        else if (!"default".equals(sound)) channel.setSound(Uri.parse(sound), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    }
}

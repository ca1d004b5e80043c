package dz.ahtravel.rafiq;

import java.util.Locale;

public final class VoicePolicy {
    private VoicePolicy() {}

    /** Maps a gender label to "female", "male", or an empty string when unrecognised. */
    public static String normalize(String value) {
        // Only exact labels match, after trimming and lowercasing.
        String key = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (key.equals("female") || key.equals("f") || key.equals("أنثى")
                || key.equals("انثى") || key.equals("femme") || key.equals("feminin")) return "female";
        if (key.equals("male") || key.equals("m") || key.equals("ذكر")
                || key.equals("homme") || key.equals("masculin")) return "male";
        return "";
    }

    public static String resolve(String remote, String local) {
        String remoteGender = normalize(remote);
        // A recognised remote value always overrides the local one.
        return remoteGender.isEmpty() ? normalize(local) : remoteGender;
    }

    /** Infers a gender from a voice label that names one as a whole word; otherwise returns "". */
    public static String knownVoiceGender(String providerLabel) {
        // Non-letters become spaces, so "en-US-female-1" becomes " en us female ".
        String label = " " + (providerLabel == null ? "" : providerLabel.toLowerCase(Locale.ROOT))
                .replaceAll("[^\\p{L}]+", " ") + " ";
        // Whole-word matching keeps "female" from matching "male". When both words appear, female
        // is checked first and wins.
        if (label.matches(".* (female|woman|feminine|femme|أنثى) .*")) return "female";
        if (label.matches(".* (male|man|masculine|homme|ذكر) .*")) return "male";
        return "";
    }
}

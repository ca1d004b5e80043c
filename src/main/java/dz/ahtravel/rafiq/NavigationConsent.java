/*
 * Stores, for each signed-in account, whether the user agreed to send camera frames for sign
 * reading, in the private "device" preferences. account reads the id of the stored last user.
 * choiceMade holds only while that id equals the account saved with the last answer, so an answer
 * given under another account counts as no choice. enabled also needs the saved consent flag to be
 * true. show asks in French or Arabic and saves the answer, and configure either revokes an active
 * consent or opens that dialog.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

import org.json.JSONObject;

final class NavigationConsent {
    private NavigationConsent() {
    }

    /**
     * Yields "" when no user is stored, when the JSON has no id, or when reading or parsing
     * throws, so callers treat "" as no account.
     */
    static String account(Activity activity) {
        String account = "";
        try {
            String user = new SecureStore(activity).get("last-user");
            if (user != null) account = new JSONObject(user).optString("id", "");
        } catch (Exception ignored) {
        }
        return account;
    }

    static boolean choiceMade(Activity activity) {
        String account = account(activity);
        // An empty account never counts as a choice, even when the saved account key is also
        // empty.
        return !account.isEmpty()
                && account.equals(activity.getSharedPreferences("device", Activity.MODE_PRIVATE)
                .getString("navigation_vision_account", ""));
    }

    static boolean enabled(Activity activity) {
        return choiceMade(activity) && activity.getSharedPreferences("device",
                Activity.MODE_PRIVATE).getBoolean("navigation_vision_consent", false);
    }

    static AlertDialog show(Activity activity, Runnable changed) {
        String account = account(activity);
        boolean french = Localization.isFrench(activity);
        // A one-element array lets the lambda flip a flag, so only the first of the button and
        // cancel callbacks saves an answer.
        boolean[] answered = {false};
        Consumer<Boolean> answer = consented -> {
            if (answered[0]) return;
            answered[0] = true;
            // The account captured when the dialog opened must still be the current one; if the
            // user switched or signed out meanwhile, the answer is dropped and changed is not run.
            if (account.isEmpty() || !account.equals(account(activity))) return;
            // Account and flag are written in one edit, so enabled reads them as a matching pair.
            activity.getSharedPreferences("device", Activity.MODE_PRIVATE).edit()
                    .putString("navigation_vision_account", account)
                    .putBoolean("navigation_vision_consent", consented).apply();
            if (changed != null) changed.run();
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(french ? "Lecture des panneaux par IA"
                        : "قراءة اللافتات بالذكاء الاصطناعي")
                .setMessage(french ? "Le trajet piéton fonctionne sur le téléphone, sans Internet. En option, une image de la caméra est envoyée à OpenAI via Rafiq au maximum toutes les 30 secondes, lorsque vous êtes à l’arrêt, pour lire les panneaux. Aucune image n’est conservée dans Rafiq et aucune position n’est envoyée. Évitez les personnes et les documents. L’IA ne choisit pas le chemin et ne garantit pas le passage. Vous pouvez désactiver cette option dans les réglages."
                        : "مسار المشي يخدم داخل الهاتف بلا إنترنت. إذا فعّلت قراءة اللافتات، تُرسل صورة من الكاميرا إلى OpenAI عبر رفيق، مرة كل 30 ثانية كحد أقصى وأنت متوقف، لقراءة اللافتات. رفيق لا يحتفظ بالصور ولا يرسل موقعك. تجنّب تصوير الأشخاص والوثائق. الذكاء الاصطناعي لا يختار الطريق ولا يؤكد سلامة المرور. تقدر توقفه من الإعدادات.")
                .setPositiveButton(french ? "Activer la lecture"
                        : "فعّل قراءة اللافتات", (model, which) -> answer.accept(true))
                .setNegativeButton(french ? "Navigation locale"
                        : "الملاحة المحلية فقط",
                        (model, which) -> answer.accept(false))
                .setOnCancelListener(model -> answer.accept(false)).create();
        dialog.show();
        return dialog;
    }

    /** Revokes a previous consent immediately, otherwise asks for it. */
    static void configure(Activity activity, Runnable changed) {
        // Only the flag is cleared and the saved account stays, so choiceMade remains true and the
        // question is not raised again on its own.
        if (enabled(activity)) {
            activity.getSharedPreferences("device", Activity.MODE_PRIVATE).edit()
                    .putBoolean("navigation_vision_consent", false).apply();
            if (changed != null) changed.run();
            return;
        }
        show(activity, changed);
    }
}

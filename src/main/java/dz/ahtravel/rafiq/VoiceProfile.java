/*
 * Stores and resolves the assistant's voice gender for whoever last signed in, using a digest of
 * their id as a key suffix, or "guest" when there is none. sync copies a gender found in user or
 * profile JSON into preferences, while the dialogs write an explicit choice that defaults to
 * "auto". gender hands both stored values to VoicePolicy.resolve, and label turns the result into
 * display text. selectLocal then applies that gender to an on-device TextToSpeech voice.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class VoiceProfile {
  static String scope(Context c) {
    String id = "guest";
    // Any failure to read or parse the stored user, or an empty id, is swallowed and leaves the
    // scope as "guest".
    try { String u = new JSONObject(new SecureStore(c).get("last-user")).optString("id"); if (!u.isEmpty()) id = SecureStore.digest(u); }
    catch (Exception ignored) {}
    return id;
  }
  static String key(Context c) { return "assistant_voice_gender:" + scope(c); }
  static void sync(Context c, JSONObject profile, JSONObject user) {
    String gender = "";
    // The break only leaves the key loop, so a profile value overrides a user value: user gender
    // "male" with profile sex "female" ends as the normalized female. Within one object, "gender"
    // beats "sex".
    for (JSONObject o : new JSONObject[]{user, profile})
      if (o != null) for (String k : new String[]{"gender", "sex"}) {
        String n = VoicePolicy.normalize(o.optString(k));
        if (!n.isEmpty()) { gender = n; break; }
      }
    // When nothing is found, the previously stored gender is kept rather than cleared.
    if (!gender.isEmpty()) c.getSharedPreferences("device", 0).edit().putString("profile_gender:" + scope(c), gender).apply();
  }
  static String selected(Context c) { return c.getSharedPreferences("device", 0).getString(key(c), "auto"); }
  static String gender(Context c) { return VoicePolicy.resolve(selected(c), c.getSharedPreferences("device", 0).getString("profile_gender:" + scope(c), "")); }
  static String label(Context c) { String g = gender(c); return Localization.text(c, g.isEmpty() ? "اختر الصوت" : g.equals("female") ? "صوت نسائي" : "صوت رجالي"); }
  static AlertDialog choose(Activity a, Runnable changed) {
    String owner = scope(a);
    AlertDialog d = new AlertDialog.Builder(a).setTitle(Localization.text(a, "اختر صوت يا رفيق"))
      .setItems(Localization.strings(a, new String[]{"صوت رجالي", "صوت نسائي"}), (x, which) -> {
        // The owner is captured when the dialog opens; if another user has signed in since, the
        // tap is dropped so it is not saved under their key.
        if (!owner.equals(scope(a))) return;
        a.getSharedPreferences("device", 0).edit().putString(key(a), which == 0 ? "male" : "female").apply();
        changed.run();
      }).setNegativeButton(Localization.text(a, "إلغاء"), null).create();
    d.show(); return d;
  }
  static void show(Activity a) {
    String[] labels = {"تلقائي حسب الجنس المسجّل", "صوت رجالي", "صوت نسائي"}, values = {"auto", "male", "female"};
    String current = selected(a);
    // Any stored value other than "male" or "female", including "auto", checks the first item.
    int checked = current.equals("female") ? 2 : current.equals("male") ? 1 : 0;
    new AlertDialog.Builder(a).setTitle(Localization.text(a, "صوت يا رفيق"))
      .setSingleChoiceItems(Localization.strings(a, labels), checked, (dialog, which) -> {
        // The choice is saved on tap, so the positive button only dismisses; the toast shows the
        // resolved label, not the raw value.
        a.getSharedPreferences("device", 0).edit().putString(key(a), values[which]).apply();
        Toast.makeText(a, label(a), Toast.LENGTH_SHORT).show();
      }).setNeutralButton(Localization.text(a, "تجربة الصوت"), (dialog, which) -> {
        ServerVoice s = new ServerVoice(a);
        s.speak("مرحبًا بك. أنا رفيق، معك في رحلتك خطوة بخطوة.", Localization.language(a), s::close);
      }).setPositiveButton(Localization.text(a, "حفظ"), null).show();
  }
  static boolean selectLocal(TextToSpeech tts, String language, String gender) {
    Set<Voice> all = tts.getVoices();
    if (all == null) return false;
    // A null language means Arabic, and only the primary subtag is compared, so "ar-DZ" matches
    // "ar".
    String wanted = Locale.forLanguageTag(language == null ? "ar" : language).getLanguage();
    List<Voice> voices = new ArrayList<>(all);
    // getVoices returns a set, so sorting by name makes the chosen voice the same on every call.
    Collections.sort(voices, (a, b) -> a.getName().compareTo(b.getName()));
    for (Voice v : voices) {
      String traits = v.getName() + " " + v.getFeatures();
      // Voices that need a network connection are skipped, and if setVoice fails the loop tries
      // the next match.
      if (v.getLocale().getLanguage().equals(wanted) && gender.equals(VoicePolicy.knownVoiceGender(traits)) && !v.isNetworkConnectionRequired() && tts.setVoice(v) == TextToSpeech.SUCCESS)
        return true;
    }
    return false;
  }
}

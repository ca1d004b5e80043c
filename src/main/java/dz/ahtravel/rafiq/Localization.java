/*
 * Keeps an Arabic-or-French language choice in shared preferences and derives the locale, layout
 * direction and text direction from it. In French mode, Arabic source strings are translated
 * through a dictionary merged from the locale assets, which is built once per process on first
 * use. Lookups try, in turn, exact keys, trimmed keys, fixed numeric patterns, per-line splitting,
 * separator splitting and label prefixes. apply walks a view tree and sets direction, text, hints,
 * content descriptions and alignment, skipping any subtree tagged to keep its source text.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Localization {
    /**
     * Preference file and key shared by language() and setLanguage(), so both always read and
     * write the same entry.
     */
    static final String PREFERENCES = "rafiq-language";
    static final String LANGUAGE_KEY = "language";
    /** View tag marking views whose text must stay in its source language. */
    private static final int KEEP_SOURCE = R.id.localization_keep_source;
    /**
     * Cache published by dictionary(): null until the first French lookup, then an unmodifiable
     * map that is never rebuilt or reset for the rest of the process.
     */
    private static volatile Map<String, String> french;

    private Localization() {}

    /**
     * A missing entry or any stored value other than "fr" reads back as "ar", so callers only ever
     * see these two codes.
     */
    static String language(Context context) {
        String value = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(LANGUAGE_KEY, "ar");
        return "fr".equals(value) ? "fr" : "ar";
    }

    /**
     * Unknown codes are stored as "ar"; apply() writes asynchronously, but later reads through the
     * same preferences object see the new value.
     */
    static void setLanguage(Context context, String language) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LANGUAGE_KEY, "fr".equals(language) ? "fr" : "ar").apply();
    }

    static boolean isFrench(Context context) {
        return "fr".equals(language(context));
    }

    /**
     * Arabic is the only other language, so right-to-left is simply "not French".
     */
    static boolean isRtl(Context context) {
        return !isFrench(context);
    }

    static Locale locale(Context context) {
        return isFrench(context) ? Locale.FRENCH : new Locale("ar", "DZ");
    }

    static int layoutDirection(Context context) {
        return isFrench(context) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL;
    }

    static int textDirection(Context context) {
        return isFrench(context) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL;
    }

    static String languageName(String language) {
        return "fr".equals(language) ? "Français" : "العربية";
    }

    static String languageLabel(Context context) {
        return isFrench(context) ? "Langue de l’application" : "لغة التطبيق";
    }

    /**
     * apply() returns at a tagged view before touching its children, so the whole subtree keeps
     * its source text.
     */
    static void keepSource(View view) {
        if (view != null) view.setTag(KEEP_SOURCE, Boolean.TRUE);
    }

    /**
     * Clearing the tag to null makes the Boolean.TRUE check in apply() fail again.
     */
    static void allowTranslation(View view) {
        if (view != null) view.setTag(KEEP_SOURCE, null);
    }

    /** Loads and merges all locales/*-fr.json assets once; a failure keeps what was loaded so far. */
    private static Map<String, String> dictionary(Context context) {
        // Double-checked locking: the volatile read serves the common cached case without taking
        // the lock.
        Map<String, String> current = french;
        if (current != null) return current;
        synchronized (Localization.class) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (french == null) {
                Map<String, String> loaded = new HashMap<>();
                try {
                    String[] files = context.getAssets().list("locales");
                    if (files != null) {
                        // Sorting fixes the merge order, so when two files define the same key the
                        // one later in name order wins.
                        Arrays.sort(files);
                        for (String file : files) {
                            if (!file.endsWith("-fr.json")) continue;
                            try (InputStream input = context.getAssets().open("locales/" + file);
                                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                                byte[] data = new byte[4096];
                                int read;
                                while ((read = input.read(data)) > 0) buffer.write(data, 0, read);
                                JSONObject json = new JSONObject(new String(
                                        buffer.toByteArray(), StandardCharsets.UTF_8));
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Object translation = json.opt(key);
                                    // Non-string and empty values are skipped, so a blank entry
                                    // can never erase displayed text.
                                    if (translation instanceof String
                                            && !((String) translation).isEmpty()) {
                                        loaded.put(key, (String) translation);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
                french = Collections.unmodifiableMap(loaded);
            }
            return french;
        }
    }

    static String text(Context context, String source) {
        // Null becomes ""; in Arabic mode the source is returned as is, and the dictionary is
        // never loaded.
        if (source == null) return "";
        if (source.isEmpty() || !isFrench(context)) return source;
        Map<String, String> dictionary = dictionary(context);
        String exact = dictionary.get(source);
        if (exact != null) return exact;
        // Allows a key to match despite surrounding whitespace. For example, "  X\n" with key "X"
        // gives "  " + translation + "\n", because indexOf finds the core just after the leading
        // spaces.
        String trimmed = source.trim();
        if (!trimmed.isEmpty() && dictionary.containsKey(trimmed)) {
            int start = source.indexOf(trimmed);
            return source.substring(0, start) + dictionary.get(trimmed)
                    + source.substring(start + trimmed.length());
        }
        // Patterns are compiled on every call; each one replaces only its fixed Arabic words and
        // keeps the captured numbers.
        Matcher shown = Pattern.compile(
                "^عرض (\\d+) من (\\d+) نتيجة$").matcher(source);
        // Example: "عرض 20 من 57 نتيجة" becomes "20 résultats affichés sur 57".
        if (shown.matches()) return shown.group(1) + " résultats affichés sur " + shown.group(2);
        Matcher more = Pattern.compile(
                "^عرض المزيد \\((\\d+)\\)$").matcher(source);
        if (more.matches()) return "Afficher plus (" + more.group(1) + ")";
        // Version banner: only the Arabic app name is swapped for the Latin one, and the version
        // and credit text stay unchanged.
        if (source.startsWith("رفيق المعتمر 1.")
                && source.contains("by Example Agency")) {
            return source.replace("رفيق المعتمر", "Rafiq Omra");
        }
        // The -1 limit keeps trailing empty strings, so "A\n\nB\n" splits into four lines and
        // every newline survives the rejoin.
        String[] lines = source.split("\\n", -1);
        if (lines.length > 1) {
            StringBuilder result = new StringBuilder();
            boolean changed = false;
            for (int index = 0; index < lines.length; index++) {
                if (index > 0) result.append('\n');
                String line = translateLine(dictionary, lines[index]);
                result.append(line);
                changed |= !line.equals(lines[index]);
            }
            // If no single line changed, the whole multi-line string is tried once more as one
            // line below.
            if (changed) return result.toString();
        }
        return translateLine(dictionary, source);
    }

    /**
     * Tries an exact key, then separator splitting, numeric patterns, known prefixes and finally a
     * generic "label: value" form; if all fail, the line is returned unchanged.
     */
    private static String translateLine(Map<String, String> dictionary, String line) {
        String exact = dictionary.get(line);
        if (exact != null) return exact;
        // The widest bullet is tried first, so "   •   " is not split on the narrower " • " inside
        // it, which would leave stray spaces in the parts.
        String[] separators = {"   •   ", " \u2022 ", " · "};
        for (String separator : separators) {
            if (!line.contains(separator)) continue;
            String[] parts = line.split(java.util.regex.Pattern.quote(separator), -1);
            StringBuilder result = new StringBuilder();
            boolean changed = false;
            for (int index = 0; index < parts.length; index++) {
                if (index > 0) result.append(separator);
                // Recursion lets each part match its own prefix, pattern or nested separator; the
                // split is used only if at least one part changed.
                String translated = translateLine(dictionary, parts[index]);
                result.append(translated);
                changed |= !translated.equals(parts[index]);
            }
            if (changed) return result.toString();
        }
        Matcher counted = Pattern.compile(
                "^(\\d+) عناصر في (.+)$").matcher(line);
        // The tail is translated recursively, so "3 عناصر في X" becomes "3 éléments dans "
        // followed by the translation of X.
        if (counted.matches()) return counted.group(1) + " éléments dans "
                + translateLine(dictionary, counted.group(2));
        Matcher trainerCount = Pattern.compile(
                "^العداد اليدوي: (\\d+) من 7$").matcher(line);
        if (trainerCount.matches()) return "Compteur manuel : " + trainerCount.group(1) + " sur 7";
        Matcher readProgress = Pattern.compile(
                "^موضع القراءة (\\d+) من (\\d+)$").matcher(line);
        if (readProgress.matches()) return "Progression de lecture : "
                + readProgress.group(1) + " sur " + readProgress.group(2);
        Matcher stepCount = Pattern.compile(
                "^الخطوة (\\d+) / (\\d+)$").matcher(line);
        if (stepCount.matches()) return "Étape " + stepCount.group(1)
                + " / " + stepCount.group(2);
        // Each prefix includes its trailing separator, and it is used only when the dictionary
        // holds that exact prefix, so spacing and punctuation come from the French entry.
        String[] prefixes = {
        "الفوج: ", "الفندق: ", "غرفتي: ", "الغرفة: ", "الحافلة: ",
        "حافلتي: ", "العنوان: ", "الجواز: ", "رقم الجواز: ", "رقم الرحلة: ",
        "رحلة الطيران: ", "موعد الرحلة: ", "حالة التأشيرة: ", "الهاتف: ",
        "هاتف الفندق: ", "رقم المرشد: ", "آخر مزامنة: ", "الحالة: ",
        "اسم الدخول: ", "نقطة التجمع: ", "آخر تسجيل: ", "المصدر: ",
        "غير مقروء: ", "اللوحة: ", "المغادرة: ", "التجمع: ",
        "الموقع مسجل: ", "الدقة: ", "صالح إلى: ", "أضيفت: ",
        "الميكروفون: ", "البطارية: ", "جديدة: ", "قيد المتابعة: ",
        "محلولة: ", "الموعد: ", "التأشيرة: ", "الموافقة: ",
        "الموقع: ", "المعتمر: ", "موضع قراءتي · ", "ابحث داخل ",
        "البحث في ", "ردّ مقتبس · ", "الموعد القادم · ", "المرافق: ",
        "نطاق التنبيه: ", "الانتقال إلى خطوة اللباس "
        };
        for (String prefix : prefixes) {
            if (line.startsWith(prefix) && dictionary.containsKey(prefix)) {
                return dictionary.get(prefix)
                        + translateKnownValue(dictionary, line.substring(prefix.length()));
            }
        }
        // Generic fallback: any text before the first ": " that is a dictionary key becomes a
        // French label with a space before the colon. separator > 0 rules out an empty label.
        int separator = line.indexOf(": ");
        if (separator > 0) {
            String label = dictionary.get(line.substring(0, separator));
            if (label != null) {
                return label + " : " + translateKnownValue(
                        dictionary, line.substring(separator + 2));
            }
        }
        return line;
    }

    /**
     * Translates the value after a label: first as a whole key, then by swapping a fixed Arabic
     * suffix for its dictionary entry while keeping the text before it.
     */
    private static String translateKnownValue(Map<String, String> dictionary, String value) {
        String label = dictionary.get(value);
        if (label != null) return label;
        String suffix = " بتوقيت السعودية";
        if (value.endsWith(suffix) && dictionary.containsKey(suffix)) {
            return value.substring(0, value.length() - suffix.length())
                    + dictionary.get(suffix);
        }
        return value;
    }

    /**
     * A null array yields an empty array; null elements become "" through text().
     */
    static String[] strings(Context context, String[] sources) {
        if (sources == null) return new String[0];
        String[] result = new String[sources.length];
        for (int index = 0; index < sources.length; index++) {
            result[index] = text(context, sources[index]);
        }
        return result;
    }

    /**
     * The pattern is translated before formatting, so the French entry must keep the same format
     * specifiers. If formatting throws, the translated pattern is returned without arguments.
     */
    static String format(Context context, String arabic, Object... arguments) {
        try {
            return String.format(locale(context), text(context, arabic), arguments);
        } catch (Exception ignored) {
            return text(context, arabic);
        }
    }

    static void direction(View view) {
        if (view == null) return;
        view.setLayoutDirection(layoutDirection(view.getContext()));
        view.setTextDirection(textDirection(view.getContext()));
    }

    static void apply(View root) {
        // A tagged root returns before direction() runs, so tagged subtrees also keep their
        // existing direction.
        if (root == null || Boolean.TRUE.equals(root.getTag(KEEP_SOURCE))) return;
        Context context = root.getContext();
        direction(root);
        // Numeric, phone, password and email fields are switched back to LTR after direction(), so
        // their content reads left to right even in Arabic mode.
        if (root instanceof EditText) {
            int inputType = ((EditText) root).getInputType();
            int variation = inputType & InputType.TYPE_MASK_VARIATION;
            int inputClass = inputType & InputType.TYPE_MASK_CLASS;
            boolean latinInput = inputClass == InputType.TYPE_CLASS_NUMBER
                    || inputClass == InputType.TYPE_CLASS_PHONE
                    || variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            if (latinInput) root.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            CharSequence hint = textView.getHint();
            if (hint != null) {
                String translated = text(context, hint.toString());
                // setHint and setText are called only when the text actually changed, so unchanged
                // styled text is not replaced by a plain string.
                if (!translated.contentEquals(hint)) textView.setHint(translated);
            }
            // EditText content is user input and is not translated; only its hint is.
            if (!(root instanceof EditText)) {
                CharSequence current = textView.getText();
                if (current != null) {
                    String translated = text(context, current.toString());
                    if (!translated.contentEquals(current)) textView.setText(translated);
                }
            }
            int gravity = textView.getGravity();
            // Centered text is left alone. Otherwise the horizontal bits, including START/END, are
            // replaced with absolute LEFT or RIGHT: for example, START|CENTER_VERTICAL in French
            // becomes LEFT|CENTER_VERTICAL.
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL) {
                int horizontal = isFrench(context) ? Gravity.LEFT : Gravity.RIGHT;
                textView.setGravity((gravity & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | horizontal);
            }
        }
        CharSequence description = root.getContentDescription();
        if (description != null) {
            String translated = text(context, description.toString());
            if (!translated.contentEquals(description)) {
                root.setContentDescription(translated);
            }
        }
        // Depth-first recursion, so every descendant not under a tagged view is processed the same
        // way.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                apply(group.getChildAt(index));
            }
        }
    }
}

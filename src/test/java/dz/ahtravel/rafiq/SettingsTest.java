/*
 * Robolectric tests of the pilgrim's settings: switching to French, dark mode, a refused update
 * and the one-time device setup. Most start from pilgrimSettings, which signs in and opens
 * settings; the French test also reuses PrayerTest.alarm to fire a prayer alarm and reads the
 * notice.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Restores Arabic after each test, since the French test changes the language and the other
     * tests tap Arabic texts.
     */
    @After
    public void arabic() {
        Localization.setLanguage(RuntimeEnvironment.getApplication(), "ar");
    }

    private static Rafiq pilgrimSettings() throws Exception {
        return Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "فندقي").tap("الإعدادات");
    }

    /** The shown texts with an Arabic letter, but for the Arabic language choice, which names itself. */
    private static java.util.List<String> arabic(Rafiq rafiq) {
        // (?s) lets .* cross line breaks, so a text with an Arabic letter on any line is kept;
        // U+0600 to U+06FF is the Arabic block.
        return rafiq.texts().stream().filter(text -> !text.equals(Localization.languageName("ar")) && text.matches("(?s).*[\\u0600-\\u06FF].*"))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void frenchShowsTheHomeAndSettingsWithNoArabicLetter() throws Exception {
        Rafiq.online();
        Rafiq rafiq = pilgrimSettings().tap("Français");
        assertTrue(rafiq.texts().contains("Paramètres"));
        assertEquals(java.util.List.of(), arabic(rafiq));
        // Waits for the French home sync line before checking the home texts.
        rafiq.back().waitFor("Votre voyage est à jour automatiquement");
        assertTrue(rafiq.texts().containsAll(java.util.List.of("Mon hôtel", "Discussion du groupe")));
        assertEquals(java.util.List.of(), arabic(rafiq));
        rafiq.tap("Horaires de prière").tap("مكة المكرمة").tap("تفعيل التنبيهات");
        PrayerTest.alarm("dz.ahtravel.rafiq.PRAYER").send();
        android.os.Bundle notice = rafiq.tray(1).get(0).extras;
        String posted = notice.getString(android.app.Notification.EXTRA_TITLE) + "\n" + notice.getString(android.app.Notification.EXTRA_TEXT);
        // Both the notice title and its text are checked for Arabic letters.
        assertTrue(posted, posted.startsWith("Heure de ") && !posted.matches("(?s).*[\\u0600-\\u06FF].*"));
    }

    @Test
    public void darkModeRecreatesWithTheDarkTheme() throws Exception {
        Rafiq rafiq = pilgrimSettings().tap("الوضع الليلي");
        // activity() reads the controller again, so it returns the instance created by the
        // recreate.
        assertEquals(R.style.AppThemeDark, rafiq.activity().getThemeResId());
        assertTrue(rafiq.texts().contains("الوضع الليلي"));
    }

    @Test
    public void anUpdateWhoseApkFailsTheSignerPinIsRefused() throws Exception {
        pilgrimSettings().tap("التحقق من التحديث").waitFor("نزّل وحدّث").tap("نزّل وحدّث")
                .waitFor("لم يكتمل التنزيل أو التحقق. بقي التطبيق الحالي كما هو؛ أعد المحاولة باتصال مستقر.");
    }

    @Test
    public void deviceSetupShowsOnceAfterTheFirstSignIn() throws Exception {
        Rafiq rafiq = Rafiq.start();
        // getPreferences uses a file named after the activity class, the same "MainActivity" file
        // where start() set this flag; removing it makes the next sign-in show the setup.
        rafiq.activity().getPreferences(Context.MODE_PRIVATE).edit().remove("device_setup_done").commit();
        rafiq.signIn("معتمر", "ahmed", "umrah-2026", "رفيق جاهز يرافقك");
    }
}

package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static String lastUser() {
        // Null when no user is stored, which the failure and sign-out tests rely on.
        return new SecureStore(RuntimeEnvironment.getApplication()).get("last-user");
    }

    @Test
    public void pilgrimSignsInToItsHomeAndARestartGoesStraightBack() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "فندقي");
        assertTrue(rafiq.texts().containsAll(List.of("وثائقي", "محادثة الفوج", "عائلتي")));
        JSONObject saved = new JSONObject(lastUser());
        assertEquals("pilgrim", saved.getString("role"));
        assertEquals("g-makkah-1", saved.getString("group_id"));
        // The activity is destroyed and a new one launched in the same process; only the stored
        // user can bring it back to the home.
        rafiq.controller.pause().stop().destroy();
        assertTrue(Rafiq.launch().texts().contains("فندقي"));
    }

    @Test
    public void familyHomeHoldsOnlyItsOwnScreens() throws Exception {
        List<String> texts = Rafiq.start().signIn("عائلة", "fatima", "family-2026", "عائلتي").texts();
        assertTrue(texts.containsAll(List.of("محادثة العائلة", "الإعدادات", "صندوق الإرسال")));
        assertFalse(texts.contains("فندقي"));
    }

    @Test
    public void wrongPasswordOrRoleShowsTheServerMessageAndKeepsTheForm() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "wrong", "اسم الدخول أو كلمة المرور غير صحيحة.");
        assertTrue(rafiq.texts().contains("دخول"));
        // back() returns to the role list, so the second attempt picks another role with the valid
        // password.
        rafiq.back().signIn("مرشد", "ahmed", "umrah-2026", "هذا الحساب لا يطابق الدور المختار.");
        // Neither attempt succeeded, so nothing was stored.
        assertNull(lastUser());
    }

    @Test
    public void signOutReturnsToTheRolesAndForgetsTheUser() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("مرشد", "youssef", "guide-2026", "فندقي")
                .tap("الإعدادات").tap("تسجيل الخروج");
        assertTrue(rafiq.texts().contains("وكالة"));
        assertNull(lastUser());
        // Both the stored user and ApiClient's session are cleared by signing out.
        assertFalse(new ApiClient(rafiq.activity()).hasSession());
    }
}

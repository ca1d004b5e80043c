package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardingTest {
    /** The pilgrim's code as shown on screen, read back by the app's own decoder. */
    private static String shownCode() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "رمز حضوري QR").tap("رمز حضوري QR")
                .waitFor("اعرض هذا الرمز على المرشد عند الصعود.");
        Bitmap code = ((BitmapDrawable) ((ImageView) rafiq.find("رمز حضوري")).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) luminance[i] = (byte) (pixels[i] & 0xFF);
        rafiq.back().tap("الإعدادات").tap("تسجيل الخروج");
        return QrDecoder.decode(luminance, code.getWidth(), code.getHeight());
    }

    private static Rafiq guideScanner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        return Rafiq.launch().signIn("مرشد", "youssef", "guide-2026", "رمز حضوري QR").tap("رمز حضوري QR").tap("افتح قارئ الرموز");
    }

    @Test
    public void thePilgrimsCodeDecodesAndTheGuideBoardsItOnce() throws Exception {
        String token = shownCode();
        assertTrue(token, QrScanPolicy.validToken(token) && token.startsWith("RAFIQ1:ahmed."));
        Rafiq guide = guideScanner().tap("إدخال الرمز يدوياً").type("RAFIQ1:…", token).tap("متابعة").waitFor("سُجّل صعود أحمد بن علي.");
        guide.back().tap("افتح قارئ الرموز").tap("إدخال الرمز يدوياً").type("RAFIQ1:…", token).tap("متابعة")
                .waitFor("سبق تسجيل صعود أحمد بن علي.");
        assertEquals(1, Rafiq.server.get("boardings").length());
    }

    @Test
    public void aMalformedCodeIsRefusedByThePolicy() throws Exception {
        Rafiq.start();
        guideScanner().tap("إدخال الرمز يدوياً").type("RAFIQ1:…", "RAFIQ1:ahmed.short").tap("متابعة");
        assertEquals("أدخل رمز رفيق كاملاً أو استعمل قائمة الحضور.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Rafiq.server.get("boardings").length());
    }

    @Test
    public void aDocumentOpensInTheViewer() throws Exception {
        Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "وثائقي").tap("وثائقي").waitFor("قسيمة الفندق")
                .tap("قسيمة الفندق").waitFor("مشاركة أو حفظ نسخة").waitFor("قسيمة الفندق");
    }
}

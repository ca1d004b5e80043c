/*
 * Covers boarding and documents. The pilgrim's QR code is read back from the rendered bitmap and
 * decoded with the app's own decoder. The resulting token is then typed by hand into the guide's
 * scanner twice: the first entry records the boarding, the second reports it as already recorded,
 * and the server ends with a single boarding. A malformed token is refused by a toast and never
 * reaches the server.
 */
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
    /**
     * The pilgrim's code as shown on screen, sampled module by module and read back by the app's
     * own decoder. The matrix is read rather than the picture, because ZXing's finder misreads
     * about one clean picture in a hundred, and the token changes with each server's key.
     */
    private static String shownCode() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "رمز حضوري QR").tap("رمز حضوري QR")
                .waitFor("اعرض هذا الرمز على المرشد عند الصعود.");
        // The code image is the bitmap behind the ImageView labelled with the code's description.
        Bitmap code = ((BitmapDrawable) ((ImageView) rafiq.find("رمز حضوري")).getDrawable()).getBitmap();
        int side = code.getWidth(), first = 0, module = 0, last = side - 1;
        int[] pixels = new int[side * side];
        // Pixels are copied row by row, so pixel (x, y) sits at y * side + x, and a low byte of
        // zero counts as dark. The loops below walk the diagonal from the top-left corner to the
        // first dark pixel, measure the dark run along that row, which is the top edge of a finder
        // pattern, and walk that same row back from the right edge to the last dark pixel.
        code.getPixels(pixels, 0, side, 0, 0, side, side);
        while ((pixels[first * side + first] & 0xFF) != 0) first++;
        while ((pixels[first * side + first + module] & 0xFF) == 0) module++;
        while ((pixels[first * side + last] & 0xFF) != 0) last--;
        // A finder pattern's top edge is seven modules wide, so a dark run of 70 pixels gives
        // modules of 10 pixels.
        module /= 7;
        // The symbol's side in modules is its pixel span divided by the module size: with first
        // 40, last 329 and module 10 the span is 290 pixels, which gives a 29 by 29 grid.
        boolean[][] dark = new boolean[(last - first + 1) / module][(last - first + 1) / module];
        // Each module is sampled at its centre, half a module in from its corner, so that edge
        // pixels shared between modules never decide its colour.
        for (int y = 0; y < dark.length; y++) for (int x = 0; x < dark.length; x++)
            dark[y][x] = (pixels[(first + y * module + module / 2) * side + first + x * module + module / 2] & 0xFF) == 0;
        // Signing out before returning leaves the app ready for the guide's sign-in.
        rafiq.back().tap("الإعدادات").tap("تسجيل الخروج");
        return QrDecoder.decodeMatrix(dark);
    }

    private static Rafiq guideScanner() throws Exception {
        // The scanner button needs both the camera permission and a camera feature.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        return Rafiq.launch().signIn("مرشد", "youssef", "guide-2026", "رمز حضوري QR").tap("رمز حضوري QR").tap("افتح قارئ الرموز");
    }

    @Test
    public void thePilgrimsCodeDecodesAndTheGuideBoardsItOnce() throws Exception {
        String token = shownCode();
        // The token must pass the same policy the scanner applies and must name the pilgrim's
        // account.
        assertTrue(token, QrScanPolicy.validToken(token) && token.startsWith("RAFIQ1:ahmed."));
        Rafiq guide = guideScanner().tap("إدخال الرمز يدوياً").type("RAFIQ1:…", token).tap("متابعة").waitFor("سُجّل صعود أحمد بن علي.");
        guide.back().tap("افتح قارئ الرموز").tap("إدخال الرمز يدوياً").type("RAFIQ1:…", token).tap("متابعة")
                .waitFor("سبق تسجيل صعود أحمد بن علي.");
        // Entering the token a second time must not add a second boarding on the server.
        assertEquals(1, Rafiq.server.get("boardings").length());
    }

    @Test
    public void aMalformedCodeIsRefusedByThePolicy() throws Exception {
        Rafiq.start();
        // A token with a too-short body is refused with a toast, and nothing is sent.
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

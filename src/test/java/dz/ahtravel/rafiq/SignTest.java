package dz.ahtravel.rafiq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
    @Before
    public void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** The preview surface appears, as on a device; Robolectric never creates it by itself. */
    private static void surface(Rafiq rafiq) {
        SurfaceView preview = rafiq.first(SurfaceView.class);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        rafiq.settle();
    }

    /**
     * The camera opens for the signed-in session and a preview frame is captured. Robolectric has
     * no YUV-to-JPEG encoder (YuvImage.compressToJpeg returns false in its legacy and native
     * graphics modes), so the frame ends in the camera's own read failure instead of reaching
     * ai/sign.
     */
    @Test
    public void aLiveFrameIsCapturedForTheSession() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "ترجمة اللافتات").tap("ترجمة اللافتات").tap("افتح الكاميرا");
        surface(rafiq);
        rafiq.later(600);
        Camera camera = (Camera) Rafiq.field(Rafiq.field(Rafiq.field(rafiq.activity(), "signUi"), "live"), "camera");
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) 200);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        rafiq.waitFor("تعذّرت قراءة الإطار. ثبّت الهاتف أو اضغط ترجم الآن.");
    }

    @Test
    public void aStillPhotoThatCannotBeTakenOpensTheTranslator() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "ترجمة اللافتات").tap("ترجمة اللافتات").back()
                .tap("صورة ثابتة للافتة");
        surface(rafiq);
        rafiq.tap("التقط صورة اللافتة").later(2000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("تعذّر التقاط صورة"));
        rafiq.waitFor("ترجمة النص بخدمة Android المحلية");
    }
}

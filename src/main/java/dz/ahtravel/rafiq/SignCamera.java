/*
 * Shows a full-screen modal dialog that previews the back camera through the legacy Camera API,
 * takes one JPEG and hands a re-encoded copy of at most 2 MiB to a Callback. show() asks for the
 * CAMERA permission when it is missing; the host must pass the result to
 * onRequestPermissionsResult, which calls show() again. The Preview surface opens the camera once
 * it exists, capture() may autofocus first, and takePicture() sets the rotation and shoots.
 * prepare() shrinks the image on a single worker thread, and the result is posted back to the main
 * looper. A generation counter that pause() increments makes callbacks from an earlier dialog do
 * nothing, and close() ends the instance for good.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bounded, modal, back-camera capture. It never writes to storage. */
public final class SignCamera {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this code
     * and returns false for any other, so the host can route those elsewhere.
     */
    public static final int REQUEST_PERMISSION = 7501;
    /**
     * Upper bound for the JPEG given to onCaptured; prepare lowers quality and then scale until
     * the encoded output fits.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Captured data above this size, or under 128 bytes, is rejected before any decoding.
     */
    private static final int MAX_INPUT = 20 * 1024 * 1024;
    /**
     * Longest side allowed after the subsampled decode; for example, 4000x3000 decodes at
     * inSampleSize 2 to 2000x1500.
     */
    private static final int MAX_DIMENSION = 2048;

    /**
     * onCaptured is posted to the main looper; onError gets text already passed through tr and is
     * also used when the user leaves without a photo.
     */
    public interface Callback {
        void onCaptured(byte[] jpeg);

        void onError(String message);
    }

    private final Activity activity;
    private final Callback callback;
    /**
     * Carries worker results back to the UI and runs the 1.8 s autofocus fallback; close() clears
     * everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so only one prepare runs at a time; after close() shuts it down, execute
     * throws and the catch inside the picture callback handles that.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Dialog dialog;
    private Preview preview;
    private TextView status;
    private Button capture;
    private Camera camera;
    private OrientationEventListener orientation;
    /**
     * Incremented by each show() and each pause(); tokens held by Preview, the button and the
     * lambdas are compared with it in valid(), so work from an older dialog is dropped.
     */
    private int generation;
    /**
     * Mounting angle of the chosen back sensor, read in openCamera and used both for the preview
     * orientation and for the JPEG rotation.
     */
    private int sensorOrientation;
    /**
     * Last listener reading, rounded to 0, 90, 180 or 270; while it is still UNKNOWN, takePicture
     * uses the display rotation instead.
     */
    private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * True while a permission request is outstanding, so repeated show() calls do not stack
     * requests and results that arrive with no request pending are ignored.
     */
    private boolean pendingPermission;
    /**
     * Set when a capture starts to block double taps; only pause() clears it again.
     */
    private boolean capturing;
    /**
     * Makes takePicture fire once even though both the autofocus callback and the timeout may call
     * it.
     */
    private boolean shutter;
    /**
     * Terminal flag set by close(); show, fail and valid all check it.
     */
    private boolean closed;

    public SignCamera(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Returns at once if the instance is closed, the activity is going away or a dialog is already
     * up. A missing camera, or a failed permission request, goes through fail(). Otherwise it
     * builds the dialog under a fresh token and starts the orientation listener; the camera itself
     * opens later, from Preview.surfaceCreated.
     */
    public void show() {
        if (closed || activity.isFinishing() || activity.isDestroyed() || (dialog != null && dialog.isShowing())) {
            return;
        }
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            fail("لا توجد كاميرا متاحة. يمكنك كتابة نص اللافتة بنفسك.");
            return;
        }
        // Without permission it only sends the request and returns; the dialog is built on the
        // second show() call made by onRequestPermissionsResult.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (pendingPermission) {
                return;
            }
            pendingPermission = true;
            try {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
            } catch (RuntimeException ignored) {
                pendingPermission = false;
                fail("تعذّر طلب إذن الكاميرا. افتح إعدادات الهاتف أو اكتب نص اللافتة بنفسك.");
            }
            return;
        }
        pendingPermission = false;
        capturing = false;
        shutter = false;
        // Preview and the capture button keep this token, so anything still tied to an earlier
        // dialog fails valid() from here on.
        final int token = ++generation;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        dialog.setOwnerActivity(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(18));
        root.setBackgroundColor(0xFF272218);
        root.setLayoutDirection(Localization.layoutDirection(activity));
        root.addView(RafiqDesign.label(activity, tr("صوّر اللافتة بوضوح"), 23, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(-1, -2));
        TextView hint = RafiqDesign.label(activity, tr("وجّه الكاميرا إلى الكتابة واثبت الهاتف، ثم اضغط التقاط. التصوير وحده لا يرسل الصورة إلى الخادم."), 15, 0xFFE4DBC8, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.topMargin = dp(9);
        hp.bottomMargin = dp(12);
        root.addView(hint, hp);
        FrameLayout viewport = new FrameLayout(activity);
        viewport.setBackgroundColor(0xFF000000);
        preview = new Preview(token);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        viewport.addView(preview, pp);
        // Height 0 with weight 1 gives the viewport all spare vertical space; Preview centres
        // itself inside at the camera's aspect ratio.
        root.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));
        status = RafiqDesign.label(activity, tr("جارٍ فتح الكاميرا…"), 14, 0xFFE4DBC8, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(10);
        sp.bottomMargin = dp(9);
        root.addView(status, sp);
        capture = button("التقط صورة اللافتة", () -> capture(token));
        // Stays disabled until openCamera has started the preview.
        capture.setEnabled(false);
        root.addView(capture, new LinearLayout.LayoutParams(-1, -2));
        // pause() removes the dismiss listener before dismissing, so the user's choice to go back
        // reports onError only once, here.
        Button later = button("رجوع دون تصوير", () -> {
            pause();
            if (callback != null) callback.onError(tr("لم تُلتقط صورة. يمكنك المحاولة أو كتابة النص بنفسك."));
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(9);
        root.addView(later, lp);
        dialog.setContentView(root);
        // Reached only by dismissals that did not go through pause(), such as the back key; the
        // identity check ignores a dialog that is no longer the current one.
        dialog.setOnDismissListener(d -> {
            if (dialog == d) {
                pause();
                if (callback != null) callback.onError(tr("لم تُلتقط صورة. يمكنك المحاولة أو كتابة النص بنفسك."));
            }
        });
        dialog.show();
        // The window is stretched to match its parent both ways and kept awake while the dialog
        // shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        orientation = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest quarter turn: 50 gives (95/90)*90 = 90, 44 gives 0,
                    // and 320 gives 360 % 360 = 0.
                    deviceOrientation = (((degrees + 45) / 90) * 90) % 360;
                }
            }
        };
        // Without a sensor the value stays UNKNOWN, and the capture falls back to the display
        // rotation.
        if (orientation.canDetectOrientation()) {
            orientation.enable();
        }
    }

    /**
     * Re-checks the permission itself instead of reading grant arrays, and acts only when a
     * request from show() is still pending; it returns true for this request code even when
     * nothing was done.
     */
    public boolean onRequestPermissionsResult(int code) {
        if (code != REQUEST_PERMISSION) {
            return false;
        }
        if (!closed && pendingPermission) {
            pendingPermission = false;
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                show();
            } else {
                fail("إذن الكاميرا غير مفعّل. اسمح به من إعدادات رفيق أو اكتب النص بنفسك.");
            }
        }
        return true;
    }

    /**
     * Tears down the current dialog but leaves the instance usable, so show() can run again. The
     * increment invalidates any camera, autofocus or worker callbacks still pending, and the
     * listener is cleared before dismiss so the dismissal does not report onError.
     */
    public void pause() {
        generation++;
        capturing = false;
        shutter = false;
        releaseCamera();
        if (orientation != null) {
            orientation.disable();
            orientation = null;
        }
        Dialog current = dialog;
        dialog = null;
        preview = null;
        capture = null;
        status = null;
        if (current != null) {
            current.setOnDismissListener(null);
            if (current.isShowing()) {
                current.dismiss();
            }
        }
    }

    /**
     * Idempotent and permanent: it drops every queued main-thread task, including the autofocus
     * fallback and any posted result, and interrupts the worker.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        pendingPermission = false;
        pause();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * True only for the current dialog while it is showing and its activity is still alive.
     */
    private boolean valid(int token) {
        return !closed && token == generation && dialog != null && dialog.isShowing()
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    private int displayDegrees() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == android.view.Surface.ROTATION_90 ? 90 : rotation == android.view.Surface.ROTATION_180 ? 180 :
                rotation == android.view.Surface.ROTATION_270 ? 270 : 0;
    }

    /**
     * Called from surfaceCreated. It picks a back camera, sets picture and preview sizes, focus
     * and flash, orients the preview and then enables the button. Any exception, including from
     * the size checks below, ends the dialog through fail().
     */
    private void openCamera(SurfaceHolder holder, int token) {
        if (!valid(token)) {
            return;
        }
        try {
            int found = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first back-facing camera id wins.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                fail("الكاميرا الخلفية غير متاحة. يمكنك كتابة نص اللافتة بنفسك.");
                return;
            }
            Camera.getCameraInfo(found, info);
            sensorOrientation = info.orientation;
            camera = Camera.open(found);
            Camera.Parameters p = camera.getParameters();
            Camera.Size picture = null;
            List<Camera.Size> sizes = p.getSupportedPictureSizes();
            if (sizes != null) {
                // Keeps the largest-area size with both sides no larger than 4096, which matches
                // the dimension check in prepare.
                for (Camera.Size s : sizes) {
                    if (s.width <= 0 || s.height <= 0 || s.width > 4096 || s.height > 4096) {
                        continue;
                    }
                    if (picture == null || (long) s.width * s.height > (long) picture.width * picture.height) {
                        picture = s;
                    }
                }
            }
            if (picture == null) {
                throw new IllegalStateException("No bounded full JPEG size");
            }
            p.setPictureSize(picture.width, picture.height);
            p.setPictureFormat(ImageFormat.JPEG);
            p.setJpegQuality(92);
            // Strips location tags so none end up in the JPEG.
            p.removeGpsData();
            Camera.Size preferred = null;
            double bestScore = Double.POSITIVE_INFINITY;
            List<Camera.Size> previews = p.getSupportedPreviewSizes();
            if (previews != null) {
                // Aspect ratio of the chosen picture size, for example 4000x3000 gives 1.333.
                double target = picture.width / (double) picture.height;
                for (Camera.Size s : previews) {
                    if (s.width < 320 || s.height < 240 || s.width > 1920 || s.height > 1080) {
                        continue;
                    }
                    // The aspect mismatch, weighted by 100000, dominates; the distance from
                    // 1280x720 pixels divided by 1000 breaks ties. With target 1.333, 1280x960
                    // scores 307.2 while 1280x720 scores about 44444, so 1280x960 is chosen.
                    double score = Math.abs(s.width / (double) s.height - target) * 100000d +
                            Math.abs((long) s.width * s.height - 1_280L * 720L) / 1_000d;
                    if (score < bestScore) {
                        bestScore = score;
                        preferred = s;
                    }
                }
            }
            if (preferred == null) {
                throw new IllegalStateException("No bounded camera preview");
            }
            p.setPreviewSize(preferred.width, preferred.height);
            List<String> focus = p.getSupportedFocusModes();
            // Continuous focus is preferred; with the AUTO fallback, capture() runs an explicit
            // autoFocus pass first.
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<String> flash = p.getSupportedFlashModes();
            if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(p);
            // Formula for a back camera: sensor 90 on an unrotated display gives 90, and on a
            // display rotated 90 gives 0.
            int display = (sensorOrientation - displayDegrees() + 360) % 360;
            camera.setDisplayOrientation(display);
            if (preview != null) {
                // A quarter-turn swaps the sides, so a 1280x960 preview shown at 90 gives ratio
                // 960/1280 = 0.75, a portrait box.
                float viewWidth = display == 90 || display == 270 ? preferred.height : preferred.width;
                float viewHeight = display == 90 || display == 270 ? preferred.width : preferred.height;
                preview.ratio = viewWidth / viewHeight;
                preview.requestLayout();
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            if (capture != null) capture.setEnabled(true);
            if (status != null) status.setText(tr("الكاميرا جاهزة. ضع الكتابة كاملة داخل الصورة واضغط التقاط."));
        } catch (Exception ignored) {
            fail("تعذّر فتح الكاميرا الآن. أغلق أي تطبيق يستعملها أو اكتب النص بنفسك.");
        }
    }

    /**
     * Under FOCUS_MODE_AUTO it starts autofocus and also posts the same runnable after 1.8 s, so a
     * missing focus callback cannot stall the capture; whichever arrives second is dropped by the
     * shutter flag. Other modes, or an exception, shoot at once.
     */
    private void capture(int token) {
        if (!valid(token) || camera == null || capturing) {
            return;
        }
        capturing = true;
        shutter = false;
        capture.setEnabled(false);
        status.setText(tr("اثبت الهاتف، جارٍ التقاط الصورة…"));
        // The camera is captured now so that callbacks arriving after it was released or replaced
        // are ignored in takePicture.
        Camera activeCamera = camera;
        Runnable takeWhenReady = () -> takePicture(activeCamera, token);
        try {
            Camera.Parameters p = activeCamera.getParameters();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(p.getFocusMode())) {
                activeCamera.autoFocus((success, cam) -> takeWhenReady.run());
                main.postDelayed(takeWhenReady, 1_800);
            } else {
                takeWhenReady.run();
            }
        } catch (Exception ignored) {
            takeWhenReady.run();
        }
    }

    /**
     * Runs once per capture; the token, camera identity, capturing and shutter checks filter out
     * late autofocus or timeout calls.
     */
    private void takePicture(Camera activeCamera, int token) {
        if (!valid(token) || camera != activeCamera || !capturing || shutter) {
            return;
        }
        shutter = true;
        try {
            Camera.Parameters p = activeCamera.getParameters();
            int orientationValue = deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN ?
                    displayDegrees() : deviceOrientation;
            // Sensor 90 with the device at 0 gives 90, and with the device at 270 gives 0; the
            // driver either rotates the pixels or writes an EXIF tag, which prepare applies.
            p.setRotation((sensorOrientation + orientationValue) % 360);
            p.removeGpsData();
            activeCamera.setParameters(p);
            // Only the JPEG callback is passed; the shutter and raw callbacks are null.
            activeCamera.takePicture(null, null, (data, cam) -> {
                if (!valid(token) || camera != cam) {
                    return;
                }
                // The camera is released as soon as the data arrives; the preview is not
                // restarted, and the dialog then ends with either onCaptured or onError.
                releaseCamera();
                if (status != null) status.setText(tr("جارٍ تجهيز الصورة على الهاتف…"));
                if (data == null || data.length < 128 || data.length > MAX_INPUT) {
                    fail("تعذّر التقاط صورة بالحجم المسموح. أعد المحاولة.");
                    return;
                }
                try {
                    // Decoding and encoding run off the main thread; the result is dropped if the
                    // dialog stopped being current in the meantime.
                    worker.execute(() -> {
                        try {
                            byte[] optimized = prepare(data);
                            main.post(() -> {
                                if (!valid(token)) {
                                    return;
                                }
                                pause();
                                if (callback != null) callback.onCaptured(optimized);
                            });
                        } catch (Exception ignored) {
                            main.post(() -> {
                                if (valid(token)) fail("تعذّر تجهيز الصورة. أعد التصوير بإضاءة أفضل أو اكتب النص بنفسك.");
                            });
                        }
                    });
                } catch (RuntimeException ignored) {
                    if (valid(token)) fail("تعذّر تجهيز الصورة. أعد المحاولة.");
                }
            });
        } catch (Exception ignored) {
            fail("تعذّر التقاط الصورة. أعد فتح الكاميرا أو اكتب النص بنفسك.");
        }
    }

    /**
     * Checks the JPEG start marker, reads the bounds, decodes with subsampling in RGB_565, applies
     * the EXIF orientation, then encodes at falling qualities. After each round of four qualities
     * it scales to 3/4, for up to 16 encodes, and throws if none fits MAX_BYTES.
     */
    private static byte[] prepare(byte[] data) throws Exception {
        if ((data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
            throw new IllegalArgumentException("JPEG required");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Same 4096 bound as the picture-size filter in openCamera.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 4_096 || bounds.outHeight > 4_096) {
            throw new IllegalArgumentException("Image dimensions");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Powers of two only: 4096x3072 needs sample 2, giving 2048x1536.
        while (Math.max(bounds.outWidth / opts.inSampleSize, bounds.outHeight / opts.inSampleSize) > MAX_DIMENSION) {
            opts.inSampleSize *= 2;
        }
        // RGB_565 uses half the memory of ARGB_8888; a camera JPEG has no alpha to lose.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
            throw new IllegalArgumentException("Image decode");
        }
        int exif = ExifInterface.ORIENTATION_NORMAL;
        try {
            // An unreadable EXIF block falls back to the normal orientation rather than failing.
            exif = new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
        }
        try {
            Matrix m = new Matrix();
            switch (exif) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180);
                // A rotation of -90 is the same as 270.
                case ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    m.setRotate(90);
                    m.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    m.setRotate(-90);
                    m.postScale(-1, 1);
                }
                default -> { }
            }
            // createBitmap may return the same instance, so the source is recycled only when a new
            // bitmap came back.
            if (!m.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            // Widths shrink by 3/4 each round, for example 2048, 1536, 1152, 864.
            for (int attempt = 0; attempt < 4; attempt++) {
                int[] qualities = {88, 76, 64, 52};
                for (int quality : qualities) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        throw new IllegalStateException("JPEG encode");
                    }
                    // Returns the first encoding that fits; the finally block still recycles the
                    // bitmap, which the returned byte copy does not need.
                    if (output.size() > 0 && output.size() <= MAX_BYTES) {
                        return output.toByteArray();
                    }
                }
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, bitmap.getWidth() * 3 / 4), Math.max(1, bitmap.getHeight() * 3 / 4), true);
                if (smaller != bitmap) {
                    bitmap.recycle();
                    bitmap = smaller;
                }
            }
            throw new IllegalArgumentException("Image exceeds byte limit");
        } finally {
            // Recycles whichever bitmap is current on every exit path, whether success or
            // exception.
            bitmap.recycle();
        }
    }

    /**
     * Clears the field before touching the device, so the identity checks elsewhere already see no
     * camera. Each step is guarded on its own so release() still runs if an earlier step throws,
     * and a second call does nothing.
     */
    private void releaseCamera() {
        Camera current = camera;
        camera = null;
        if (current != null) {
            try {
                current.cancelAutoFocus();
            } catch (Exception ignored) {
            }
            try {
                current.stopPreview();
            } catch (Exception ignored) {
            }
            try {
                current.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing after close(); otherwise it clears the pending request, ends the dialog and
     * reports the localized message.
     */
    private void fail(String message) {
        if (closed) {
            return;
        }
        pendingPermission = false;
        pause();
        if (callback != null) callback.onError(tr(message));
    }

    private int dp(int value) {
        return RafiqDesign.dp(activity, value);
    }

    private String tr(String value) {
        return Localization.text(activity, value);
    }

    private Button button(String text, Runnable action) {
        Button b = new Button(activity);
        b.setText(tr(text));
        b.setAllCaps(false);
        // The activity's "senior" preference switches to larger text and a taller minimum height.
        b.setTextSize(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("senior", false) ? 18 : 13);
        b.setTypeface(RafiqDesign.font(true));
        b.setTextColor(0xFFFFFFFF);
        b.setMinHeight(0);
        b.setMinimumHeight(dp(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("senior", false) ? 54 : 40));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setIncludeFontPadding(false);
        b.setPadding(dp(12), dp(5), dp(12), dp(5));
        b.setBackground(RafiqDesign.gradient(activity, 0xFF75664D, 0xFF363B30, 14));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Belongs to one dialog through its token: it opens the camera once its surface is created and
     * releases it on destroy.
     */
    private final class Preview extends SurfaceView implements SurfaceHolder.Callback {
        private final int token;
        /**
         * Aspect width/height used until openCamera sets the value for the chosen preview size.
         */
        float ratio = 0.75f;

        Preview(int token) {
            super(activity);
            this.token = token;
            getHolder().addCallback(this);
        }

        /**
         * Fits the largest box of that aspect inside the offered size, ignoring the spec mode:
         * 1080x1600 with ratio 0.75 gives 1080x1440.
         */
        @Override
        protected void onMeasure(int width, int height) {
            int maxWidth = MeasureSpec.getSize(width);
            int maxHeight = MeasureSpec.getSize(height);
            int outputWidth = maxWidth;
            int outputHeight = maxHeight;
            if (maxWidth > 0 && maxHeight > 0) {
                if (maxWidth / (float) maxHeight > ratio) {
                    outputWidth = Math.round(maxHeight * ratio);
                } else {
                    outputHeight = Math.round(maxWidth / ratio);
                }
            }
            setMeasuredDimension(outputWidth, outputHeight);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera(holder, token);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Does not change generation, so if the surface is recreated while the dialog is still
            // valid, surfaceCreated opens the camera again.
            releaseCamera();
        }
    }
}

/*
 * Runs a full-screen camera dialog that repeatedly grabs one preview frame, turns it into an
 * upright JPEG and passes it to a Listener for reading and translation, then shows the outcome
 * that result() reports back. show() builds the dialog once the camera permission is held, and
 * surface creation then opens the back camera. On the main thread, schedule() and requestFrame()
 * arm a one-shot preview callback, and the single worker thread runs prepareFrame(). The
 * generation token and captureSequence let late callbacks detect that their capture is stale,
 * pause() tears everything down and close() ends the instance for good.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Camera dialog that reads one changed preview frame at a time, hands it to the listener as a JPEG
 * and shows the translated result. Frame and JPEG copies are wiped once they are no longer needed.
 */
public final class LiveSignCamera {
    /**
     * Request code passed to requestPermissions; permission(code) only handles results carrying
     * this value.
     */
    public static final int PERMISSION = 7510;
    private final Activity activity;
    private final Listener listener;
    private final SignCapturePolicy policy;
    /**
     * UI fields, flags and scheduling are touched only from this main-looper handler; the
     * single-thread worker prepares frames strictly one after another.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Dialog dialog; private FrameLayout previewBox; private SurfaceView preview; private Camera camera;
    private TextView status, lastRead, translation, original; private Button readNow;
    /**
     * processing stays true from requestFrame until an unchanged-frame skip, a rejected begin,
     * captureFailed, result or pause. automatic gates schedule(). forceNext becomes the
     * allowRepeat flag of the next capture. generation holds the token from policy.open.
     * captureSequence is bumped per capture and on failure or pause, so older callbacks fail
     * validCapture.
     */
    private boolean pending, closed, processing, automatic = true, forceNext; private long generation, captureSequence;
    private Runnable captureTimeout;
    /**
     * Fingerprint of the frame last handed to the listener; result() passes it to policy.complete
     * and then zeroes it.
     */
    private byte[] submittedFingerprint; private int rotation, frameWidth, frameHeight;
    /**
     * volatile because the worker thread sets these while pause() on the main thread may wipe
     * them.
     */
    private volatile byte[] pendingPixels, pendingJpeg;

    /**
     * Kept as one instance so main.removeCallbacks(next) can cancel whatever capture is already
     * posted.
     */
    private final Runnable next = this::requestFrame;
    public interface Listener { void frame(byte[] jpeg); void error(String message); void stopped(); }
    LiveSignCamera(Activity activity, Listener listener, SignCapturePolicy policy) { this.activity = activity; this.listener = listener; this.policy = policy; }
    public boolean active() { return !closed && dialog != null && dialog.isShowing(); }
    public boolean awaitingPermission() { return !closed && pending; }
    /**
     * A callback arriving after the dialog closed, the activity began finishing or the policy
     * stopped accepting the token simply returns.
     */
    private boolean valid(long token) { return policy.accepts(token) && active() && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Example: if capture 3 times out, captureFailed raises the sequence to 4, so capture 3's late
     * preview callback or worker post is ignored.
     */
    private boolean validCapture(long token, long sequence) { return valid(token) && sequence == captureSequence; }
    private String tr(String ar, String fr) { return Localization.isFrench(activity) ? fr : ar; }

    public void show() {
        // Quietly does nothing when closed, already showing or the activity is going away.
        if (closed || active() || activity.isFinishing() || activity.isDestroyed()) return;
        // Without the permission, pending is set and the request made; permission() calls show()
        // again once the user answers.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pending = true;
            activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION);
            return;
        }
        pending = false; automatic = true;
        // The token is captured by the surface callback, so open() refuses a surface created after
        // the policy stopped accepting this session.
        final long token = generation = policy.open(SystemClock.elapsedRealtime());
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        dialog.setOwnerActivity(activity);
        FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(0xff000000);
        previewBox = new FrameLayout(activity);
        root.addView(previewBox, new FrameLayout.LayoutParams(-1, -1));
        preview = new SurfaceView(activity);
        previewBox.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Resizes the preview whenever the box is laid out, because the box size is only known
        // after layout.
        previewBox.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> fitPreview());
        LinearLayout header = new LinearLayout(activity); header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(18), dp(16), dp(18), dp(14)); header.setBackgroundColor(0xef201c14);
        header.addView(label(tr("ترجمة اللافتة إلى العربية","Traduire une enseigne en arabe"), 21));
        status = label(tr("ثبّت الهاتف ووجّه الكاميرا نحو كتابة واضحة","Stabilisez le téléphone face à un texte lisible"), 14);
        header.addView(status); root.addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout foot = new LinearLayout(activity); foot.setOrientation(LinearLayout.VERTICAL);
        foot.setPadding(dp(18), dp(12), dp(18), dp(16)); foot.setBackgroundColor(0xf2201c14);
        lastRead = label(tr("آخر قراءة","Dernière lecture"), 13); lastRead.setTextColor(0xffead9a4);
        foot.addView(lastRead);
        translation = label(tr("تظهر الترجمة هنا","La traduction apparaîtra ici"), 23);
        translation.setTextDirection(View.TEXT_DIRECTION_RTL); translation.setMaxLines(5);
        Localization.keepSource(translation);
        foot.addView(translation);
        original = label("", 14); original.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        original.setMaxLines(3); Localization.keepSource(original); foot.addView(original);
        readNow = new Button(activity); readNow.setText(tr("ترجم الآن","Traduire maintenant")); RafiqDesign.button(readNow, true, false);
        // Ignored while a capture is in flight. Sets forceNext so the next capture uses
        // allowRepeat, and re-enables automatic mode. The wait is at least 250 ms: policy delay 0
        // gives 250 ms, 900 gives 900 ms.
        readNow.setOnClickListener(v -> { if (active() && !processing) { forceNext = true; automatic = true; focus(); long delay = policy.delay(SystemClock.elapsedRealtime()); status.setText(delay > 0 ? tr("تبدأ القراءة بعد لحظات…","La lecture démarre dans un instant…") : tr("جارٍ تثبيت الصورة…","Stabilisation de l’image…")); schedule(Math.max(250, delay)); } });
        foot.addView(readNow);
        Button stop = new Button(activity); stop.setText(tr("إيقاف والرجوع","Arrêter et revenir")); RafiqDesign.button(stop, true, false);
        stop.setOnClickListener(v -> pause()); foot.addView(stop);
        root.addView(foot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The camera opens only once the surface exists, and losing the surface pauses everything.
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) { open(h, token); }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int h2) { fitPreview(); }
            public void surfaceDestroyed(SurfaceHolder h) { pause(); }
        });
        // Dismissing the dialog any other way also pauses; pause() clears this listener before its
        // own dismiss so it does not run twice.
        dialog.setContentView(root); dialog.setOnDismissListener(d -> pause()); dialog.show();
        if (dialog.getWindow() != null) { dialog.getWindow().setLayout(-1, -1); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    }

    /**
     * Uses the first back-facing camera. Missing hardware or any parameter failure lands in the
     * catch, which pauses and reports a localized error.
     */
    private void open(SurfaceHolder holder, long token) {
        if (!valid(token)) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int camera_id = -1;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { camera_id = i; break; }
            }
            if (camera_id < 0) throw new IllegalStateException();
            Camera.getCameraInfo(camera_id, info);
            camera = Camera.open(camera_id); Camera.Parameters p = camera.getParameters();
            Camera.Size chosen = null;
            // Prefer the largest preview size up to 1280 px; otherwise take the smallest one within the wider bounds.
            for (Camera.Size size : p.getSupportedPreviewSizes()) {
                // Example: with 1920x1080, 1280x720 and 640x480 supported, only the last two fit
                // 320..1280, and 1280x720 wins by area.
                if (size.width <= 1280 && size.height <= 1280 && size.width >= 320 && size.height >= 240 && (chosen == null || size.width * size.height > chosen.width * chosen.height)) chosen = size;
            }
            if (chosen == null) {
                for (Camera.Size size : p.getSupportedPreviewSizes()) {
                    // Fallback taking the smallest area within 1920 px and 2.5 MP: with only
                    // 1920x1080 and 176x144 offered, 176x144 is chosen.
                    if (size.width <= 1920 && size.height <= 1920 && ((long)size.width * size.height) <= 2_500_000 && (chosen == null || size.width * size.height < chosen.width * chosen.height)) chosen = size;
                }
            }
            if (chosen == null) throw new IllegalStateException();
            frameWidth = chosen.width; frameHeight = chosen.height;
            p.setPreviewSize(frameWidth, frameHeight);
            // NV21 matches the YuvImage decoding in prepareFrame.
            p.setPreviewFormat(ImageFormat.NV21); p.removeGpsData();
            // Continuous modes are preferred; only plain auto mode needs the explicit autoFocus
            // calls made by focus().
            List<String> focus = p.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(p);
            int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = orientation == android.view.Surface.ROTATION_90 ? 90 : orientation == android.view.Surface.ROTATION_180 ? 180 :
                orientation == android.view.Surface.ROTATION_270 ? 270 : 0;
            // Example: sensor mounted at 90 with the display at 0 gives 90; at display rotation 90
            // it gives 0. fitPreview and prepareFrame reuse this value.
            rotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(rotation);
            camera.setPreviewDisplay(holder); camera.startPreview(); fitPreview(); focus();
            // The first capture waits at least 500 ms after the preview starts.
            schedule(Math.max(500L, policy.delay(SystemClock.elapsedRealtime())));
        } catch (Exception e) { pause(); listener.error(tr("تعذّر فتح الكاميرا. أغلق أي تطبيق يستعملها ثم أعد المحاولة.","Impossible d’ouvrir la caméra. Fermez les autres applications qui l’utilisent, puis réessayez.")); }
    }

    private void fitPreview() {
        if (preview == null || previewBox == null || frameWidth < 1 || frameHeight < 1) return;
        int boxWidth = previewBox.getWidth(), boxHeight = previewBox.getHeight();
        if (boxWidth < 1 || boxHeight < 1) return;
        // Aspect of the frame as displayed: a 1280x720 frame rotated 90 gives 720/1280 = 0.5625.
        double aspect = rotation == 90 || rotation == 270 ? frameHeight / (double)frameWidth : frameWidth / (double)frameHeight;
        // Fits to the box width first: a 1080x1920 box with aspect 0.5625 gives 1080x1920 exactly.
        int viewWidth = boxWidth, viewHeight = (int)Math.round(viewWidth / aspect);
        // Too tall for the box, so fit the height instead and narrow the width, leaving bars at
        // the sides.
        if (viewHeight > boxHeight) { viewHeight = boxHeight; viewWidth = (int)Math.round(viewHeight * aspect); }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)preview.getLayoutParams();
        // Parameters are replaced only on a real change, since the new size triggers another
        // layout pass that calls this method again.
        if (params.width != viewWidth || params.height != viewHeight) preview.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER));
    }

    private void focus() {
        Camera local = camera; if (local == null) return;
        // Triggers one focus pass only in auto mode; camera errors here are ignored so focusing
        // never breaks capture.
        try { if (Camera.Parameters.FOCUS_MODE_AUTO.equals(local.getParameters().getFocusMode())) local.autoFocus((success, cam) -> {}); }
        catch (Exception ignored) { }
    }
    /**
     * Always cancels the pending capture first, so at most one is queued; nothing is posted while
     * inactive or not automatic, and negative delays run at once.
     */
    private void schedule(long delay) { main.removeCallbacks(next); if (active() && automatic) main.postDelayed(next, Math.max(0, delay)); }
    private void requestFrame() {
        if (!active() || camera == null || processing || !automatic) return;
        long wait = policy.delay(SystemClock.elapsedRealtime());
        // The policy still asks to wait, so try again after that delay.
        if (wait > 0) { schedule(wait); return; }
        // Marks a capture in flight, blocking re-entry and the button until it ends.
        processing = true; readNow.setEnabled(false);
        final long expected = generation;
        final long expectedCapture = ++captureSequence;
        final boolean allowRepeat = forceNext; forceNext = false;
        // If no frame arrives within 4 seconds, the capture is failed and retried.
        captureTimeout = () -> { if (validCapture(expected, expectedCapture) && processing) captureFailed(); };
        main.postDelayed(captureTimeout, 4000L);
        try {
            camera.setOneShotPreviewCallback((data, source) -> {
                // Ignores stale captures and frames from a camera that has since been released.
                if (!validCapture(expected, expectedCapture) || source != camera) return;
                if (captureTimeout != null) main.removeCallbacks(captureTimeout);
                if (data == null) { captureFailed(); return; }
                Camera.Size size;
                try { size = source.getParameters().getPreviewSize(); }
                catch (Exception e) { captureFailed(); return; }
                // The preview buffer belongs to the camera, so a copy goes to the worker; the
                // rotation is read now, on the main thread.
                final byte[] frame = data.clone(); pendingPixels = frame; final int turn = rotation;
                // The worker rejects tasks after close() shut it down; the copy is then wiped at
                // once.
                try { worker.execute(() -> prepareFrame(frame, size.width, size.height, turn, expected, expectedCapture, allowRepeat)); }
                catch (RejectedExecutionException e) { wipe(frame); pendingPixels = null; if (valid(expected)) captureFailed(); }
            });
        } catch (Exception e) {
            // Arming the callback itself threw, so cancel the timeout before failing.
            if (captureTimeout != null) main.removeCallbacks(captureTimeout);
            captureFailed();
        }
    }

    // Runs on the worker: skips unchanged frames, otherwise turns the NV21 frame into an upright JPEG of at most 1280 px.
    private void prepareFrame(byte[] frame, int width, int height, int turn, long expected, long expectedCapture, boolean allowRepeat) {
        byte[] jpeg = null; Bitmap bmp = null;
        try {
            // The fingerprint comes from raw pixels, so an unchanged view is skipped before any
            // encoding.
            byte[] signature = SignCapturePolicy.fingerprint(frame, width, height);
            if (policy.unchanged(signature, allowRepeat)) {
                // Skip: release the capture on the main thread and look again in 1.2 s.
                main.post(() -> {
                    if (!validCapture(expected, expectedCapture)) return;
                    processing = false; readNow.setEnabled(true);
                    status.setText(tr("الإطار نفسه · آخر قراءة ظاهرة أدناه","Image inchangée · dernière lecture ci-dessous")); schedule(1200);
                });
                return;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // This first JPEG only exists so BitmapFactory can give a bitmap that can be rotated.
            if (!new YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 86, stream)) throw new IllegalStateException();
            jpeg = stream.toByteArray(); bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bmp == null) throw new IllegalStateException();
            Matrix matrix = new Matrix(); matrix.postRotate(turn);
            Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // createBitmap may return the same object, so the old one is recycled only when a new
            // one came back.
            if (turned != bmp) { bmp.recycle(); bmp = turned; }
            int longEdge = Math.max(bmp.getWidth(), bmp.getHeight());
            if (longEdge > 1280) {
                // Example: a 1920x1080 fallback frame scales by 1280/1920 to 1280x720, using
                // integer division.
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() * 1280 / longEdge), Math.max(1, bmp.getHeight() * 1280 / longEdge), true);
                if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
            }
            stream.reset();
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 86, stream)) throw new IllegalStateException();
            byte[] outgoing = stream.toByteArray();
            // Output over 1 MiB is zeroed and treated as a failed capture.
            if (outgoing.length > 1048576) { wipe(outgoing); throw new IllegalStateException(); }
            // Published so pause() can zero it if teardown happens before the main thread runs the
            // post below.
            pendingJpeg = outgoing;
            main.post(() -> {
                try {
                // policy.begin must agree before the frame is sent; otherwise the capture ends and
                // the next is scheduled for the policy's delay. The listener may use the array
                // only inside frame(), since it is zeroed right after.
                if (validCapture(expected, expectedCapture) && policy.begin(expected, SystemClock.elapsedRealtime())) {
                    submittedFingerprint = signature;
                    lastRead.setText(tr("قراءة جديدة…","Nouvelle lecture…"));
                    translation.setText(tr("جارٍ ترجمة اللافتة…","Traduction de l’enseigne…"));
                    original.setText("");
                    status.setText(tr("جارٍ قراءة اللافتة وترجمتها…","Lecture et traduction en cours…"));
                    listener.frame(outgoing);
                } else if (validCapture(expected, expectedCapture)) { processing = false; readNow.setEnabled(true); schedule(policy.delay(SystemClock.elapsedRealtime())); }
                } finally { wipe(outgoing); if (pendingJpeg == outgoing) pendingJpeg = null; }
            });
        } catch (Exception e) { main.post(() -> { if (validCapture(expected, expectedCapture)) captureFailed(); }); }
        finally {
            // Runs on every path, including the unchanged-frame return, so the raw copy and first
            // JPEG are always zeroed.
            wipe(frame); if (pendingPixels == frame) pendingPixels = null; wipe(jpeg);
            if (bmp != null) bmp.recycle();
        }
    }

    /**
     * Raising the sequence makes any in-flight preview callback or worker result for this capture
     * a no-op; the next attempt comes 2 s later.
     */
    private void captureFailed() {
        if (!active()) return;
        captureSequence++;
        Camera local = camera; if (local != null) { try { local.setOneShotPreviewCallback(null); } catch (Exception ignored) { } }
        processing = false; readNow.setEnabled(true);
        status.setText(tr("تعذّرت قراءة الإطار. ثبّت الهاتف أو اضغط ترجم الآن.","Image non lisible. Stabilisez le téléphone ou touchez Traduire maintenant.")); schedule(2000);
    }

    /**
     * Expected after listener.frame; policy.complete must accept it, else the call is ignored.
     * automatic stays on after success or a failure with autoRetry; a failure without autoRetry
     * stops scheduling until the button is pressed.
     */
    public void result(String sourceText, String translated, String notice, boolean failed, boolean autoRetry) {
        if (!active() || !policy.complete(generation, SystemClock.elapsedRealtime(), failed, submittedFingerprint)) return;
        wipe(submittedFingerprint); submittedFingerprint = null;
        processing = false; automatic = !failed || autoRetry; readNow.setEnabled(true);
        String when = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        lastRead.setText(failed ? tr("لم تكتمل القراءة","Lecture non terminée") : tr("آخر قراءة · ","Dernière lecture · ") + when);
        // An empty successful translation shows a hint to move closer instead of a blank line.
        translation.setText(failed ? tr("اضغط ترجم الآن لإعادة المحاولة","Touchez Traduire maintenant pour réessayer") :
            (translated.isEmpty() ? tr("لم تظهر كتابة واضحة؛ قرّب اللافتة وثبّت الهاتف","Aucun texte lisible. Rapprochez la caméra et stabilisez-la") : translated));
        original.setText(failed ? "" : sourceText);
        status.setText(failed ? notice : tr("ترجمة آلية · وجّه الكاميرا إلى لافتة أخرى","Traduction automatique · visez une autre enseigne"));
        schedule(policy.delay(SystemClock.elapsedRealtime()));
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere; answers to our
     * code count as handled even when ignored after close().
     */
    public boolean permission(int code) {
        if (code != PERMISSION) return false;
        if (closed || !pending) return true;
        pending = false;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) show();
        else listener.error(tr("إذن الكاميرا غير مفعّل. فعّله من إعدادات التطبيق ثم أعد المحاولة.","L’accès à la caméra est refusé. Activez-le dans les réglages, puis réessayez."));
        return true;
    }

    private void release() {
        // The field is cleared before releasing, so callbacks comparing against camera reject
        // frames from this instance.
        Camera local = camera; camera = null;
        if (local != null) {
            try { local.setOneShotPreviewCallback(null); local.setPreviewCallback(null); local.stopPreview(); } catch (Exception ignored) { }
            try { local.release(); } catch (Exception ignored) { }
        }
    }
    private static void wipe(byte[] data) { if (data != null) Arrays.fill(data, (byte)0); }
    public void pause() {
        // stopped is computed before teardown, so listener.stopped() fires only when a dialog,
        // camera or capture actually existed.
        boolean stopped = dialog != null || camera != null || processing; policy.pause(); captureSequence++; processing = false; forceNext = false;
        main.removeCallbacks(next);
        if (captureTimeout != null) main.removeCallbacks(captureTimeout);
        captureTimeout = null;
        // Zeroes buffers the worker or an earlier post may still hold, before the camera and
        // dialog go away.
        wipe(pendingPixels); pendingPixels = null; wipe(pendingJpeg); pendingJpeg = null;
        wipe(submittedFingerprint); submittedFingerprint = null;
        release(); Dialog opened = dialog; dialog = null;
        if (opened != null) { opened.setOnDismissListener(null); if (opened.isShowing()) opened.dismiss(); }
        if (stopped) listener.stopped();
    }
    /**
     * Final: show() returns immediately afterwards, and shutdownNow stops queued frame work.
     */
    public void close() { closed = true; pending = false; pause(); worker.shutdownNow(); }
    private int dp(int value) { return RafiqDesign.dp(activity, value); }
    /**
     * Shared white label style, following the app's layout and text direction.
     */
    private TextView label(String text, int size) {
        TextView view = RafiqDesign.label(activity, text, size, 0xffffffff, true);
        view.setPadding(0, dp(3), 0, dp(5));
        view.setLayoutDirection(Localization.layoutDirection(activity));
        view.setTextDirection(Localization.textDirection(activity)); return view;
    }
}

/*
 * Takes one camera preview frame at a time while the user stands still, turns it into a rotated,
 * downscaled JPEG on a single worker thread, posts it to the "ai/navigation-scene" endpoint and
 * shows the returned street text as a short-lived caption. tick starts at most one attempt per 30
 * s and tags it with a generation token; moving, the 28 s timeout and close all bump the
 * generation, so valid rejects stale callbacks. Each stage rechecks valid and ends in finish,
 * which clears busy and stores the caption. Frame and JPEG buffers are zero-filled after use, and
 * note reads the caption.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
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
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/** Sends at most one reduced JPEG every 30 s while standing still when optional Vision is enabled. */
final class NavigationVision {
    private final Activity activity;
    private final Runnable refresh;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ApiClient api;
    /**
     * Session key captured at construction; if the client's key later differs or is empty, valid
     * fails and no result is used.
     */
    private final String session;
    private volatile boolean closed;
    /**
     * Bumped for each new attempt and each abandonment, so any older token fails valid.
     */
    private volatile int generation;
    /**
     * Mirrors the last stationary flag and is read from the camera, worker and response callbacks.
     */
    private volatile boolean eligible;
    private boolean busy;
    /**
     * Elapsed-realtime milliseconds of the last start; 0 means no attempt yet, which skips the
     * throttle.
     */
    private long lastAttempt;
    private long noteAt;
    private String caption = "";

    NavigationVision(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
        api = new ApiClient(activity);
        session = api.sessionKey();
    }

    private boolean valid(int value) {
        // Consent is re-read on every check, so revoking it in settings stops an attempt at its
        // next stage.
        return !closed && value == generation && !activity.isFinishing() && !activity.isDestroyed()
                && !session.isEmpty() && session.equals(api.sessionKey()) && NavigationConsent.enabled(activity);
    }

    void tick(Camera camera, int displayRotation, boolean stationary) {
        // Moving after standing still abandons the running attempt: its token goes stale and busy
        // is cleared so the next still period can start.
        if (!stationary && eligible) {
            generation++;
            busy = false;
        }
        eligible = stationary;
        if (!stationary) { caption = ""; noteAt = 0L; }
        if (closed || camera == null || busy || !stationary) return;
        long now = SystemClock.elapsedRealtime();
        // With the last attempt at 100000 ms and now 120000 ms, 20000 < 30000, so nothing starts.
        if (lastAttempt > 0 && now - lastAttempt < 30_000L) return;
        if (!valid(generation)) return;
        busy = true;
        lastAttempt = now;
        int token = ++generation;
        // Timeout: if no finish arrives within 28 s, the attempt is abandoned and its token
        // invalidated, so a late response is ignored.
        main.postDelayed(() -> {
            if (valid(token) && busy) {
                busy = false;
                generation++;
                caption = "";
                refresh.run();
            }
        }, 28_000L);

        try {
            camera.setOneShotPreviewCallback((data, ownerCamera) -> {
                try {
                    // The frame arrives later, so token, camera identity and stillness are checked
                    // again.
                    if (!valid(token) || ownerCamera != camera || !eligible) { finish(token, ""); return; }
                    Camera.Parameters parameters = ownerCamera.getParameters();
                    Camera.Size previewSize = parameters.getPreviewSize();
                    // Only NV21 frames up to 1280 on each side and 3 MiB are accepted, since
                    // YuvImage is built as NV21 below.
                    if (data == null || parameters.getPreviewFormat() != ImageFormat.NV21 || previewSize == null
                            || previewSize.width > 1280 || previewSize.height > 1280 || data.length > 3_145_728) {
                        finish(token, ""); return;
                    }
                    // Copied so the worker holds its own buffer, which the worker's finally block
                    // zeroes.
                    byte[] frame = data.clone();
                    try {
                        worker.execute(() -> {
                        byte[] jpegBytes = null;
                        Bitmap bitmap = null;
                        try {
                            if (!valid(token) || Thread.currentThread().isInterrupted()) return;
                            ByteArrayOutputStream raw = new ByteArrayOutputStream();
                            YuvImage image = new YuvImage(frame, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                            // This first JPEG exists only so BitmapFactory can decode the frame
                            // into a bitmap for rotation and scaling.
                            if (!image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 76, raw)) return;
                            byte[] rawBytes = raw.toByteArray();
                            bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
                            Arrays.fill(rawBytes, (byte) 0);
                            if (bitmap == null) return;
                            Matrix rotation = new Matrix();
                            // displayRotation is applied as a rotation in degrees.
                            rotation.postRotate(displayRotation);
                            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
                            if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated; }
                            int longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                            if (longestSide > 960) {
                                double factor = 960d / longestSide;
                                // A 1280 by 720 frame gives factor 0.75 and a 960 by 540 bitmap.
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * factor)), Math.max(1, (int) (bitmap.getHeight() * factor)), true);
                                if (scaled != bitmap) { bitmap.recycle(); bitmap = scaled; }
                            }
                            raw.reset();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 76, raw);
                            byte[] finalJpeg = raw.toByteArray();
                            jpegBytes = finalJpeg;
                            // An oversized JPEG or a stale token returns without finish, so busy
                            // stays set until the 28 s timeout clears it.
                            if (finalJpeg.length > 384 * 1024 || !valid(token)) return;
                            // The posted task clears the JPEG once it is sent.
                            jpegBytes = null;
                            main.post(() -> {
                                try {
                                    if (!valid(token) || !eligible) { finish(token, ""); return; }
                                    JSONObject body = new JSONObject()
                                            .put("image_base64", Base64.encodeToString(finalJpeg, Base64.NO_WRAP))
                                            .put("confirmed", true);
                                    api.post("ai/navigation-scene", body, (response, error) -> {
                                // A response after moving, the timeout or close changes nothing.
                                if (!valid(token)) return;
                                String text = "";
                                if (error == null && eligible) {
                                    text = response.optString(
                                            Localization.isFrench(activity) ? "street_fr" : "street_ar", "")
                                            .replaceAll("[\\p{Cntrl}]", " ").trim();
                                    if (text.length() > 120) text = text.substring(0, 120);
                                    text = text.isEmpty() ? "" : (Localization.isFrench(activity)
                                            ? "Lecture IA : " : "قراءة آلية: ") + text;
                                }
                                // An error or movement reaches finish with "", which clears the
                                // caption.
                                finish(token, text);
                                    });
                                } catch (Exception ignored) {
                                    finish(token, "");
                                } finally {
                                    Arrays.fill(finalJpeg, (byte) 0);
                                }
                            });
                        } catch (Exception ignored) {
                            // Worker failures are passed to finish through the main handler, like
                            // the other stages.
                            main.post(() -> finish(token, ""));
                        } finally {
                            // Runs on every exit, so the copied frame is zeroed whether or not the
                            // JPEG was sent.
                            Arrays.fill(frame, (byte) 0);
                            if (jpegBytes != null) Arrays.fill(jpegBytes, (byte) 0);
                            if (bitmap != null) bitmap.recycle();
                        }
                        });
                    } catch (RejectedExecutionException ignored) {
                        // The executor rejects tasks after close's shutdownNow, so the frame is
                        // zeroed here instead.
                        Arrays.fill(frame, (byte) 0);
                        finish(token, "");
                    }
                } catch (RuntimeException ignored) {
                    finish(token, "");
                }
            });
        } catch (RuntimeException ignored) {
            finish(token, "");
        }
    }

    private void finish(int token, String text) {
        // Stale or closed attempts leave busy, caption and noteAt untouched.
        if (!valid(token)) return;
        busy = false;
        caption = text;
        noteAt = SystemClock.elapsedRealtime();
        refresh.run();
    }

    /**
     * The caption shows only while still standing and for 20 s after finish.
     */
    String note() { return eligible && SystemClock.elapsedRealtime() - noteAt < 20_000L ? caption : ""; }

    /**
     * Repeat calls do nothing; bumping the generation and clearing the handler drops the pending
     * timeout and posted stages, and shutdownNow interrupts the worker, which checks the flag
     * before starting.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        caption = "";
        main.removeCallbacksAndMessages(null);
        api.close();
        worker.shutdownNow();
    }
}

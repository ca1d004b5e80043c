/*
 * Shows a full-screen dialog that runs a back-camera preview, decodes preview frames on one
 * background thread and hands valid boarding tokens to a caller's Callback on the UI thread. show
 * builds the dialog and a CameraReader and keeps weak references to both in static fields, so
 * complete and dismiss can reach the scanner that belongs to a given activity. Frames go from the
 * camera's buffered preview callback to QrDecoder on the worker, then back to the main handler.
 * There QrScanPolicy.validToken and a QrSequence decide whether deliver reports the token, and the
 * caller reports the outcome later through complete. Manual entry feeds the same deliver path, and
 * closing the dialog closes the reader, releases the camera and runs the optional onClosed hook.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * In-app QR scanner dialog for boarding codes.
 */
public final class QrScanner {
    /**
     * Only the static entry points are used; instances are never created.
     */
    private QrScanner() {}

    /**
     * Weak references keep this static state from holding a dismissed dialog or its reader alive.
     * Both are replaced on each show, and the dismiss listener clears them together.
     */
    private static WeakReference<Dialog> active = new WeakReference<>(null);
    private static WeakReference<CameraReader> activeReader = new WeakReference<>(null);

    /**
     * True only for a live dialog owned by exactly this activity instance, so a scanner left over
     * from another activity does not count.
     */
    public static boolean isShowing(Activity activity) {
        Dialog dialog = active.get();
        return dialog != null && dialog.getOwnerActivity() == activity && dialog.isShowing();
    }

    /** Shows the result message for a token once it has been checked. */
    public static void complete(Activity activity, String token, boolean accepted,
                                String message) {
        // The message is applied only when the active reader belongs to this activity, is still
        // open, and its sequence accepts the completion for this token. A result for any other
        // token therefore leaves the status line unchanged.
        CameraReader reader = activeReader.get();
        if (reader != null && reader.activity == activity && !reader.closed
                && reader.sequence.complete(token, accepted)) {
            reader.state.setText(message);
        }
    }

    /**
     * Picks one of the two literal strings by locale; every user-visible text in this file goes
     * through it.
     */
    private static String tr(Context context, String arabic, String french) {
        return Localization.isFrench(context) ? french : arabic;
    }

    /**
     * Only a dialog owned by this activity is dismissed, and its dismiss listener closes the
     * reader. A scanner owned by another activity is left alone.
     */
    public static void dismiss(Activity activity) {
        Dialog dialog = active.get();
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dialog.dismiss();
            active.clear();
        }
    }

    /**
     * complete is the route for reporting the check result of a token delivered here.
     */
    public interface Callback {
        /** Receives each accepted token on the UI thread. */
        void onToken(String token);
    }

    /** @return false when the activity is closing, the camera permission is missing or there is no camera. */
    public static boolean show(Activity activity, Callback callback) {
        // Same as the three-argument form, with no close hook.
        return show(activity, callback, null);
    }

    /**
     * Opens the continuous boarding scanner. onClosed runs when the scanner
     * closes, unless an external reader took over.
     */
    public static boolean show(Activity activity, Callback callback, Runnable onClosed) {
        // Refuses to open when the activity is going away, the camera permission is not granted or
        // the device reports no camera. No dialog or reader is created in those cases.
        if (activity.isFinishing() || activity.isDestroyed()
                || activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || !activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        // Any scanner already open for this activity is closed first, so one activity has at most
        // one scanner dialog at a time.
        dismiss(activity);
        Dialog d = new Dialog(activity);
        d.setOwnerActivity(activity);
        // Recorded before the views are built, so dismiss and isShowing already see the new
        // dialog.
        active = new WeakReference<>(d);

        LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(16, 20, 16, 12);
        v.setBackgroundColor(Color.rgb(9, 24, 49));
        v.setLayoutDirection(Localization.layoutDirection(activity));

        TextView title = new TextView(activity);
        title.setText(tr(activity,
                "مسح متواصل لرموز الصعود\nضع الكود داخل الإطار ثم انتقل إلى التالي. صور الكاميرا تبقى على الهاتف. اضغط المعاينة لضبط التركيز.",
                "Lecture continue des QR d’embarquement\nPlacez le code dans le cadre, puis passez au suivant. Les images restent sur le téléphone. Touchez l’aperçu pour faire la mise au point."));
        title.setTextColor(Color.WHITE);
        // The private preference flag "senior" enlarges the text, here to 17 sp instead of 14.
        title.setTextSize(activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("senior", false) ? 17 : 14);
        title.setTypeface(RafiqDesign.font(false));
        title.setIncludeFontPadding(false);
        v.addView(title);

        FrameLayout preview = new FrameLayout(activity);
        TextView state = new TextView(activity);
        state.setTextColor(Color.WHITE);
        state.setTextSize(activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("senior", false) ? 17 : 13);
        state.setTypeface(RafiqDesign.font(false));
        state.setText(tr(activity, "جاري فتح الكاميرا…", "Ouverture de la caméra…"));
        Button torchButton = new Button(activity);
        torchButton.setText(tr(activity, "تشغيل الإضاءة", "Allumer la lampe"));
        RafiqDesign.button(torchButton, true, false);
        // Stays disabled until surfaceCreated confirms that the camera supports torch mode.
        torchButton.setEnabled(false);
        // The reader is both the preview surface and the frame decoder. It gets the status view
        // and the torch button so it can update them as the camera opens and codes are read.
        CameraReader reader = new CameraReader(activity, d, state, torchButton, callback);
        activeReader = new WeakReference<>(reader);
        preview.addView(reader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        preview.addView(new Guide(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the preview all vertical space left over after the
        // title, the status line and the button rows.
        v.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        v.addView(state);

        LinearLayout controls = new LinearLayout(activity);
        torchButton.setOnClickListener(x -> reader.toggleTorch());
        controls.addView(torchButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button manual = new Button(activity);
        manual.setText(tr(activity, "إدخال الرمز يدوياً", "Saisir le code"));
        RafiqDesign.button(manual, true, false);
        manual.setOnClickListener(x -> {
            // While paused, frame() returns buffers without decoding, and a decode that finishes
            // drops its result, so a camera read cannot race the typed entry.
            reader.paused = true;
            EditText input = new EditText(activity);
            input.setHint("RAFIQ1:…");
            // RAFIQ1 codes are always LTR.
            input.setTextDirection(View.TEXT_DIRECTION_LTR);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(QrScanPolicy.MAX_TOKEN_CHARS)});
            input.setTextSize(activity.getPreferences(Activity.MODE_PRIVATE)
                    .getBoolean("senior", false) ? 18 : 14);
            AlertDialog typed = new AlertDialog.Builder(activity)
                    .setTitle(tr(activity, "رمز الصعود الموقّع", "Code d’embarquement signé"))
                    .setView(input)
                    .setNegativeButton(tr(activity, "إلغاء", "Annuler"), null)
                    .setPositiveButton(tr(activity, "متابعة", "Continuer"), (dialog, which) -> {
                        String token = input.getText().toString().trim();
                        // A typed token that passes the same validation as a scanned one goes
                        // through deliver, so it shares the duplicate handling and the callback
                        // with camera reads.
                        if (QrScanPolicy.validToken(token)) reader.deliver(token);
                        else Toast.makeText(activity, tr(activity,
                                "أدخل رمز رفيق كاملاً أو استعمل قائمة الحضور.",
                                "Saisissez le code Rafiq complet ou utilisez la liste de présence."),
                                Toast.LENGTH_LONG).show();
                    }).create();
            // Scanning resumes however the typed-entry dialog closes: cancel, continue or back.
            typed.setOnDismissListener(closed -> reader.paused = false);
            typed.show();
        });
        controls.addView(manual, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.addView(controls);

        // A single-element array lets the click lambda set it. It marks that the external app took
        // over, which keeps the dismiss listener from running onClosed.
        final boolean[] externalOpened = {false};
        LinearLayout bottom = new LinearLayout(activity);
        // The external reader button appears only when QrCodec reports that a scanner can be
        // launched.
        if (QrCodec.canScan(activity)) {
            Button external = new Button(activity);
            external.setText(tr(activity, "قارئ QR خارجي", "Lecteur QR externe"));
            RafiqDesign.button(external, true, false);
            external.setOnClickListener(x -> {
                externalOpened[0] = true;
                // The flag is set before the dismiss, so the listener skips onClosed. The camera
                // is released before the other app is launched.
                reader.close();
                d.dismiss();
                try {
                    activity.startActivityForResult(QrCodec.scanIntent(), PlatformFeatures.SCAN_REQUEST);
                } catch (RuntimeException e) {
                    // The dismiss listener has already skipped onClosed because of the flag, so
                    // when the intent cannot start, onClosed runs here instead.
                    if (onClosed != null) onClosed.run();
                    Toast.makeText(activity, tr(activity,
                            "القارئ غير متاح. استعمل قارئ رفيق أو قائمة الحضور.",
                            "Lecteur indisponible. Utilisez le lecteur Rafiq ou la liste de présence."),
                            Toast.LENGTH_LONG).show();
                }
            });
            bottom.addView(external, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        Button close = new Button(activity);
        close.setText(tr(activity, "إنهاء المسح", "Terminer le scan"));
        RafiqDesign.button(close, true, false);
        close.setOnClickListener(x -> d.dismiss());
        bottom.addView(close, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.addView(bottom);
        d.setContentView(v);
        final boolean[] delegated = externalOpened;
        // Every way the dialog closes ends here, and closing the reader twice does nothing. The
        // static references are cleared only while they still point at this dialog, so a newer
        // scanner is not forgotten. onClosed runs unless the external reader took over.
        d.setOnDismissListener(x -> {
            reader.close();
            if (active.get() == d) {
                active.clear();
                activeReader.clear();
            }
            if (onClosed != null && !delegated[0]) onClosed.run();
        });
        d.show();
        // setLayout is called after show so that the dialog window fills the screen.
        if (d.getWindow() != null) {
            d.getWindow().setLayout(-1, -1);
            // Keep the screen on while scanning.
            d.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        return true;
    }

    /** Camera preview that decodes frames off the UI thread. */
    static final class CameraReader extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * activity through result are fixed at construction. closed is volatile because the
         * decoding task reads it on the worker thread.
         */
        private final Activity activity;
        private final Dialog dialog;
        private final TextView state;
        private final Button torch;
        private final Callback result;
        /**
         * With a single thread at most one decode runs at a time, and busy also keeps a second
         * frame from being queued.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * deliver, frame and complete all consult this. Frames are skipped while it reports
         * waiting, and deliver asks it whether a token was already handled or is being held.
         */
        private final QrSequence sequence = new QrSequence();
        private Camera camera;
        /**
         * elapsedRealtime, in milliseconds, of the last frame sent for decoding. Frames closer to
         * it than FRAME_INTERVAL_MS are skipped.
         */
        private long last;
        private int width;
        private int height;
        /**
         * Display rotation of the preview in degrees: 0, 90, 180 or 270. onMeasure swaps width and
         * height for 90 and 270.
         */
        private int orientation;
        private boolean busy;
        private boolean paused;
        /**
         * True only when plain FOCUS_MODE_AUTO was chosen, which needs focusAgain to trigger
         * focusing again and again. The continuous modes focus on their own.
         */
        private boolean autoFocus;
        private boolean torchOn;
        private volatile boolean closed;

        /**
         * Starts a focus pass every 1400 ms while the camera is open in plain auto mode. It stops
         * rescheduling itself once the reader closes or the camera is gone, and close also removes
         * it from the handler.
         */
        private final Runnable focusAgain = new Runnable() {
            @Override public void run() {
                if (closed || camera == null || !autoFocus) return;
                focus();
                main.postDelayed(this, 1400);
            }
        };

        CameraReader(Activity activity, Dialog dialog, TextView state, Button torch,
                     Callback result) {
            super(activity);
            this.activity = activity;
            this.dialog = dialog;
            this.state = state;
            this.torch = torch;
            this.result = result;
            // The camera is opened only in surfaceCreated. Tapping the preview starts a one-off
            // focus pass.
            getHolder().addCallback(this);
            setOnClickListener(x -> focus());
            setContentDescription(tr(activity,
                    "معاينة QR؛ اضغط لضبط التركيز",
                    "Aperçu QR ; touchez pour faire la mise au point"));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Shrinks the view to the largest box with the preview's aspect ratio that fits the
            // space offered, so the image is not stretched. A 1280x720 preview at orientation 90
            // is oriented as 720x1280. In 1080x1500 of space, fit is min(1.5, 1.171875), which
            // gives 844x1500. Until a preview size is known, or when a spec is zero, the default
            // measure applies.
            int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (width <= 0 || height <= 0 || availableWidth <= 0 || availableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int oriented = orientation % 180 == 0 ? width : height;
            int orientedHeight = orientation % 180 == 0 ? height : width;
            double fit = Math.min((double) availableWidth / oriented,
                    (double) availableHeight / orientedHeight);
            setMeasuredDimension(Math.max(1, (int) Math.round(oriented * fit)),
                    Math.max(1, (int) Math.round(orientedHeight * fit)));
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A surface created after close must not reopen the camera.
            if (closed) return;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Camera 0 is used when no back-facing camera is found. info is then reloaded for
                // the chosen index, because the loop may have left it holding another camera's
                // data.
                int selected = 0;
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        selected = i;
                        break;
                    }
                }
                Camera.getCameraInfo(selected, info);
                camera = Camera.open(selected);
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> raw = parameters.getSupportedPreviewSizes();
                int[][] sizes = new int[raw.size()][2];
                for (int i = 0; i < raw.size(); i++) {
                    sizes[i][0] = raw.get(i).width;
                    sizes[i][1] = raw.get(i).height;
                }
                // The choice is made over width/height pairs. A negative index means none is
                // acceptable, and the throw leads to the camera-unavailable message below.
                int selectedSize = QrScanPolicy.previewIndex(sizes);
                if (selectedSize < 0) throw new IllegalStateException("No bounded camera preview");
                width = raw.get(selectedSize).width;
                height = raw.get(selectedSize).height;
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                // Preference order is continuous picture, then continuous video, then plain auto.
                // If none is supported, the camera default stays and no refocusing is scheduled.
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes != null && focusModes.contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes != null && focusModes.contains(
                        Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoFocus = true;
                }
                camera.setParameters(parameters);
                // Display rotation codes 1, 2 and 3 map to 90, 180 and 270 degrees, and anything
                // else maps to 0.
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                int degrees = rotation == 1 ? 90 : rotation == 2 ? 180
                        : rotation == 3 ? 270 : 0;
                // Combines sensor orientation and display rotation, mirrored for a front camera. A
                // back sensor at 90 on an upright screen gives 90, and the same sensor with the
                // screen rotated 90 gives 0. A front sensor at 270 on an upright screen gives (360
                // - 270) % 360 = 90.
                orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - ((info.orientation + degrees) % 360)) % 360
                        : (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(orientation);
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallbackWithBuffer((data, cam) -> frame(data, cam));
                // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1,382,400 bytes per
                // buffer. With two buffers the camera can fill one while the other is decoded.
                // Frames arrive only while a buffer is queued, and a buffer goes back only through
                // returnBuffer.
                int bytes = width * height
                        * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                camera.addCallbackBuffer(new byte[bytes]);
                camera.addCallbackBuffer(new byte[bytes]);
                camera.startPreview();
                // With width and height now set, onMeasure can size the view to the preview's
                // aspect ratio.
                requestLayout();
                List<String> flash = parameters.getSupportedFlashModes();
                torch.setEnabled(flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH));
                state.setText(tr(activity,
                        "قرّب الرمز حتى تظهر مربعاته بوضوح. تُقرأ البطاقة المطبوعة ورمز الهاتف.",
                        "Rapprochez le code pour bien voir ses carrés. Carte imprimée ou code sur téléphone."));
                if (autoFocus) main.post(focusAgain);
            } catch (Exception e) {
                // Any failure while opening or configuring leaves no camera held and points the
                // user to manual entry.
                releaseCamera();
                state.setText(tr(activity,
                        "الكاميرا غير متاحة الآن. استعمل الإدخال اليدوي أو قائمة الحضور.",
                        "Caméra indisponible. Utilisez la saisie manuelle ou la liste de présence."));
            }
        }

        /**
         * Runs for each filled buffer, and every skipped frame hands its buffer straight back. A
         * frame is decoded only when not paused, no decode is in flight, the sequence is not
         * waiting, and FRAME_INTERVAL_MS has passed since the last decode.
         */
        private void frame(byte[] data, Camera cam) {
            if (closed || data == null) return;
            long now = SystemClock.elapsedRealtime();
            if (paused || busy || sequence.waiting() || now - last < QrScanPolicy.FRAME_INTERVAL_MS) {
                returnBuffer(cam, data);
                return;
            }
            busy = true;
            last = now;
            // The size is captured now, so the worker decodes with the dimensions this buffer was
            // filled with.
            final int w = width;
            final int h = height;
            try {
                worker.execute(() -> {
                    String decoded = null;
                    try {
                        // Decoder exceptions count the same as no code found.
                        if (!closed) decoded = QrDecoder.decode(data, w, h);
                    } catch (RuntimeException ignored) {
                    }
                    final String value = decoded;
                    // All state changes happen back on the main thread. The buffer is returned
                    // only after decoding, because the worker was reading it.
                    main.post(() -> {
                        busy = false;
                        if (closed) return;
                        returnBuffer(cam, data);
                        if (paused) return;
                        // A frame with no code is still offered to the sequence as null, together
                        // with the current time.
                        if (value == null) sequence.offer(null, SystemClock.elapsedRealtime());
                        if (value == null) return;
                        // A decoded QR that fails validation only updates the status line and
                        // never reaches the callback.
                        if (QrScanPolicy.validToken(value)) deliver(value);
                        else state.setText(tr(activity,
                                "هذا QR ليس رمز صعود رفيق. وجّه الكاميرا إلى رمز المعتمر.",
                                "Ce QR n’est pas un code d’embarquement Rafiq. Visez le code du pèlerin."));
                    });
                });
            } catch (RejectedExecutionException ignored) {
                // Once close has shut the worker down, execute is rejected. busy is reset, and
                // returnBuffer does nothing when the reader is closed.
                busy = false;
                returnBuffer(cam, data);
            }
        }

        /**
         * Shared by camera reads and manual entry. retry is read before offer because offer may
         * change what the sequence holds. When offer refuses, the "already read" message appears
         * only for a handled token that was not held; otherwise nothing is shown. If the callback
         * throws, the token is completed as not accepted and the user is asked to retry.
         */
        void deliver(String token) {
            if (closed) return;
            boolean retry = sequence.held(token);
            if (!sequence.offer(token, SystemClock.elapsedRealtime())) {
                if (sequence.handled(token) && !retry) {
                    state.setText(tr(activity,
                            "تمت قراءة هذا الكود؛ وجّه الكاميرا إلى المعتمر التالي.",
                            "Ce code a déjà été lu ; visez le pèlerin suivant."));
                }
                return;
            }
            state.setText(tr(activity,
                    "قُرئ الكود · جارٍ تأكيد الصعود…",
                    "Code lu · confirmation de l’embarquement…"));
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            try {
                result.onToken(token);
            } catch (RuntimeException e) {
                sequence.complete(token, false);
                state.setText(tr(activity,
                        "تعذّر إكمال القراءة. أبعد الكود ثم أعد المحاولة.",
                        "Lecture interrompue. Retirez le code puis réessayez."));
            }
        }

        /**
         * Buffers are queued again only on the camera that produced them and only while open, so a
         * released camera gets no call.
         */
        private void returnBuffer(Camera cam, byte[] data) {
            if (closed || camera != cam) return;
            try {
                cam.addCallbackBuffer(data);
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * cancelAutoFocus first clears any pass still running. In a continuous mode the
         * tap-triggered pass is cancelled once it reports, which hands focusing back to the
         * continuous mode.
         */
        private void focus() {
            if (closed || camera == null) return;
            try {
                camera.cancelAutoFocus();
                camera.autoFocus((success, cam) -> {
                    if (!autoFocus && !closed && camera == cam) {
                        try {
                            cam.cancelAutoFocus();
                        } catch (RuntimeException ignored) {
                        }
                    }
                });
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Torch support is checked again from the live parameters. torchOn and the label change
         * only after setParameters succeeds, and a failure disables the button.
         */
        void toggleTorch() {
            if (closed || camera == null) return;
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<String> flash = parameters.getSupportedFlashModes();
                if (flash == null || !flash.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
                boolean enabled = !torchOn;
                parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                torchOn = enabled;
                torch.setText(enabled
                        ? tr(activity, "إطفاء الإضاءة", "Éteindre la lampe")
                        : tr(activity, "تشغيل الإضاءة", "Allumer la lampe"));
            } catch (RuntimeException e) {
                torch.setEnabled(false);
            }
        }

        /**
         * Size changes are ignored; the preview size was fixed in surfaceCreated.
         */
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                             int height) {}
        /**
         * Losing the surface ends the reader for good: surfaceCreated returns early once closed,
         * so the camera is not reopened.
         */
        @Override public void surfaceDestroyed(SurfaceHolder holder) { close(); }

        /**
         * camera is set to null first, so focus, the torch and returnBuffer see no camera. Each
         * teardown step is guarded on its own, and release runs in finally, so the camera is
         * released even if stopping the preview throws.
         */
        private void releaseCamera() {
            Camera old = camera;
            camera = null;
            torch.setEnabled(false);
            if (old == null) return;
            try {
                old.setPreviewCallbackWithBuffer(null);
            } catch (RuntimeException ignored) {
            }
            try {
                old.stopPreview();
            } catch (RuntimeException ignored) {
            } finally {
                try {
                    old.release();
                } catch (RuntimeException ignored) {
                }
            }
        }

        /**
         * A second call does nothing. closed is set first, so the worker and any queued
         * main-thread work return early. Pending focusAgain runs and posted decode results are
         * removed, then the camera is released and the worker interrupted.
         */
        void close() {
            if (closed) return;
            closed = true;
            main.removeCallbacksAndMessages(null);
            releaseCamera();
            worker.shutdownNow();
        }
    }

    /** Transparent square guide drawn over the preview. */
    private static final class Guide extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Guide(Context c) {
            super(c);
            // Only decoration, so accessibility services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // The square's side is 80% of the shorter view side, centred: in a 1000x800 view the
            // side is 640, left is 180 and top is 80.
            float side = Math.min(getWidth(), getHeight()) * .80f;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setColor(0xffe0ba66);
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }

}

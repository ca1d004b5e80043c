/*
 * Translates a short text between Arabic, French and English with Android's on-device translation
 * service and reports through a callback at most once. translate rejects unsupported API levels,
 * language pairs and text lengths synchronously. Api31 then looks up an installed capability on a
 * worker thread, creates a translator and sends one request, with the creation and response
 * callbacks on the main thread. A shared finished flag lets the result, a failure or a 20-second
 * timeout claim the single callback. Asynchronous outcomes are dropped once the activity is
 * finishing or destroyed.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.translation.TranslationCapability;
import android.view.translation.TranslationContext;
import android.view.translation.TranslationManager;
import android.view.translation.TranslationRequest;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponse;
import android.view.translation.TranslationResponseValue;
import android.view.translation.TranslationSpec;
import android.view.translation.Translator;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeTranslator {
    /**
     * Each call passes either translated text with a null error, or null text with a message.
     */
    public interface Callback {
        void done(String text, String error);
    }

    /**
     * One worker thread serializes capability lookups across all calls and keeps them off the main
     * thread; MAIN runs timeouts and failure reports.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NativeTranslator() {}

    public static void translate(Activity activity, String from, String to, String text, Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            callback.done(null, "ترجمة Android المحلية تحتاج Android 12 أو أحدث وخدمة ترجمة مثبتة. العبارات المحفوظة متاحة دون إنترنت.");
            return;
        }
        // The literal-first equals in language makes null codes fail here, so from.equals is never
        // reached with null.
        if (!language(from) || !language(to) || from.equals(to)) {
            callback.done(null, "اختَر لغتين مختلفتين من العربية والفرنسية والإنجليزية.");
            return;
        }
        // Blank or whitespace-only text is refused, and the 2000 limit counts UTF-16 chars, spaces
        // included.
        if (text == null || text.trim().isEmpty() || text.length() > 2000) {
            callback.done(null, "أدخل نصاً من ١ إلى ٢٠٠٠ حرف.");
            return;
        }
        Api31.translate(activity, from, to, text, callback);
    }

    private static boolean language(String code) {
        return "ar".equals(code) || "fr".equals(code) || "en".equals(code);
    }

    private static final class Api31 {
        static void translate(Activity activity, String from, String to, String text, Callback callback) {
            AtomicBoolean finished = new AtomicBoolean(false);
            CancellationSignal cancellation = new CancellationSignal();
            // A one-slot array lets the timeout reach the translator once the main-thread creation
            // callback stores it.
            Translator[] translatorRef = new Translator[1];
            Runnable timeout = () -> {
                // Whichever of timeout, failure or response sets finished first owns the callback;
                // the others return without reporting.
                if (!finished.compareAndSet(false, true)) return;
                cancellation.cancel();
                destroy(translatorRef[0]);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    callback.done(null, "لم تستجب خدمة الترجمة على الجهاز. جرّب عبارة محفوظة أو اطلب المساعدة.");
                }
            };
            // Armed before the worker starts, so the 20 seconds cover lookup, translator creation
            // and translation together.
            MAIN.postDelayed(timeout, 20000);
            WORK.execute(() -> {
                try {
                    TranslationManager manager = activity.getSystemService(TranslationManager.class);
                    TranslationCapability selected = null;
                    if (manager != null) {
                        Set<TranslationCapability> installed = manager.getOnDeviceTranslationCapabilities(
                                TranslationSpec.DATA_FORMAT_TEXT,
                                TranslationSpec.DATA_FORMAT_TEXT);
                        for (TranslationCapability candidate : installed) {
                            // Takes the first capability already on the device for the requested
                            // languages. Only the language part of each locale is compared, so
                            // regional variants also match.
                            if (candidate.getState() == TranslationCapability.STATE_ON_DEVICE
                                    && from.equals(candidate.getSourceSpec().getLocale().getLanguage())
                                    && to.equals(candidate.getTargetSpec().getLocale().getLanguage())) {
                                selected = candidate;
                                break;
                            }
                        }
                    }
                    // If the timeout fired during the lookup, the caller has already been told, so
                    // work stops quietly.
                    if (finished.get()) return;
                    // Also reached when no TranslationManager was returned.
                    if (selected == null) {
                        fail(activity, finished, timeout, callback, "نموذج ترجمة هذه اللغتين غير متاح على الجهاز. لم تُنتَج ترجمة. استعمل العبارات المحفوظة أو خدمة تختارها خارج التطبيق.");
                        return;
                    }
                    manager.createOnDeviceTranslator(
                            new TranslationContext.Builder(selected.getSourceSpec(), selected.getTargetSpec()).build(),
                            activity.getMainExecutor(),
                            translator -> {
                                // A translator that arrives after the timeout, after a failure or
                                // after the activity went away is destroyed at once.
                                if (finished.get() || activity.isFinishing() || activity.isDestroyed()) {
                                    destroy(translator);
                                    return;
                                }
                                if (translator == null) {
                                    fail(activity, finished, timeout, callback, "خدمة Android لم تستطع إنشاء مترجم لهذه اللغتين.");
                                    return;
                                }
                                translatorRef[0] = translator;
                                try {
                                    TranslationRequest request = new TranslationRequest.Builder()
                                            .setFlags(TranslationRequest.FLAG_TRANSLATION_RESULT)
                                            .setTranslationRequestValues(Collections.singletonList(TranslationRequestValue.forText(text)))
                                            .build();
                                    translator.translate(request, cancellation, activity.getMainExecutor(), response -> {
                                        // Partial responses are ignored; only the final one
                                        // decides the outcome.
                                        if (!response.isFinalResponse()) return;
                                        if (finished.compareAndSet(false, true)) {
                                            MAIN.removeCallbacks(timeout);
                                            // One request value was sent, so only the first
                                            // response value is examined.
                                            TranslationResponseValue result = response.getTranslationResponseValues().get(0);
                                            boolean ok = response.getTranslationStatus() == TranslationResponse.TRANSLATION_STATUS_SUCCESS
                                                    && result != null
                                                    && result.getStatusCode() == TranslationResponseValue.STATUS_SUCCESS
                                                    && result.getText() != null && result.getText().length() > 0;
                                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                                callback.done(ok ? result.getText().toString() : null, ok ? null
                                                        : "لم تُرجع خدمة الجهاز ترجمة صالحة. جرّب نصاً أقصر أو عبارة محفوظة.");
                                            }
                                        }
                                        // Runs even when the timeout already won, so a late final
                                        // response still releases the translator.
                                        destroy(translator);
                                    });
                                } catch (Exception ex) {
                                    destroy(translator);
                                    fail(activity, finished, timeout, callback, "تعذّر تشغيل خدمة الترجمة على هذا الجهاز.");
                                }
                            });
                } catch (Exception ex) {
                    fail(activity, finished, timeout, callback, "خدمة الترجمة المحلية غير متاحة على هذا الجهاز.");
                }
            });
        }

        private static void fail(Activity activity, AtomicBoolean finished, Runnable timeout, Callback callback, String message) {
            // Posting to MAIN puts failure reports on the main thread, where the timeout and
            // responses also run.
            MAIN.post(() -> {
                if (!finished.compareAndSet(false, true)) return;
                MAIN.removeCallbacks(timeout);
                if (!activity.isFinishing() && !activity.isDestroyed()) callback.done(null, message);
            });
        }

        private static void destroy(Translator translator) {
            // Tolerates null and already-destroyed translators and ignores exceptions, so every
            // path may call it, even twice.
            try { if (translator != null && !translator.isDestroyed()) translator.destroy(); } catch (Exception ignored) {}
        }
    }
}

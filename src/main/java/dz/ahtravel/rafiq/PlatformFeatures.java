package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Native feature orchestration: location, Qibla, maps, dialing, voice, scanning,
    and Rafiq's own explicitly started foreground services. */
public final class PlatformFeatures {
    /**
     * Receives recognized text from listen; it is only called when the capture reports no failure.
     */
    public interface VoiceCallback { void onText(String text); }
    /**
     * Receives a scanned boarding token, either from the in-app scanner or from an external
     * reader's activity result.
     */
    public interface TokenCallback { void onToken(String token); }
    /**
     * Receives a fix, or null when none is available, together with a human-readable note that
     * describes its source, accuracy and age, or the reason it is missing.
     */
    public interface LocationCallback { void onLocation(Location location, String warning); }
    /**
     * Receives the payload built by locationJson: either coordinates with metadata, or a single
     * "error" entry.
     */
    public interface JsonLocationCallback { void onLocation(JSONObject payload); }

    private final Activity activity;
    /**
     * Bound to the main looper, so the location timeout and the polling runnable run on the UI
     * thread; close removes every callback still posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Platform or on-device recognizer created by startListening; stopListening detaches it and
     * destroys it.
     */
    private SpeechRecognizer speech;
    /**
     * Request codes are kept distinct so onRequestPermissionsResult and onActivityResult can tell
     * whose callback arrived; the two DIRECTION codes are used only by the navigation flow.
     */
    public static final int SCAN_REQUEST = 6931;
    public static final int LOCATION_PERMISSION = 6901, AUDIO_PERMISSION = 6902;
    private static final int DIRECTION_LOCATION_PERMISSION = 7401;
    private static final int DIRECTION_CAMERA_PERMISSION = 7402;
    public static final int CAMERA_PERMISSION = 6903, NOTIFICATION_PERMISSION = 6904;
    /**
     * Receiver for the scan in progress; it is cleared on cancel, denial, failure or any
     * SCAN_REQUEST result, so a late token has nowhere to go.
     */
    private TokenCallback tokenCallback;
    private TextToSpeech tts;
    private ServerVoice serverVoice;
    private boolean ttsReady = false;
    private boolean closed = false;
    private boolean pollEnabled = false;
    /**
     * Text and language waiting for readPending; pendingSpeech is reset to null whether or not
     * reading succeeds.
     */
    private String pendingSpeech = null;
    private String pendingLanguage = "ar";
    /**
     * stopListening bumps speechGeneration so recognizer callbacks from an earlier session fail
     * voiceActive, and the polling calls bump pollGeneration so responses from an earlier poll are
     * dropped; navigationPermission holds the code of the navigation permission request in flight,
     * or 0 when there is none.
     */
    private int speechGeneration = 0, pollGeneration = 0, navigationPermission = 0;
    /**
     * These flags record that the system dialog has been shown at least once; repairNavigation
     * combines them with shouldShowRequestPermissionRationale to decide whether another request
     * can still appear or only the settings screen will help.
     */
    private boolean askedNavigationLocation = false, askedNavigationCamera = false;
    /**
     * Decides whether the pending navigation may proceed: begin stamps the owner and the time,
     * resume, suspend and the permission hooks toggle readiness, and valid and ready are queried
     * in advanceNavigation.
     */
    private final NavigationMath.ResumeGate navigationGate = new NavigationMath.ResumeGate();
    /**
     * The navigation currently being advanced; callbacks compare against it by identity, so
     * replacing it makes older callbacks no-ops.
     */
    private NavigationRequest navigationRequest = null;
    private AlertDialog navigationConsent = null;
    private LiveNavigator activeNavigator = null;
    /**
     * The in-flight notification request; while it is non-null, fetchForegroundNotifications
     * starts no second request.
     */
    private ApiClient foregroundPoll = null;
    private NotificationListener notificationListener;
    /**
     * Release actions (location timeouts, offline-map listeners, the translator dialog) that close
     * runs once and then clears; each entry removes itself when it finishes on its own.
     */
    private final List<Runnable> cleaners = new ArrayList<>();
    /**
     * Dismiss actions for dialogs that must not outlive a pause; pauseDeviceUi runs a snapshot of
     * this list and then empties it.
     */
    private final List<Runnable> deviceUi = new ArrayList<>();

    /**
     * Construction starts nothing; every feature is activated by its own call.
     */
    public PlatformFeatures(Activity activity) { this.activity = activity; }

    /**
     * Delegates to PrayerTimes so callers and navigation use the same distance formula, in meters.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        return PrayerTimes.distance(lat1, lng1, lat2, lng2);
    }

    /**
     * Delegates to PrayerTimes for the initial bearing between the two points, the same
     * calculation used for Qibla.
     */
    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        return PrayerTimes.bearing(lat1, lng1, lat2, lng2);
    }

    /**
     * After close the toast is dropped, which lets late callbacks call toast without checking; the
     * text is passed through Localization before it is shown.
     */
    private void toast(String message) {
        if (closed) return;
        Toast.makeText(activity, Localization.text(activity, message), Toast.LENGTH_LONG).show();
    }
    /**
     * True only for an explicit grant; a denied or never-requested permission both count as false.
     */
    private boolean permitted(String permission) { return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    // --- Settings-aware voice input/output.
    private String defaultVoiceLanguage() {
        // Returns an Android language tag for recognition: French UI gets the French tag, and
        // everything else falls back to the Algerian Arabic tag.
        return Localization.isFrench(activity) ? "fr-FR" : "ar-DZ";
    }

    // French UI may deliberately read Arabic/Algerian answers aloud. Use Arabic
    // unless French is dominant, so Arabic text is never assigned to fr-FR.
    private String defaultReadLanguage(String text) {
        // Outside the French UI, or for null text, the answer is always Arabic without scanning.
        if (!Localization.isFrench(activity) || text == null) return "ar";
        // Only letters are counted, so digits, spaces and punctuation never tip the balance; for
        // example "Bonjour مرحبا" gives latin 7 and arabic 5, so it returns "fr".
        int latin = 0, arabic = 0;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (!Character.isLetter(character)) continue;
            // Basic ASCII letters plus the Latin-1 Supplement through Latin Extended-B range count
            // as Latin; the three hexadecimal ranges cover Arabic-script Unicode blocks.
            if ((character >= 'A' && character <= 'Z') || (character >= 'a' && character <= 'z') ||
                    (character >= 'À' && character <= 'ɏ')) latin++;
            else if ((character >= 0x0600 && character <= 0x06FF) || (character >= 0x0750 && character <= 0x077F) ||
                    (character >= 0x08A0 && character <= 0x08FF)) arabic++;
        }
        // A tie, including text with no letters at all, resolves to Arabic.
        return latin > arabic ? "fr" : "ar";
    }

    /**
     * Chooses the reading language from the text itself rather than from the UI language.
     */
    public void speak(String text) {
        speak(text, defaultReadLanguage(text));
    }

    /**
     * Created on first use and then reused, so the state listener and inline host set earlier stay
     * attached to the same instance.
     */
    private ServerVoice voice() {
        if (serverVoice == null) serverVoice = new ServerVoice(activity);
        return serverVoice;
    }

    public void speak(String text, String preferredLanguage) {
        voice().speak(text, preferredLanguage, null);
    }

    public void speak(String text, String preferredLanguage, Runnable completed) {
        voice().speak(text, preferredLanguage, completed);
    }

    /**
     * The listener is attached to the shared ServerVoice, which is created here if it does not
     * exist yet.
     */
    public void setVoiceStateListener(ServerVoice.State listener) {
        voice().setStateListener(listener);
    }

    /**
     * stopListening first cancels any platform recognizer and any ServerVoice capture, so only one
     * capture is active when the hold begins.
     */
    public void beginHoldVoice(String preferredLanguage, ServerVoice.Result result) {
        stopListening();
        voice().beginHold(preferredLanguage, result);
    }

    /**
     * Ends a hold started by beginHoldVoice; cancelled tells ServerVoice whether to drop what it
     * captured.
     */
    public void finishHoldVoice(boolean cancelled) {
        voice().finishHold(cancelled);
    }

    public void finishVoice() {
        voice().finishCapture();
    }

    /**
     * Hands ServerVoice a container for its inline UI; the host applies to later captures through
     * the same instance.
     */
    public void setVoiceContainer(ViewGroup container) {
        voice().setInlineHost(container);
    }

    /**
     * Like beginHoldVoice, this cancels any running capture before starting a new one.
     */
    public void listenServer(String preferredLanguage, ServerVoice.Result result) {
        stopListening();
        voice().listen(preferredLanguage, result);
    }

    /**
     * Reads only when an engine exists and text is queued; setLanguage returns a negative code
     * when the voice is missing or unsupported, and the user is then told to install it instead of
     * hearing text in the wrong voice.
     */
    private void readPending() {
        if (tts == null || pendingSpeech == null) return;
        if (tts.setLanguage(Locale.forLanguageTag(pendingLanguage)) < 0) {
            toast("صوت هذه اللغة غير مثبت. ثبّت اللغة من إعدادات تحويل النص إلى كلام.");
        } else tts.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "rafiq-read");
        pendingSpeech = null;
    }

    public void listen(VoiceCallback callback) { listen(defaultVoiceLanguage(), callback); }

    // Accepts Android language tags; server capture is the only recognizer
    // reachable from this public API.
    public void listen(String androidLanguage, VoiceCallback callback) {
        // A non-empty failure message is shown as a toast and the callback is skipped; otherwise
        // the text is passed on.
        listenServer(androidLanguage, (text, failure) -> {
            if (failure != null && !failure.isEmpty()) toast(failure); else callback.onText(text);
        });
    }

    /**
     * A callback is live only if no stopListening happened since it started and the helper and
     * activity are still alive.
     */
    private boolean voiceActive(int generation) {
        return generation == speechGeneration && !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void startListening(String androidLanguage, VoiceCallback callback, boolean onDevice) {
        // The generation is captured before the recognizer exists, so any stopListening from here
        // on silences every listener method below.
        final int generation = speechGeneration;
        if (!voiceActive(generation)) return;
        // The availability check applies only to the platform service; the on-device path relies
        // on the creation try block instead.
        if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(activity)) {
            toast("التعرّف الصوتي غير متاح على هذا الهاتف. استعمل الكتابة أو إعداد الصوت.");
            return;
        }

        try {
            speech = onDevice ? SpeechApi31.create(activity)
                    : SpeechRecognizer.createSpeechRecognizer(activity);
            speech.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    if (voiceActive(generation)) toast(onDevice
                            ? "تكلّم الآن؛ التعرّف محلي حسب اللغات المثبّتة على الهاتف."
                            : "تكلّم الآن؛ خدمة الهاتف البديلة قد تحتاج الإنترنت وتعالج الصوت عند مزوّدها.");
                }
                @Override public void onError(int code) {
                    if (!voiceActive(generation)) return;
                    // These codes mean the local model or its service is unusable, so an on-device
                    // session may retry with the platform recognizer; network errors and
                    // everything else only produce a message.
                    boolean canRetryOnline = code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                            code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                            code == SpeechRecognizer.ERROR_SERVER_DISCONNECTED ||
                            code == SpeechRecognizer.ERROR_SERVER ||
                            code == SpeechRecognizer.ERROR_CLIENT;
                    // Stopping before the retry bumps the generation, and the nested
                    // startListening captures the new value, so the failed session's late
                    // callbacks are ignored.
                    stopListening();
                    if (onDevice && canRetryOnline) {
                        toast("نموذج هذه اللغة المحلي غير جاهز. ننتقل لخدمة الهاتف البديلة؛ قد تحتاج الإنترنت. أعد الكلام عند الطلب.");
                        // The retry passes onDevice false, so a second failure ends in a message
                        // instead of another retry.
                        startListening(androidLanguage, callback, false);
                    } else if (code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                        toast("خدمة الصوت تحتاج اتصالاً أو نموذجاً محلياً مثبتاً. استعمل الكتابة.");
                    else if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                        toast("إذن الميكروفون غير متاح. فعّله من إعداد الصوت أو استعمل الكتابة.");
                    else toast("ما قدرناش نتعرّفو على الصوت. عاود أو اكتب السؤال.");
                }
                @Override public void onResults(Bundle results) {
                    if (!voiceActive(generation)) return;
                    // Results may be null; only the top hypothesis is used, which matches
                    // EXTRA_MAX_RESULTS of 1.
                    ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // The recognizer is released before the callback runs, so the callback may
                    // start a new capture without colliding with this one.
                    stopListening();
                    if (texts != null && !texts.isEmpty() && !closed && !activity.isFinishing() && !activity.isDestroyed()) callback.onText(texts.get(0));
                }
                @Override public void onEndOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, androidLanguage);
            // Asks the recognizer to prefer offline models; the session's own onDevice flag still
            // decides which recognizer is created.
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            speech.startListening(intent);
        } catch (RuntimeException caught) {
            if (!voiceActive(generation)) return;
            stopListening();
            if (onDevice) {
                toast("خدمة الصوت المحلية غير متاحة. نستعمل خدمة الهاتف البديلة التي قد تحتاج الإنترنت.");
                startListening(androidLanguage, callback, false);
            } else toast("تعذر تشغيل التعرّف الصوتي. استعمل الكتابة أو راجع إعداد الصوت.");
        }
    }

    /** Quiesce all app-owned audio producers before a live session. */
    public void prepareForLive() {
        // Stops every app-owned source (capture, device speech, shared audio) so that nothing in
        // the app competes with the live session for audio.
        stopListening();
        if (tts != null) tts.stop();
        AudioSessionCoordinator.releaseForLive();
    }

    public void stopListening() {
        // The order matters: ServerVoice is cancelled, the generation moves on, and the field is
        // detached before cancel and destroy. A re-entrant callback therefore sees no recognizer,
        // and each teardown call is guarded separately so one failure does not skip the other.
        if (serverVoice != null) serverVoice.cancel();
        speechGeneration++;
        SpeechRecognizer old = speech;
        speech = null;
        if (old != null) {
            try { old.cancel(); } catch (RuntimeException ignored) {}
            try { old.destroy(); } catch (RuntimeException ignored) {}
        }
    }

    public static int battery(Context context) {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without subscribing to updates.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) return -1;
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts level over scale to a percentage, and returns -1 when either value is missing;
        // for example a level of 45 on a scale of 50 gives round(90.0) = 90.
        return scale > 0 && level >= 0 ? Math.round(level * 100f / scale) : -1;
    }

    public static JSONObject locationJson(Context context, Location location, String warning) {
        JSONObject payload = new JSONObject();
        try {
            // Without a fix the payload carries only the warning under "error", which is how
            // callers distinguish failure.
            if (location == null) { payload.put("error", warning); return payload; }
            // Missing accuracy and an unreadable battery are written as JSON null rather than left
            // out; recorded_at is an ISO-8601 UTC instant.
            payload.put("lat", location.getLatitude()).put("lng", location.getLongitude())
                    .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL)
                    .put("battery", battery(context) < 0 ? JSONObject.NULL : battery(context))
                    .put("recorded_at", Instant.ofEpochMilli(location.getTime()).toString())
                    .put("age_seconds", Math.max(0, (System.currentTimeMillis() - location.getTime()) / 1000))
                    .put("note", warning);
        } catch (JSONException ignored) {}
        return payload;
    }

    /**
     * Wraps requestLocation and converts its result with locationJson on the same callback.
     */
    public void locate(JsonLocationCallback callback) {
        requestLocation((location, warning) -> callback.onLocation(locationJson(activity, location, warning)));
    }

    // Platform capability with an explicit fallback chain. It asks Android only
    // when the page action needs a position.
    @SuppressWarnings("MissingPermission")
    public void requestLocation(LocationCallback callback) {
        // Without any location grant the permission dialog is started and the callback fires at
        // once with null; it does not wait for the user's answer, so the caller must ask again
        // after granting.
        if (!permitted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !permitted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            callback.onLocation(null, "اسمح بالموقع ثم أعد الضغط. الموقع التقريبي أقل دقة، والمشاركة المستمرة تحتاج تفعيلك الصريح.");
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) { callback.onLocation(null, "خدمة الموقع غير متاحة. استعمل بطاقة العنوان واتصال المرشد."); return; }

        // Use the newest cached fix as the fallback while a fresh update is
        // requested from GPS or, failing that, the network provider.
        Location best = null; String provider = null;
        try {
            // Only enabled providers are scanned; the newest cached fix among them becomes the
            // fallback, and GPS is chosen for a fresh fix only when fine permission is held.
            for (String name : manager.getProviders(true)) {
                Location candidate = manager.getLastKnownLocation(name);
                if (candidate != null && (best == null || candidate.getTime() > best.getTime())) best = candidate;
                if (name.equals(LocationManager.GPS_PROVIDER) && permitted(Manifest.permission.ACCESS_FINE_LOCATION)) provider = name;
            }
            // When GPS was not chosen, the network provider is used if it is enabled.
            if (provider == null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
        } catch (SecurityException ignored) {}
        final Location fallback = best;
        // With no live provider the cached fix, which may be null, is reported immediately with a
        // note.
        if (provider == null) {
            callback.onLocation(fallback, note(fallback, "الموقع معطّل؛ آخر موقع محفوظ في الهاتف"));
            return;
        }

        // Single-element arrays give the lambda and the anonymous listener shared mutable state;
        // done ensures exactly one of the timeout and the first update delivers a result.
        final boolean[] done = new boolean[]{false};
        final LocationListener[] holder = new LocationListener[1];
        final Runnable[] cleaner = new Runnable[1];
        // When the timeout fires first it unregisters the listener and reports the cached
        // fallback.
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            cleaners.remove(cleaner[0]);
            try { manager.removeUpdates(holder[0]); } catch (Exception ignored) {}
            // After close the listener is still removed, but no result is delivered.
            if (closed) return;
            callback.onLocation(fallback, note(fallback, "تعذّر تثبيت موقع جديد؛ آخر موقع معروف"));
        };
        // The first fix wins: it cancels the timeout, unregisters itself and removes its cleaner
        // before reporting.
        holder[0] = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (done[0]) return;
                done[0] = true;
                cleaners.remove(cleaner[0]);
                main.removeCallbacks(timeout);
                manager.removeUpdates(this);
                if (closed) return;
                callback.onLocation(location, note(location, "موقع الهاتف"));
            }
            @Override public void onStatusChanged(String status, int availability, Bundle extras) {}
            @Override public void onProviderEnabled(String status) {}
            @Override public void onProviderDisabled(String status) {}
        };
        try {
            // A zero interval and zero distance ask for the next fix as soon as possible; updates
            // arrive on the main looper, so done is only touched on one thread.
            manager.requestLocationUpdates(provider, 0, 0, holder[0], Looper.getMainLooper());
            // The fresh fix has 15 seconds (15000 ms) to arrive before the cached fallback is
            // used.
            main.postDelayed(timeout, 15000);
            // Registered only after registration succeeds, so close can cancel the timeout and
            // remove the listener for a request still pending.
            cleaner[0] = () -> { main.removeCallbacks(timeout); try { manager.removeUpdates(holder[0]); } catch (Exception ignored) {} };
            cleaners.add(cleaner[0]);
        } catch (Exception ignored) { callback.onLocation(fallback, note(fallback, "آخر موقع معروف")); }
    }

    /**
     * Builds "source • accuracy • age" text. Age is shown in seconds under 60 and in whole minutes
     * otherwise, and a stale warning is appended above 120 seconds; for example an age of 150
     * seconds shows 2 minutes and the warning.
     */
    public static String note(Location location, String source) {
        if (location == null) return "ماكانش موقع متاح. فعّل GPS أو استعمل العنوان والاتصال.";
        long age = Math.max(0, (System.currentTimeMillis() - location.getTime()) / 1000);
        // Locale.US keeps digit formatting stable regardless of the device locale, and accuracy is
        // rounded to whole meters.
        String accuracy = location.hasAccuracy() ? String.format(Locale.US, "%.0f", location.getAccuracy()) : "؟";
        return source + " • الدقة ±" + accuracy + " م • عمر الموقع " +
                (age < 60 ? age + " ثانية" : age / 60 + " دقيقة") +
                (age > 120 ? " • قديم، لا يمثل موقعك الآن" : "");
    }

    @SuppressWarnings("MissingPermission")
    public void startSharing(String groupId) {
        // A blank or null group stops sharing from starting before any permission is touched.
        if (groupId == null || groupId.trim().isEmpty()) { toast("اختار الفوج أولاً."); return; }
        if (!permitted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !permitted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // As in requestLocation, the request is fired and the user is told to enable sharing
            // again afterwards; nothing resumes on its own.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            toast("بعد السماح أعد تفعيل مشاركة الموقع."); return;
        }
        // The service starts only from the positive button, after the user has read the
        // disclosure; cancelling changes nothing.
        new AlertDialog.Builder(activity).setTitle("مشاركة موقعي مع المرشد والإدارة")
                .setMessage("تُرسل إحداثيات هاتفك ودقتها وعمرها والبطارية إلى مسؤولي فوجك فقط أثناء التفعيل. تبقى خدمة ظاهرة في الإشعارات حتى توقفها، وتستأنف عند فتح رفيق. الاستئناف بعد تشغيل الهاتف يحتاج إذن الموقع طوال الوقت. الموقع التقريبي وGPS داخل المباني قد يكونان غير دقيقين. لا تمثّل هذه الخدمة متابعةً مضمونة؛ استعمل الاتصال عند الخطر.")
                .setPositiveButton("أوافق وأفعّل", (dialog, which) -> {
                    // On API 33 and later the notification permission is requested but not
                    // awaited, so the service starts whatever the user answers.
                    if (Build.VERSION.SDK_INT >= 33 && !permitted(Manifest.permission.POST_NOTIFICATIONS))
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
                    // Consent is stored before the start attempt, so it is recorded even if
                    // startForegroundService throws.
                    LocationSharingService.rememberConsent(activity, true);
                    Intent service = new Intent(activity, LocationSharingService.class)
                            .setAction("dz.ahtravel.rafiq.START_SHARING")
                            .putExtra("group_id", groupId);
                    try {
                        // Any start failure is caught and reported; the success toast and the
                        // background-location explanation appear only after a successful call.
                        activity.startForegroundService(service);
                        toast("المشاركة مفعّلة؛ أوقفها من الإشعار أو من زر إيقاف المشاركة.");
                        LocationContinuity.explainBackground(activity);
                    } catch (Exception startupFailure) {
                        toast("تعذّر تشغيل مشاركة الموقع. افتح التطبيق وتحقّق من إذن الموقع.");
                    }
                }).setNegativeButton("إلغاء", null).show();
    }

    /** Stop all local foreground services and request server-side revocation. */
    public void stopSharing(String groupId) {
        // stopAll reads the saved group before it turns consent off, so the saved sample is
        // cleared and the server is told; a given group id other than that one is revoked as well.
        String saved = LocationContinuity.savedGroup(activity);
        LocationSharingService.stopAll(activity);
        if (groupId != null && !groupId.isEmpty() && !groupId.equals(saved)) LocationSharingService.revoke(activity, groupId);
        toast("تم طلب إيقاف المشاركة وسحب الموقع؛ إذا انقطع الإنترنت يُعاد سحب الموافقة عند عودته.");
    }

    /**
     * Stops everything without naming an extra group, so only the saved group is revoked.
     */
    public void stopSharing() {
        stopSharing(null);
    }

    // --- External native capabilities with graceful fallback -----------------
    public void openMap(double latitude, double longitude, String label) {
        // Rejects NaN, infinite or out-of-range coordinates before any intent is built.
        if (!valid(latitude, longitude)) { toast("إحداثيات المكان غير متوفرة. استعمل بطاقة العنوان."); return; }
        // Six decimals in Locale.US keep '.' as the decimal separator in the copied text.
        String coordinates = String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
        // The geo URI repeats the coordinates in q= so map apps drop a labelled pin; the label is
        // URI-encoded and defaults when null.
        Uri geo = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(label == null ? "المكان" : label) + ")");
        // The first successful launch returns; a missing handler or a refused launch falls through
        // to the web URL.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, geo)); return; } catch (ActivityNotFoundException | SecurityException ignored) {}
        // The web directions URL opens in any browser when no geo handler exists; if that fails
        // too, the coordinates are offered for manual copying.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude))); }
        catch (ActivityNotFoundException | SecurityException noMaps) {
            manualCopy("تطبيق الخرائط أو المتصفح غير متوفر", (label == null ? "المكان" : label) + "\n" + coordinates,
                    "انسخ الإحداثيات وافتحها في جهاز آخر، أو استعمل بطاقة عنوان الفندق واتصل بالمرشد.");
        }
    }

    public void dial(String phone) {
        if (phone == null || phone.trim().isEmpty()) { toast("رقم الاتصال غير متوفر؛ اطلبه من الوكالة."); return; }
        // Everything except digits and '+' is stripped, for example "+1 (23) 4-5" becomes
        // "+12345"; input made only of symbols becomes empty and is rejected.
        String safePhone = phone.replaceAll("[^0-9+]", "");
        if (safePhone.isEmpty()) { toast("رقم الاتصال غير صالح؛ استعمل بطاقة الاتصال أو تواصل مع الوكالة."); return; }
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; the user still
        // confirms the call.
        try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", safePhone, null))); }
        catch (ActivityNotFoundException | SecurityException unavailable) {
            manualCopy("تطبيق الاتصال غير متوفر", safePhone, "انسخ الرقم واتصل من هاتف آخر، أو تواصل مع المرشد من محادثة الفوج إذا كان الإنترنت متاحاً.");
        }
    }

    /**
     * Shows the details and, on "copy", puts them on the clipboard; when no clipboard service
     * exists the toast shows the details themselves instead.
     */
    private void manualCopy(String title, String details, String guidance) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(details + "\n\n" + guidance).setPositiveButton("نسخ", (dialog, which) -> {
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            String result = details;
            if (manager != null) { manager.setPrimaryClip(ClipData.newPlainText("رفيق — بيانات الاتصال", details)); result = "تم النسخ. استعمل البيانات في تطبيق أو جهاز متاح."; }
            toast(result);
        }).setNegativeButton("غلق", null).show();
    }

    /**
     * Latitude must be in [-90, 90] and longitude in [-180, 180]; for example (91, 0) or (NaN, 0)
     * is rejected.
     */
    public static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    // --- Local navigation, scanner and cancellable timers --------------------
    public void compass() { showQibla(); }

    public void showQibla() {
        // Qibla runs the same navigation flow toward the Kaaba without the camera; the "qibla"
        // public scope lets it open without a signed-in account.
        beginNavigation(PrayerTimes.KAABA_LAT, PrayerTimes.KAABA_LNG, tr("اتجاه القبلة"), "", "", false, "qibla");
    }

    public void showDirection(double latitude, double longitude, String title) {
        showDirection(latitude, longitude, title, "", "");
    }

    /** Open camera-assisted navigation to the destination. */
    public void showDirection(double latitude, double longitude, String title,
                               String address, String phone) {
        // An empty public scope makes this a private navigation: it needs a signed-in account, and
        // the camera path also needs the navigation consent choice.
        beginNavigation(latitude, longitude, title, address, phone, true, "");
    }

    public void showPublicHotelDirection(double latitude, double longitude, String title,
                                         String address, String phone) {
        // The "hotel" scope allows navigation without a full account session while keeping the
        // camera path.
        beginNavigation(latitude, longitude, title, address, phone, true, "hotel");
    }

    private void beginNavigation(double latitude, double longitude, String title,
                                 String address, String phone, boolean cameraReferred,
                                 String publicScope) {
        // Nothing starts once the helper is closed or the activity is going away.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        if (!valid(latitude, longitude)) {
            toast("لا توجد إحداثيات مؤكدة لهذا المكان.");
            return;
        }
        // Any earlier navigation, its navigator and its consent dialog are torn down first, so
        // only one request exists at a time.
        cancelNavigation();
        String owner = navigationOwner(publicScope);
        // An empty owner means neither a signed-in account nor a public scope applies, so
        // navigation is refused.
        if (owner.isEmpty()) {
            toast("سجّل الدخول لفتح وجهة الرحلة، أو استعمل بطاقة الفندق المحفوظة.");
            return;
        }
        navigationRequest = new NavigationRequest(latitude, longitude, title, address,
                phone, cameraReferred, owner, publicScope);
        // The gate is stamped with the owner and the current time; it resumes now only if the
        // window already has focus, otherwise resumeDeviceUi resumes it later.
        navigationGate.begin(owner, SystemClock.elapsedRealtime());
        if (activity.hasWindowFocus()) navigationGate.resume();
        advanceNavigation();
    }

    /**
     * Builds the identity that navigation is bound to; for example account "7" with session "s"
     * gives "account:7\ns". With a public scope and no full session it becomes
     * "public-<scope>:<account>\n<session>". Otherwise it is empty, which blocks navigation.
     */
    private String navigationOwner(String publicScope) {
        ApiClient identity = new ApiClient(activity);
        try {
            String sessionKey = identity.sessionKey();
            String account = deviceAccount();
            if (!sessionKey.isEmpty() && !account.isEmpty()) return "account:" + account + "\n" + sessionKey;
            if (!publicScope.isEmpty()) return "public-" + publicScope + ":" + account + "\n" + sessionKey;
            return "";
        } finally {
            // The temporary client is closed even if reading the session or the account throws.
            identity.close();
        }
    }

    private boolean locationPermitted() {
        return permitted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permitted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @SuppressWarnings("MissingPermission")
    private void advanceNavigation() {
        // Each step re-reads the current request, so calls that arrive after cancellation or
        // replacement do nothing.
        if (closed || activity.isFinishing() || activity.isDestroyed() || navigationRequest == null) return;
        NavigationRequest request = navigationRequest;
        // The owner is recomputed each time, so signing out or switching accounts between steps
        // invalidates the gate and cancels the navigation.
        String owner = navigationOwner(request.publicScope);
        long now = SystemClock.elapsedRealtime();
        if (!navigationGate.valid(owner, now)) { cancelNavigation(); return; }
        // Waits while the gate is not ready, for example while it is suspended or a permission
        // dialog is showing, and never opens a second navigator.
        if (!navigationGate.ready(owner, now) || activeNavigator != null) return;

        // Location is asked for once per request; after a denial the flow continues without
        // location instead of asking again.
        if (!locationPermitted() && !request.locationAsked) {
            request.locationAsked = true;
            requestNavigationPermission(DIRECTION_LOCATION_PERMISSION);
            return;
        }
        // A device without a camera is downgraded to compass mode and the user is told so.
        if (request.camera && !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            request.camera = false;
            toast("الكاميرا الخلفية غير متاحة. استعمل البوصلة أو الخريطة.");
        }
        // Camera permission is also asked once per request; the permission callback comes back
        // here through advanceNavigation.
        if (request.camera && !permitted(Manifest.permission.CAMERA) && !request.cameraAsked) {
            request.cameraAsked = true;
            requestNavigationPermission(DIRECTION_CAMERA_PERMISSION);
            return;
        }
        // Private camera navigation needs the consent choice first; the dialog is created once,
        // and its completion re-advances only if this request is still the current one.
        if (request.camera && request.publicScope.isEmpty() &&
                !NavigationConsent.choiceMade(activity)) {
            if (navigationConsent == null) {
                navigationConsent = NavigationConsent.show(activity, () -> {
                    navigationConsent = null;
                    if (sameNavigation(request)) advanceNavigation();
                });
            }
            return;
        }
        // The camera is used only if it is still wanted and granted; a denied camera falls back to
        // a navigator without a preview.
        launchNavigator(request, request.camera &&
                permitted(Manifest.permission.CAMERA));
    }

    private void requestNavigationPermission(int requestCode) {
        // The pending code is recorded so onRequestPermissionsResult accepts only the matching
        // answer, and the gate is told a system dialog is up.
        navigationPermission = requestCode;
        navigationGate.permissionRequested();
        try {
            if (requestCode == DIRECTION_LOCATION_PERMISSION) {
                askedNavigationLocation = true;
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            } else {
                askedNavigationCamera = true;
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            }
        } catch (RuntimeException propertyChanged) {
            navigationPermission = 0;
            navigationGate.permissionReturned();
            advanceNavigation();
        }
    }

    /** Called by the activity with the request code from its permission callback. */
    public boolean onRequestPermissionsResult(int requestCode) {
        // ServerVoice gets the first chance to claim the code, for its own microphone request.
        if (serverVoice != null && serverVoice.permission(requestCode)) return true;
        // After the scanner's camera request, a grant reopens the scanner with the saved callback,
        // and a denial clears it and points to the attendance list.
        if (requestCode == CAMERA_PERMISSION) {
            TokenCallback callback = tokenCallback;
            if (closed || callback == null || !permitted(Manifest.permission.CAMERA)) {
                tokenCallback = null;
                if (!closed) toast(Localization.isFrench(activity)
                        ? "Caméra non autorisée. Utilisez la liste de présence."
                        : "لم يُسمح بالكاميرا. تقدر تستعمل قائمة الحضور.");
            } else scanner(callback);
            return true;
        }
        // Only the navigation code that is actually pending advances the flow. A navigation code
        // with nothing pending, for example 7402 while navigationPermission is 0, is still
        // reported as handled, and unrelated codes return false.
        if ((requestCode != DIRECTION_CAMERA_PERMISSION &&
                requestCode != DIRECTION_LOCATION_PERMISSION) || requestCode != navigationPermission)
            return requestCode == DIRECTION_CAMERA_PERMISSION || requestCode == DIRECTION_LOCATION_PERMISSION;
        navigationPermission = 0;
        navigationGate.permissionReturned();
        // The gate is told the dialog returned before advancing, so the next step can pass the
        // ready check.
        if (!closed) advanceNavigation();
        return true;
    }

    /**
     * Resumes the gate and retries any pending navigation, which is how a flow paused by a dialog,
     * settings or the dialer continues.
     */
    public void resumeDeviceUi() {
        if (closed) return;
        navigationGate.resume();
        advanceNavigation();
    }

    /**
     * Takes the account id from the cached "last-user" JSON; a missing entry, a parse failure or a
     * missing id all give "".
     */
    private String deviceAccount() {
        try {
            String cached = new SecureStore(activity).get("last-user");
            return cached == null ? "" : new JSONObject(cached).optString("id");
        } catch (Exception ignored) { return ""; }
    }

    private String tr(String value) { return Localization.text(activity, value); }

    /**
     * The field is cleared before suspend runs, so callbacks fired during suspension see no active
     * navigator.
     */
    private void suspendNavigator() {
        LiveNavigator active = activeNavigator;
        activeNavigator = null;
        if (active != null) active.suspend();
    }

    /**
     * Resets every piece of navigation state, including a consent dialog still open, so a new
     * request starts from scratch.
     */
    private void cancelNavigation() {
        suspendNavigator();
        navigationRequest = null;
        navigationPermission = 0;
        navigationGate.cancel();
        if (navigationConsent != null) {
            navigationConsent.dismiss();
            navigationConsent = null;
        }
    }

    /**
     * A request stays current only while it is the same object and the signed-in identity still
     * produces the same owner.
     */
    private boolean sameNavigation(NavigationRequest request) {
        return !closed && navigationRequest == request && request.owner.equals(navigationOwner(request.publicScope));
    }

    /**
     * Restarts a running navigation to fix the camera or location: the navigator is suspended and
     * the gate restarted and resumed at once.
     */
    private void repairNavigation(NavigationRequest request, boolean repairCamera) {
        if (!sameNavigation(request)) return;
        suspendNavigator();
        navigationGate.begin(request.owner, SystemClock.elapsedRealtime());
        navigationGate.resume();
        if (repairCamera) {
            request.camera = true;
            if (!permitted(Manifest.permission.CAMERA)) {
                // Having asked before with no rationale available means the system dialog will not
                // show again, so the app settings screen is opened; otherwise cameraAsked is reset
                // so advanceNavigation asks once more.
                if (askedNavigationCamera && !activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    openNavigationSettings(request, true);
                } else {
                    request.cameraAsked = false;
                    advanceNavigation();
                }
            } else advanceNavigation();
            return;
        }
        // This branch checks fine location only: when it is missing, the app settings or another
        // request follows; when it is granted, the device's location-source settings are opened so
        // GPS can be switched on.
        if (!permitted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (askedNavigationLocation && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                openNavigationSettings(request, true);
            } else {
                request.locationAsked = true;
                requestNavigationPermission(DIRECTION_LOCATION_PERMISSION);
            }
        } else openNavigationSettings(request, false);
    }

    /**
     * The gate is suspended while settings are in front; returning triggers resumeDeviceUi. If no
     * settings screen can open, the flow resumes at once.
     */
    private void openNavigationSettings(NavigationRequest request, boolean applicationSettings) {
        if (!sameNavigation(request)) return;
        navigationGate.suspend();
        try {
            Intent settings = applicationSettings
                    ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()))
                    : new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(settings);
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            toast("افتح إعدادات الهاتف وفعّل أذونات الكاميرا والموقع وGPS.");
            navigationGate.resume();
            advanceNavigation();
        }
    }

    /**
     * Shows the title, the optional address and six-decimal coordinates, with buttons to read the
     * card aloud or copy it.
     */
    private void destinationCard(NavigationRequest request) {
        if (!sameNavigation(request)) return;
        String details = String.format(Locale.US, "%.6f, %.6f", request.lat, request.lng);
        String card = request.title +
                (request.address.isEmpty() ? "" : "\n" + request.address) + "\n" + details;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("بطاقة الوجهة")).setMessage(card)
                .setPositiveButton(tr("اسمع العنوان"), (dialogInterface, which) -> speak(card))
                .setNegativeButton(tr("غلق"), null)
                .setNeutralButton(tr("نسخ"), (dialogInterface, which) -> {
                    ClipboardManager clipboard = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) clipboard.setPrimaryClip(
                            ClipData.newPlainText(tr("بطاقة الوجهة"), card));
                }).create();
        // The dismiss action is tracked so pauseDeviceUi can close the card, and it removes itself
        // when the card is dismissed some other way.
        Runnable dismiss = dialog::dismiss;
        deviceUi.add(dismiss);
        dialog.setOnDismissListener(dismissed -> deviceUi.remove(dismiss));
        dialog.show();
    }

    /**
     * Seeds the navigator with the newest cached fix from GPS, used only with fine permission, or
     * from the network; provider errors are skipped, and cached may stay null.
     */
    private void launchNavigator(NavigationRequest request, boolean cameraEnabled) {
        if (!sameNavigation(request)) return;
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location cached = null;
        if (manager != null) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (provider.equals(LocationManager.GPS_PROVIDER) &&
                            !permitted(Manifest.permission.ACCESS_FINE_LOCATION)) continue;
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && (cached == null || candidate.getTime() > cached.getTime()))
                        cached = candidate;
                } catch (SecurityException | IllegalArgumentException ignored) {}
            }
        }
        // The navigator gets the destination, the starting fix, map and offline-map fallbacks, and
        // the actions below; the last argument tells it whether a phone number exists.
        LiveNavigator navigator = activeNavigator = new LiveNavigator(activity, request.lat, request.lng,
                request.title, cached, cameraEnabled,
                () -> openMap(request.lat, request.lng, request.title),
                () -> showOfflineMap(request.lat, request.lng, request.title),
                new LiveNavigator.Actions() {
            // Vision help is allowed only for private navigation that is still current and only
            // while navigation consent is enabled.
            @Override public boolean allowVision() {
                return request.publicScope.isEmpty() && sameNavigation(request) &&
                        NavigationConsent.enabled(activity);
            }
            @Override public void improveLocation() { repairNavigation(request, false); }
            @Override public void retryCamera() { repairNavigation(request, true); }
            // Switches the same request to compass mode: camera off, gate restarted and resumed,
            // then the flow relaunches without the preview.
            @Override public void compass() {
                if (!sameNavigation(request)) return;
                suspendNavigator();
                request.camera = false;
                navigationGate.begin(request.owner, SystemClock.elapsedRealtime());
                navigationGate.resume();
                advanceNavigation();
            }
            @Override public void destinationCard() { PlatformFeatures.this.destinationCard(request); }
            // The gate is restarted but not resumed, and the flow is not advanced here; the
            // navigator reopens only when resumeDeviceUi runs after the dialer.
            @Override public void call() {
                if (!sameNavigation(request)) return;
                suspendNavigator();
                navigationGate.begin(request.owner, SystemClock.elapsedRealtime());
                dial(request.phone);
            }
            // Shows the navigator's frame description with fixed safety guidance in a plain
            // dialog; it sends nothing anywhere.
            @Override public void aiHelp(String frame) {
                if (!sameNavigation(request)) return;
                String prompt = "راني معاك. الوجهة: " + request.title
                        + "\n" + frame + "\nالمسافة المعروضة مباشرة وليست مسار مشي. اتبع الطرق الآمنة "
                        + "وتعليمات التنظيم، واستعمل الخريطة المحفوظة أو اتصل بالمرافق عند الحاجة.";
                new AlertDialog.Builder(activity).setTitle("يا رفيق · التوجيه")
                        .setMessage(prompt).setPositiveButton("متابعة الملاحة", null).show();
            }
            @Override public void read(String instruction) {
                if (sameNavigation(request)) speak(instruction);
            }
            // The navigator reports that it closed; state is cleared only if this request is still
            // the current one, so a newer navigation is not disturbed.
            @Override public void closed() {
                if (navigationRequest == request) {
                    activeNavigator = null;
                    navigationRequest = null;
                    navigationPermission = 0;
                    navigationGate.cancel();
                }
            }
        }, !request.phone.trim().isEmpty());
        // If showing the navigator throws, the whole navigation is cancelled and the map or hotel
        // card is suggested.
        try {
            navigator.show();
        } catch (RuntimeException preview) {
            cancelNavigation();
            toast("تعذر فتح التوجيه. استعمل الخريطة أو بطاقة عنوان الفندق.");
        }
    }

    public void offlineMapScreen() {
        new AlertDialog.Builder(activity)
                .setTitle(tr("خرائط محفوظة بدون إنترنت"))
                .setItems(new String[]{tr("مكة المكرمة"), tr("المدينة المنورة")}, (dialog, which) -> {
                    // The first item uses the Kaaba constants, and the second item uses the fixed
                    // coordinates written here.
                    double latitude = which == 0 ? PrayerTimes.KAABA_LAT : 24.467200;
                    double longitude = which == 0 ? PrayerTimes.KAABA_LNG : 39.611200;
                    showOfflineMap(latitude, longitude, which == 0 ? "المسجد الحرام" : "المسجد النبوي");
                })
                .setNegativeButton(tr("غلق"), null)
                .show();
    }

    @SuppressWarnings("MissingPermission")
    public void showOfflineMap(double latitude, double longitude, String title) {
        if (!valid(latitude, longitude)) {
            toast(tr("لا توجد إحداثيات مؤكدة لهذا المكان."));
            return;
        }
        OfflineMap map = new OfflineMap(activity);
        Dialog dialog = map.show(latitude, longitude, title, null);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean[] released = new boolean[]{false};
        LocationListener[] listener = new LocationListener[1];
        Runnable[] completeRelease = new Runnable[1];
        completeRelease[0] = () -> {
            if (released[0]) return;
            released[0] = true;
            if (manager != null && listener[0] != null) try { manager.removeUpdates(listener[0]); }
            catch (Exception ignored) {}
            map.close();
            deviceUi.remove(completeRelease[0]);
            cleaners.remove(completeRelease[0]);
        };
        dialog.setOnDismissListener(dismissed -> completeRelease[0].run());
        cleaners.add(completeRelease[0]);
        deviceUi.add(completeRelease[0]);
        // Without a location manager or a grant the map still opens, only without a position.
        if (manager == null || (!permitted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !permitted(Manifest.permission.ACCESS_COARSE_LOCATION))) return;
        listener[0] = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (!released[0]) map.updateLocation(location);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        // Each enabled provider first shows its cached fix and then updates every 3000 ms or 3 m;
        // GPS is skipped without fine permission.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!manager.isProviderEnabled(provider) ||
                        (provider.equals(LocationManager.GPS_PROVIDER) &&
                                !permitted(Manifest.permission.ACCESS_FINE_LOCATION))) continue;
                Location cached = manager.getLastKnownLocation(provider);
                if (cached != null) map.updateLocation(cached);
                manager.requestLocationUpdates(provider, 3000, 3, listener[0], Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
    }

    @SuppressWarnings("deprecation")
    public void scanner(TokenCallback callback) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        QrScanner.dismiss(activity);
        tokenCallback = callback;
        if (permitted(Manifest.permission.CAMERA) &&
                QrScanner.show(activity, token -> { if (tokenCallback != null) tokenCallback.onToken(token); },
                        () -> tokenCallback = null)) return;
        // Explain the camera permission before asking; the neutral button offers
        // an external reader or the attendance list instead.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                !permitted(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(activity)
                    .setTitle(tr("قارئ QR رفيق داخل التطبيق"))
                    .setMessage(tr("نحتاج الكاميرا لقراءة رمز الصعود فقط؛ لا تُحفظ أو تُرسل صور الكاميرا. تقدر تستعمل الإدخال اليدوي وقائمة الحضور بدون هذا الإذن."))
                    .setPositiveButton(tr("السماح بالكاميرا"), (dialog, which) -> {
                        try {
                            // The answer returns through onRequestPermissionsResult with
                            // CAMERA_PERMISSION, which reopens this method on a grant.
                            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                        } catch (RuntimeException unavailable) {
                            tokenCallback = null;
                            toast("الكاميرا غير متاحة. استعمل لصق الرمز الموقّع أو اختيار المعتمر من قائمة الحضور.");
                        }
                    })
                    .setNegativeButton(tr("إلغاء"), (dialog, which) -> tokenCallback = null)
                    .setOnCancelListener(dialog -> tokenCallback = null)
                    .setNeutralButton(tr(QrCodec.canScan(activity) ? "قارئ خارجي" : "قائمة الحضور"),
                            (dialog, which) -> {
                                if (QrCodec.canScan(activity)) {
                                    try {
                                        activity.startActivityForResult(QrCodec.scanIntent(), SCAN_REQUEST);
                                    } catch (RuntimeException unavailable) {
                                        tokenCallback = null;
                                        toast("تعذّر فتح قارئ QR؛ استعمل لصق الرمز أو قائمة الحضور.");
                                    }
                                } else {
                                    tokenCallback = null;
                                    toast("استعمل إدخال الرمز أو اختيار المعتمر من القائمة.");
                                }
                            }).show();
            return;
        }
        // Reached when the device reports no camera, or the in-app scanner did not open; an
        // external reader is then the only remaining option.
        if (!QrCodec.canScan(activity)) {
            tokenCallback = null;
            toast("الكاميرا غير متاحة. استعمل لصق الرمز الموقّع أو اختيار المعتمر من قائمة الحضور.");
            return;
        }
        try {
            activity.startActivityForResult(QrCodec.scanIntent(), SCAN_REQUEST);
        } catch (Exception failure) {
            tokenCallback = null;
            toast("تعذّر فتح قارئ QR؛ استعمل لصق الرمز أو قائمة الحضور.");
        }
    }

    /**
     * An open navigator restarts the gate so the flow can resume after the pause; the gate is then
     * suspended and capture, the scanner and dialogs are torn down.
     */
    public void pauseDeviceUi() {
        if (activeNavigator != null && navigationRequest != null)
            navigationGate.begin(navigationRequest.owner, SystemClock.elapsedRealtime());
        navigationGate.suspend();
        suspendNavigator();
        stopListening();
        QrScanner.dismiss(activity);
        // A snapshot is iterated because dismiss actions remove themselves from deviceUi while
        // they run; the list is cleared afterwards anyway.
        ArrayList<Runnable> snapshot = new ArrayList<>(deviceUi);
        for (Runnable dismiss : snapshot) try { dismiss.run(); } catch (Exception ignored) {}
        deviceUi.clear();
    }

    /**
     * The caller chooses the request code; onActivityResult routes only SCAN_REQUEST, so any other
     * code must be handled by the caller.
     */
    public void requestQrScan(int requestCode) {
        if (QrCodec.canScan(activity))
            activity.startActivityForResult(QrCodec.scanIntent(), requestCode);
        else toast("ثبّت قارئ QR متوافق أو استعمل قائمة الحضور/لصق الرمز.");
    }

    /**
     * Every SCAN_REQUEST result consumes the pending callback, including a cancelled scan, so a
     * second result cannot reuse it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SCAN_REQUEST) return false;
        if (resultCode == Activity.RESULT_OK && tokenCallback != null) {
            String token = QrCodec.result(data);
            // Never pass an empty scan result on as a token.
            if (token != null && !token.isEmpty()) tokenCallback.onToken(token);
            else toast("القارئ لم يرجع رمزاً.");
        }
        tokenCallback = null;
        return true;
    }

    public void togglePlaceAlerts() {
        // Flips the current setting, persists it in "device" preferences, and starts or stops the
        // place-alert service to match.
        boolean enabled = !NearbyPlaces.enabled(activity);
        activity.getSharedPreferences("device", Activity.MODE_PRIVATE).edit()
                .putBoolean("place_alerts", enabled).apply();
        if (enabled) NearbyPlacesService.startIfAllowed(activity);
        else NearbyPlacesService.stop(activity);
        toast(enabled
                ? "تنبيهات الأماكن تلقائية بعد السماح بالموقع"
                : "توقفت تنبيهات الأماكن القريبة");
    }

    public void prayerScreen() {
        String[] cities = {"مكة المكرمة", "المدينة المنورة"};
        new AlertDialog.Builder(activity).setTitle("مواقيت الصلاة الحسابية")
                .setItems(cities, (dialog, which) -> showPrayerCity(which == 0 ? "makkah" : "madinah"))
                .show();
    }

    /**
     * Builds the prayer dialog for one city; "simple_mode" also counts as senior mode, which
     * enlarges the text.
     */
    private void showPrayerCity(String city) {
        boolean dark = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dark", false);
        boolean senior = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior", false) ||
                activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("simple_mode", false);
        LinearLayout content = new LinearLayout(activity); content.setPadding(RafiqDesign.dp(activity, 18), RafiqDesign.dp(activity, 16), RafiqDesign.dp(activity, 18), RafiqDesign.dp(activity, 16));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(Localization.layoutDirection(activity));
        TextView notice = RafiqDesign.rawLabel(activity, PrayerTimes.disclaimer(), senior ? 17 : 14, RafiqDesign.muted(dark), false);
        content.addView(notice);
        Button silence = new Button(activity); silence.setText("إيقاف تنبيهات الصلاة"); RafiqDesign.button(silence, dark, false);
        silence.setOnClickListener(button -> { NotificationReceiver.cancelPrayers(activity); toast("توقفت تنبيهات الصلاة المحلية."); });
        LinearLayout.LayoutParams stopLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stopLayout.topMargin = RafiqDesign.dp(activity, 12);
        content.addView(silence, stopLayout);
        CheckBox ramadan = new CheckBox(activity); ramadan.setText("خيار رمضان: العشاء بعد المغرب بـ120 دقيقة"); ramadan.setTypeface(RafiqDesign.font(false)); ramadan.setTextSize(senior ? 17 : 14); ramadan.setTextColor(RafiqDesign.ink(dark)); ramadan.setPadding(0, RafiqDesign.dp(activity, 8), 0, RafiqDesign.dp(activity, 8));
        // The Ramadan option is stored in "device" preferences and changes the evening-time
        // calculation.
        ramadan.setChecked(activity.getSharedPreferences("device", Activity.MODE_PRIVATE).getBoolean("ramadan", false));
        content.addView(ramadan);
        TextView times = RafiqDesign.rawLabel(activity, "", senior ? 24 : 20, RafiqDesign.ink(dark), false); times.setPadding(RafiqDesign.dp(activity, 16), RafiqDesign.dp(activity, 14), RafiqDesign.dp(activity, 16), RafiqDesign.dp(activity, 14)); times.setLineSpacing(RafiqDesign.dp(activity, 8), 1.15f); times.setBackground(RafiqDesign.border(activity, RafiqDesign.soft(dark), RafiqDesign.stroke(dark), 22)); content.addView(times, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Recomputes today's times, with the date taken in the PrayerTimes.RIYADH zone, so the
        // schedule follows Saudi local dates and not the device's zone.
        Runnable refresh = () -> {
            StringBuilder output = new StringBuilder(PrayerTimes.cityName(city) + "\n" + LocalDate.now(PrayerTimes.RIYADH) + "\n");
            Map<String, Long> values = PrayerTimes.calculate(LocalDate.now(PrayerTimes.RIYADH), city, ramadan.isChecked());
            for (Map.Entry<String, Long> entry : values.entrySet()) output.append(entry.getKey()).append("    ").append(PrayerTimes.format(entry.getValue())).append("\n");
            times.setText(output.toString());
        };
        // Each toggle saves the choice and re-renders at once.
        ramadan.setOnCheckedChangeListener((button, checked) -> { activity.getSharedPreferences("device", Activity.MODE_PRIVATE).edit().putBoolean("ramadan", checked).apply(); refresh.run(); });
        refresh.run();
        ScrollView scrollView = new ScrollView(activity); scrollView.setFillViewport(true); scrollView.setVerticalScrollBarEnabled(false); scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The positive button schedules alerts for this city, and the neutral button opens Qibla
        // navigation.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(scrollView).setPositiveButton("تفعيل التنبيهات", (d, which) -> schedulePrayers(city)).setNeutralButton("القبلة", (d, which) -> showQibla()).setNegativeButton("غلق", null).show();
        RafiqDesign.polish(dialog, dark);
    }

    /**
     * On API 33 and later without notification permission it only requests the grant and asks the
     * user to try again; scheduling happens on a later call.
     */
    public void schedulePrayers(String city) {
        String message;
        if (Build.VERSION.SDK_INT >= 33 && !permitted(Manifest.permission.POST_NOTIFICATIONS)) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
            message = "اسمح بالإشعارات ثم فعّل تنبيهات الصلاة مجدداً.";
        } else {
            NotificationReceiver.schedulePrayers(activity, city);
            message = "فُعّلت تنبيهات حسابية محلية. يمكن أن يؤخرها توفير البطارية؛ أعد فتح التطبيق بعد إعادة تشغيل الهاتف.";
        }
        toast(message);
    }

    public void translationScreen() { showTranslator(); }

    /**
     * Builds the phrase and translation dialog: saved phrases filter as the user types or speaks,
     * and free-text translation runs through NativeTranslator.
     */
    public void showTranslator() {
        boolean dark = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dark", false);
        boolean senior = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior", false);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(24, 20, 24, 20);
        TextView hint = new TextView(activity); hint.setText("عبارات جاهزة محفوظة محلياً، مع القراءة والصوت حسب اللغات المثبتة. ترجمة نص حر تعمل إذا توفرت خدمة Android 12+ ونماذج اللغات على الجهاز. الكاميرا تحتاج OCR غير مضمّن؛ يمكن كتابة أو نطق عبارة والبحث في العبارات المتاحة."); hint.setTextSize(senior ? 18 : 13); hint.setTypeface(RafiqDesign.font(false)); panel.addView(hint);
        EditText input = new EditText(activity); input.setHint("ابحث بالعربية / English / Français"); input.setTextSize(senior ? 18 : 14); input.setTypeface(RafiqDesign.font(false)); input.setIncludeFontPadding(false); panel.addView(input);
        Button mic = new Button(activity); mic.setText("بحث بالصوت"); RafiqDesign.button(mic, dark, false); panel.addView(mic);
        LinearLayout languages = new LinearLayout(activity); Spinner source = new Spinner(activity); Spinner target = new Spinner(activity);
        String[] labels = {"العربية", "Français", "English"}; String[] codes = {"ar", "fr", "en"};
        source.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        target.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); target.setSelection(2);
        languages.addView(source, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        languages.addView(target, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); panel.addView(languages);
        Button translate = new Button(activity); translate.setText("ترجمة النص بخدمة Android المحلية"); RafiqDesign.button(translate, dark, true); panel.addView(translate);
        TextView result = new TextView(activity); result.setTextSize(senior ? 18 : 14); result.setTypeface(RafiqDesign.font(false)); panel.addView(result);
        Button speakIt = new Button(activity); speakIt.setText("استمع للترجمة"); RafiqDesign.button(speakIt, dark, false); speakIt.setEnabled(false); panel.addView(speakIt);
        // Holds the last successful translation and its language code, and the listen button reads
        // exactly that pair.
        String[] pendingSpeech = {"", "en"};
        speakIt.setOnClickListener(button -> speak(pendingSpeech[0], pendingSpeech[1]));
        // Results arriving after this helper is closed are ignored.
        translate.setOnClickListener(button -> {
            // Disables both buttons while the model check runs, so overlapping translations cannot
            // start.
            translate.setEnabled(false); speakIt.setEnabled(false); result.setText("جاري فحص نموذج الترجمة المحلي…");
            String targetCode = codes[target.getSelectedItemPosition()];
            NativeTranslator.translate(activity, codes[source.getSelectedItemPosition()], targetCode,
                    input.getText().toString(), (translated, failure) -> {
                if (closed) return;
                translate.setEnabled(true);
                // On failure the message is shown and the listen button stays disabled, so stale
                // text is never read.
                result.setText(failure == null ? translated : failure);
                if (failure == null) { pendingSpeech[0] = translated; pendingSpeech[1] = targetCode; speakIt.setEnabled(true); }
            });
        });
        ScrollView phraseScroll = new ScrollView(activity); LinearLayout phraseList = new LinearLayout(activity); phraseList.setOrientation(LinearLayout.VERTICAL); phraseScroll.addView(phraseList); panel.addView(phraseScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Phrases are loaded once per dialog; the render lambda below re-filters this same array.
        JSONArray phrases = loadPhrases();
        Runnable render = () -> {
            // Matching is a case-insensitive substring search over all three languages together;
            // an empty query shows every phrase.
            phraseList.removeAllViews(); String query = input.getText().toString().trim().toLowerCase(Locale.ROOT); int shown = 0;
            for (int index = 0; index < phrases.length(); index++) {
                JSONObject item = phrases.optJSONObject(index); if (item == null) continue;
                // Each language accepts either its short or its long key, so both phrase-file
                // shapes work.
                String ar = item.optString("ar", item.optString("arabic")); String en = item.optString("en", item.optString("english")); String fr = item.optString("fr", item.optString("french"));
                if (!query.isEmpty() && !(ar + " " + en + " " + fr).toLowerCase(Locale.ROOT).contains(query)) continue;
                shown++;
                TextView phrase = new TextView(activity); phrase.setText(ar + "\n" + en + "\n" + fr); phrase.setTextSize(senior ? 18 : 14); phrase.setTypeface(RafiqDesign.font(false)); phrase.setPadding(0, 20, 0, 8); phraseList.addView(phrase);
                // One button per language reads that language's text with its own code, bypassing
                // the automatic language guess.
                LinearLayout row = new LinearLayout(activity); for (String voiceLang : new String[]{"ar", "en", "fr"}) { Button button = new Button(activity); button.setText(voiceLang.equals("ar") ? "اقرأ العربية" : voiceLang.equals("en") ? "English" : "Français"); RafiqDesign.button(button, dark, false); String spoken = voiceLang.equals("ar") ? ar : voiceLang.equals("en") ? en : fr; button.setOnClickListener(clicked -> speak(spoken, voiceLang)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(RafiqDesign.dp(activity, 2), RafiqDesign.dp(activity, 4), RafiqDesign.dp(activity, 2), RafiqDesign.dp(activity, 4)); row.addView(button, params); } phraseList.addView(row);
            }
            // The "no match" notice appears only when the filter leaves nothing.
            if (shown == 0) { TextView noResult = new TextView(activity); noResult.setText("لا توجد عبارة مطابقة محفوظة. هذه ليست ترجمة آلية للنص الجديد؛ تواصل مع المرشد أو استخدم مزوّد ترجمة موثوقاً."); phraseList.addView(noResult); }
        };
        // Every keystroke re-renders the list.
        input.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void onTextChanged(CharSequence s, int a, int b, int c) { render.run(); } @Override public void afterTextChanged(Editable s) {} });
        // Voice search uses the language of the source spinner, mapped to a recognition tag; the
        // recognized text replaces the query.
        mic.setOnClickListener(button -> listen(codes[source.getSelectedItemPosition()].equals("fr") ? "fr-FR" : codes[source.getSelectedItemPosition()].equals("en") ? "en-US" : "ar-DZ", text -> { input.setText(text); render.run(); }));
        // The dialog is shown before its window is resized to full width and 90% of the screen
        // height.
        render.run(); Dialog dialog = new Dialog(activity); dialog.setContentView(panel); dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9));
        // close dismisses the translator through cleaners; a dismissal by the user removes that
        // entry.
        Runnable dismissTranslator = dialog::dismiss; cleaners.add(dismissTranslator); dialog.setOnDismissListener(dismissed -> cleaners.remove(dismissTranslator));
    }

    /**
     * Accepts either a top-level array or an object with a "phrases" array; a missing file,
     * invalid JSON or any other shape yields an empty array.
     */
    private JSONArray loadPhrases() {
        try (InputStream stream = activity.getAssets().open("phrases.json")) { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count; while ((count = stream.read(buffer)) != -1) bytes.write(buffer, 0, count); Object parsed = new JSONTokener(bytes.toString("UTF-8")).nextValue(); if (parsed instanceof JSONArray) return (JSONArray) parsed; if (parsed instanceof JSONObject) return ((JSONObject) parsed).optJSONArray("phrases") == null ? new JSONArray() : ((JSONObject) parsed).optJSONArray("phrases"); } catch (Exception ignored) {} return new JSONArray();
    }

    // --- Live in-app notification polling.
    public interface NotificationListener { void onSnapshot(JSONObject payload); }
    /**
     * Only one listener is kept; close sets it to null.
     */
    public void setNotificationListener(NotificationListener listener) { notificationListener = listener; }
    /**
     * The pollEnabled guard prevents stacking a second polling loop, and the generation bump
     * discards responses from any earlier loop.
     */
    public void startNotificationPolling() {
        if (closed || pollEnabled) return;
        pollEnabled = true;
        pollGeneration++;
        main.post(poll);
    }
    /**
     * The generation bump makes a response still in flight fail its stillActive check, and the
     * in-flight client is closed.
     */
    public void stopNotificationPolling() {
        pollEnabled = false; pollGeneration++; main.removeCallbacks(poll);
        if (foregroundPoll != null) { foregroundPoll.close(); foregroundPoll = null; }
    }

    /**
     * Fetches, then reschedules itself every 45 seconds; the rescheduling also happens when the
     * fetch is skipped because one is already running.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!pollEnabled || closed) return;
            fetchForegroundNotifications();
            main.postDelayed(this, 45000);
        }
    };

    /**
     * Snapshots the session, account and generation before requesting; a missing session or
     * account skips the fetch.
     */
    private void fetchForegroundNotifications() {
        if (closed || !pollEnabled || foregroundPoll != null) return;
        ApiClient client = new ApiClient(activity);
        String originSession = client.sessionKey();
        String originAccount = deviceAccount();
        final int originPoll = pollGeneration;
        if (originSession.isEmpty() || originAccount.isEmpty()) { client.close(); return; }
        foregroundPoll = client;
        client.get("notifications", (payload, failure) -> {
            // The in-flight slot is freed before the staleness check, so the next poll can start
            // even if this response is discarded.
            if (foregroundPoll == client) foregroundPoll = null;
            // The result is used only if polling is still on, in the same generation, and the
            // account and session are unchanged; otherwise it is dropped.
            boolean stillActive = !closed && pollEnabled && originPoll == pollGeneration &&
                    originAccount.equals(deviceAccount()) && originSession.equals(client.sessionKey());
            client.close();
            if (!stillActive || failure != null || payload == null) return;
            NotificationReceiver.showServerNotifications(activity, payload.optJSONArray("items"));
            if (notificationListener != null) notificationListener.onSnapshot(payload);
        });
    }

    /** Polls notifications without an activity instance. */
    static void pollNotifications(Context context) {
        ApiClient client = new ApiClient(context);
        if (!client.hasSession()) { client.close(); return; }
        client.get("notifications", (payload, failure) -> {
            if (failure == null && payload != null) NotificationReceiver.showServerNotifications(context, payload.optJSONArray("items"));
            client.close();
        });
    }

    /**
     * Marks the helper closed early, so later toasts and callbacks are suppressed, then tears down
     * navigation, dialogs, polling, cleaners and speech engines, and finally clears every message
     * left on the main handler.
     */
    public void close() {
        if (serverVoice != null) serverVoice.close();
        closed = true; tokenCallback = null; notificationListener = null; cancelNavigation(); pauseDeviceUi(); stopNotificationPolling();
        for (Runnable cleaner : cleaners) try { cleaner.run(); } catch (Exception ignored) {}
        cleaners.clear();
        if (speech != null) { speech.cancel(); speech.destroy(); speech = null; }
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        main.removeCallbacksAndMessages(null);
    }

    /**
     * One navigation attempt. Null text becomes "", camera may be downgraded along the way, and
     * the asked flags limit each permission prompt to once per request.
     */
    private static final class NavigationRequest {
        final double lat; final double lng; final String title; final String address;
        final String phone; boolean camera; final String owner; final String publicScope;
        boolean locationAsked, cameraAsked;

        NavigationRequest(double latitude, double longitude, String navigationTitle,
                          String navigationAddress, String navigationPhone,
                          boolean cameraEnabled, String navigationOwner, String scope) {
            lat = latitude; lng = longitude; title = navigationTitle == null ? "" : navigationTitle;
            address = navigationAddress == null ? "" : navigationAddress;
            phone = navigationPhone == null ? "" : navigationPhone;
            camera = cameraEnabled; owner = navigationOwner; publicScope = scope;
        }
    }

    /**
     * Groups the on-device recognizer calls, which Android provides from API level 31.
     */
    private static final class SpeechApi31 {
        static boolean available(Context context) { return SpeechRecognizer.isOnDeviceRecognitionAvailable(context); }
        static SpeechRecognizer create(Context context) { return SpeechRecognizer.createOnDeviceSpeechRecognizer(context); }
    }
}

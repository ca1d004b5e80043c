/*
 * Builds a modal setup dialog over a host Activity and walks the user through runtime permission
 * prompts for location, notifications, microphone and camera. It also collects a location-sharing
 * consent and a senior-mode choice. Prompts are chained: nextPermission asks for the first missing
 * permission not yet asked, the host forwards the result to onRequestPermissionsResult, and that
 * posts nextPermission again while sequence is set. A background-sharing flow reuses this chain
 * but stops after location and notifications, and it may detour to the device location settings
 * before resuming through onHostResume. A TextToSpeech instance is probed for Arabic, and refresh
 * rebuilds every status text from live state. Finishing or cancelling closes everything and
 * reports the choices once through Callback.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** One tidy setup surface for consent, voice, camera, notifications and accessibility. */
public final class DeviceSetup {
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult and onActivityResult
     * compare against them to decide whether a result belongs here. REQUEST_TTS_CHECK is matched
     * only in onActivityResult, where a match re-probes the Arabic voice.
     */
    public static final int REQUEST_LOCATION = 7301;
    public static final int REQUEST_NOTIFICATIONS = 7302;
    public static final int REQUEST_MICROPHONE = 7303;
    public static final int REQUEST_TTS_CHECK = 7304;
    public static final int REQUEST_CAMERA = 7305;
    /**
     * Runtime permission name held as a string literal; it is checked only when SDK_INT is 33 or
     * higher.
     */
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * Invoked at most once, from finish. On accept it receives the checkbox states; on skip or
     * cancel it receives the constructor's initial values.
     */
    public interface Callback {
        void onDone(boolean sharePermitted, boolean seniorMode);
    }

    private final Activity activity;
    private final Callback callback;
    /**
     * Main-looper handler for posted chain steps and TTS callbacks. close removes all of its
     * pending messages, so nothing posted here runs after closing.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * initialSenior fixes text sizes and minimum heights when the views are built. Ticking the
     * senior checkbox later only changes the value reported to the callback; it does not resize
     * the open dialog.
     */
    private final boolean initialSenior;
    private final boolean initialSharing;
    private Dialog dialog;
    private TextView status;
    private TextView locationStatus;
    private TextView notificationStatus;
    private Button activateButton;
    private Button microphoneButton;
    private CheckBox voiceChoice;
    private CheckBox cameraChoice;
    private CheckBox senior;
    private CheckBox sharing;
    private TextToSpeech tts;
    private ServerVoice voicePreview;
    /**
     * Each asked flag stops the chain from re-prompting a permission the user just answered.
     * backgroundPermissions resets the location and notification flags. The microphone and camera
     * flags are never reset, so the chain prompts for each of those at most once per instance.
     */
    private boolean askedLocation;
    private boolean askedNotifications;
    private boolean askedMicrophone;
    private boolean askedCamera;
    /**
     * sequence is true while a permission result should advance the chain. waiting is true while a
     * system prompt is outstanding; it disables the activate button and blocks starting another
     * request.
     */
    private boolean sequence;
    private boolean waiting;
    /**
     * ttsReady is set only when TTS initialisation reports SUCCESS; after that, every refresh
     * re-queries Arabic availability.
     */
    private boolean ttsReady;
    /**
     * closed is terminal: once close sets it, every entry point returns early and show refuses to
     * rebuild. skipped records that finish ran with accepted false.
     */
    private boolean closed;
    private boolean skipped;
    // State of the background-sharing permission flow.
    private boolean backgroundSequence;
    /**
     * waitingForGps is set only when the user chooses to open location settings from the GPS
     * prompt, and onHostResume consumes it. backgroundAccepted is set only on the success path of
     * finishBackground.
     */
    private boolean waitingForGps;
    private boolean backgroundAccepted;
    /**
     * Integer.MIN_VALUE means not yet known. It is displayed as still checking.
     */
    private int arabicVoice = Integer.MIN_VALUE;

    /**
     * Only stores its arguments; no view or TTS instance exists until show runs.
     */
    public DeviceSetup(Activity activity, boolean initialSenior, boolean initialSharing, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        this.initialSenior = initialSenior;
        this.initialSharing = initialSharing;
    }

    /**
     * True only after the background flow ended with a location permission granted and a location
     * provider enabled.
     */
    public boolean startedBackground() {
        return backgroundAccepted;
    }

    /**
     * Also returns false once closed, even if the dialog has not finished dismissing.
     */
    public boolean isShowing() { return dialog != null && dialog.isShowing() && !closed; }
    public boolean wasSkipped() { return skipped; }

    /**
     * Returns early when already closed, when the activity is finishing, or when the dialog is
     * already up. It builds the whole view tree, shows the dialog and then sizes its window. It
     * starts the voice probe and calls refresh last, because refresh needs the status views
     * assigned above.
     */
    public void show() {
        if (closed || activity.isFinishing() || isShowing()) return;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without this RTL would be a style-only illusion in the modal surfaces.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(Localization.layoutDirection(activity));
        root.setBackground(RafiqDesign.shape(activity, -460812, 26));

        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(false);
        // A stable vertical inset prevents senior-mode text from touching rounded borders.
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(20), dp(18), dp(10));
        scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // The scroller gets zero height with weight 1, so it takes the leftover space and the
        // footer added below stays visible.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(dp(18), dp(18), dp(18), dp(18));
        hero.setBackground(RafiqDesign.gradient(activity, -13223120, -9083315, 22));
        hero.addView(label("رفيق جاهز يرافقك", initialSenior ? 27 : 20, Color.WHITE, true));
        TextView heroNote = label("دقيقة واحدة باش يكون كلش واضح وساهل.", initialSenior ? 19 : 14, -988192, false);
        heroNote.setPadding(0, dp(10), 0, 0);
        hero.addView(heroNote);
        content.addView(hero);

        LinearLayout permissions = card(content, "رفيق معاك حتى والشاشة مغلقة", "shield");
        TextView copy = label(
                "بعد موافقتك، يستمر إرسال موقعك للمرشد والإدارة ومتابعة تنبيهات الرحلة مع إشعار ظاهر. "
                        + "تستطيع إيقاف مشاركة الموقع في أي وقت.", initialSenior ? 18 : 13, -13817309, false);
        permissions.addView(copy);
        // Entry to the background-sharing flow; see beginBackground.
        permissions.addView(button("تشغيل رفيق في الخلفية", true, this::beginBackground), buttonParams());

        LinearLayout location = card(content, "الموقع والإشعارات", "pin");
        TextView locationCopy = label("الموقع يساعدك ترجع للفندق وينبّهك تلقائيًا عند الاقتراب من أماكن الدليل، "
                + "بفحص محلي دون إرساله. الإشعارات تنبّهك بالأذان والدعاء ورسائل الفوج. Android يطلب موافقتك لكل إذن.",
                initialSenior ? 19 : 14, -13817309, false);
        location.addView(locationCopy);
        // Both status labels start empty; the refresh at the end of show fills them.
        locationStatus = label("", initialSenior ? 17 : 14, -8817298, false);
        locationStatus.setPadding(0, dp(12), 0, dp(4));
        location.addView(locationStatus);
        notificationStatus = label("", initialSenior ? 17 : 14, -8817298, false);
        location.addView(notificationStatus);
        // refresh disables and dims this button while a prompt is pending.
        activateButton = button("فعّل خدمات رفيق خطوة بخطوة", true, this::activateEssentials);
        location.addView(activateButton, buttonParams());
        // Opens location settings directly without setting waitingForGps, so returning from here
        // does not resume the background flow.
        addSecondary(location, "تشغيل GPS", () -> open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        addSecondary(location, "إعدادات الإشعارات", this::openNotifications);
        sharing = new CheckBox(activity);
        sharing.setText(tr("أوافق على مشاركة موقعي مع مرشد فوجي والإدارة"));
        sharing.setTextSize(initialSenior ? 20 : 14);
        sharing.setTextColor(-13817309);
        sharing.setButtonTintList(ColorStateList.valueOf(-9083315));
        // The state of this box at finish(true) becomes shareChoice. When it is already ticked,
        // beginBackground skips its consent dialog.
        sharing.setChecked(initialSharing);
        // Modern CheckBox carries a 48dp minimum height; remove its hidden lead space.
        sharing.setMinHeight(0);
        // The first call clears TextView's own minimum height. The second sets the View minimum:
        // 56dp in senior mode, 40dp otherwise.
        sharing.setMinimumHeight(dp(initialSenior ? 56 : 40));
        location.addView(sharing, new LinearLayout.LayoutParams(-1, -2));
        TextView shareExplainer = label("اختياري. أثناء التفعيل يُرسل الموقع ودقته والبطارية لمسؤولي فوجك، "
                + "مع إشعار ظاهر. تقدر توقفها من رفيق في أي وقت. إذن موقع الهاتف وحده ما يشاركش موقعك. بعد موافقتك تُستأنف "
                + "المشاركة عند فتح رفيق؛ الاستئناف بعد تشغيل الهاتف يحتاج إذن الموقع طوال الوقت.",
                initialSenior ? 16 : 13, -8817298, false);
        shareExplainer.setPadding(0, dp(2), 0, 0);
        location.addView(shareExplainer);
        location.addView(button("استمرار المشاركة بعد تشغيل الهاتف", false,
                () -> LocationContinuity.explainBackground(activity)), buttonParams());

        LinearLayout arabic = card(content, "إعداد سريع للصوت والكاميرا", "spark");
        TextView arabicCopy = label("زر واحد يفتح أذونات Android بالتتابع. يمكنك رفض أي إذن ومتابعة بقية الإعداد. "
                + "لا يبدأ تسجيل أو تصوير بمجرد منح الإذن.", initialSenior ? 19 : 14, -13817309, false);
        arabic.addView(arabicCopy);
        // Checked choices define which permissions this one guided flow requests.
        voiceChoice = new CheckBox(activity);
        voiceChoice.setText(tr("تهيئة الميكروفون عند استعمال يا رفيق"));
        // Both choices start ticked, so the chain asks for microphone and camera unless the user
        // unticks them before starting it.
        voiceChoice.setChecked(true);
        voiceChoice.setTextSize(initialSenior ? 18 : 13);
        voiceChoice.setTypeface(RafiqDesign.font(false));
        arabic.addView(voiceChoice);
        cameraChoice = new CheckBox(activity);
        cameraChoice.setText(tr("تهيئة الكاميرا للملاحة وترجمة اللافتات"));
        cameraChoice.setChecked(true);
        cameraChoice.setTextSize(initialSenior ? 18 : 13);
        cameraChoice.setTypeface(RafiqDesign.font(false));
        arabic.addView(cameraChoice);
        TextView cameraHelp = label("خرائط وسط مكة والمدينة محمّلة داخل التطبيق وتفتح دون إنترنت. الترجمة والذكاء الاصطناعي عبر المزود يحتاجان إنترنت.",
                initialSenior ? 18 : 13, -8817298, false);
        arabic.addView(cameraHelp);
        LinearLayout assistant = card(content, "المساعد والصوت", "spark");
        TextView assistantCopy = label("المساعد الكتابي داخل رفيق جاهز. الصوت يحتاج خدمة صوت ولغة عربية في هاتفك؛ فعّلهم هنا بسهولة، أو واصل بالكتابة.", initialSenior ? 19 : 14, -13817309, false);
        assistant.addView(assistantCopy);
        // Placeholder until refresh replaces it with the three-line recognition, voice and
        // microphone summary.
        status = label("جاري فحص الصوت…", initialSenior ? 17 : 14, -8817298, false);
        status.setPadding(0, dp(12), 0, dp(4));
        assistant.addView(status);
        // refresh changes this label once the microphone is granted; a press then leads to app
        // settings through requestMicrophone.
        microphoneButton = button("السماح بالميكروفون للصوت", false, this::requestMicrophone);
        assistant.addView(microphoneButton, buttonParams());

        LinearLayout voiceOptions = new LinearLayout(activity);
        voiceOptions.setOrientation(LinearLayout.VERTICAL);
        // Hidden at first; the button below flips it between GONE and VISIBLE on each press.
        voiceOptions.setVisibility(View.GONE);
        assistant.addView(button("إعداد الصوت واللغة العربية", false, () -> voiceOptions.setVisibility(
                voiceOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)), buttonParams());
        assistant.addView(voiceOptions, new LinearLayout.LayoutParams(-1, -2));
        addSecondary(voiceOptions, "إعداد خدمة التعرّف على الكلام", () ->
                open(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)));
        addSecondary(voiceOptions, "اختيار الصوت واللغة العربية", () ->
                open(new Intent("com.android.settings.TTS_SETTINGS")));
        addSecondary(voiceOptions, "تنزيل بيانات الصوت إذا ناقصة", () ->
                open(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)));
        // Plays a sample through ServerVoice, not through the probed TextToSpeech.
        addSecondary(voiceOptions, "جرّب قراءة عبارة", this::tryArabicVoice);

        LinearLayout access = card(content, "راحة في الاستعمال", "profile");
        senior = new CheckBox(activity);
        senior.setText(tr("وضع كبار السن — خط كبير وأزرار واضحة"));
        senior.setTextSize(initialSenior ? 21 : 14);
        senior.setTextColor(-13817309);
        senior.setButtonTintList(ColorStateList.valueOf(-9083315));
        senior.setChecked(initialSenior);
        senior.setMinHeight(0);
        senior.setMinimumHeight(dp(initialSenior ? 60 : 40));
        access.addView(senior, new LinearLayout.LayoutParams(-1, -2));
        access.addView(label("تقدر تبدّل هاذ الإعدادات من التطبيق في أي وقت.", initialSenior ? 17 : 14,
                -8817298, false));

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(18), dp(8), dp(18), dp(14));
        // The primary button reports the checkbox states. The secondary button reports the initial
        // values and marks the setup as skipped.
        footer.addView(button("ابدأ مع رفيق", true, () -> finish(true)), buttonParams());
        footer.addView(button("نكمل الإعداد لاحقاً", false, () -> finish(false)), buttonParams());
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        // Back press or an outside tap cancels the dialog and is treated like the skip button.
        dialog.setOnCancelListener(ignored -> finish(false));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is min(screen width − 20dp, 540dp). At density 3 on a 1080px screen, that is
            // min(1080 − 60, 1620) = 1020px. Height is 91% of the display, so 2400px becomes
            // 2184px. These values are applied after show.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(20), dp(540)),
                    Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.91f));
            window.setGravity(Gravity.CENTER);
        }
        // TTS initialisation is asynchronous, so this refresh shows the checking state until the
        // init callback posts another refresh.
        inspectVoice();
        refresh();
    }

    /**
     * Rebuilds every status text and button state from live permission and service checks. It does
     * nothing before show has built the views or after close.
     */
    public void refresh() {
        if (closed || locationStatus == null) return;
        if (ttsReady && tts != null) {
            // If the query throws, arabicVoice keeps its previous value.
            try { arabicVoice = tts.isLanguageAvailable(new Locale("ar")); }
            catch (Exception ignored) { }
        }
        boolean fine = permitted(android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = permitted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine takes precedence over coarse. For example, coarse granted with GPS off gives the
        // coarse text followed by the prompt to enable GPS.
        String location = fine ? "الموقع الدقيق: مسموح" : coarse ? "الموقع التقريبي: مسموح" : "الموقع: الإذن غير مفعّل";
        locationStatus.setText(tr(location) + tr(locationEnabled() ? " • GPS مفعّل" : " • فعّل خدمة الموقع GPS"));
        notificationStatus.setText(tr(notificationsEnabled()
                ? "الإشعارات: مفعّلة" : "الإشعارات: تحتاج موافقتك أو تفعيلها من الإعدادات"));
        // Disabled at half alpha while waiting, so a second chain cannot start over a pending
        // prompt.
        activateButton.setEnabled(!waiting);
        activateButton.setAlpha(waiting ? .5f : 1f);
        activateButton.setText(tr("فعّل خدمات رفيق خطوة بخطوة"));
        microphoneButton.setText(tr(permitted(android.Manifest.permission.RECORD_AUDIO)
                ? "الميكروفون مسموح — راجع الإعدادات" : "السماح بالميكروفون للصوت"));
        String service = recognitionAvailable() ? "التعرّف على الكلام: متوفر" : "التعرّف على الكلام: خدمة غير متوفرة";
        // Integer.MIN_VALUE is the starting value and the fallback on errors, and it shows as still
        // checking. Any non-negative value from isLanguageAvailable shows Arabic as available.
        String voice = arabicVoice == Integer.MIN_VALUE ? "الصوت العربي: جاري الفحص" : arabicVoice >= 0
                ? "الصوت العربي: متوفر" : "الصوت العربي: يحتاج تثبيت اللغة أو خدمة صوت";
        status.setText(tr(service) + "\n" + tr(voice) + "\n" + tr("الميكروفون: ") + tr(permitted(android.Manifest.permission.RECORD_AUDIO)
                ? "مسموح" : "اختياري، يستعمل عند ضغطك على زر الصوت"));
    }

    /**
     * Ignored while closed, while a prompt is pending, or while waiting for the user to return
     * from GPS settings. A ticked sharing box goes straight to the permission flow. Otherwise a
     * consent dialog is shown: its positive button ticks the box and starts the flow, and its
     * negative button leaves the box unticked and does nothing else.
     */
    private void beginBackground() {
        if (closed || waiting || waitingForGps) return;
        if (sharing != null && sharing.isChecked()) {
            backgroundPermissions();
            return;
        }
        AlertDialog consent = new AlertDialog.Builder(activity)
                .setTitle(tr("تشغيل رفيق في الخلفية"))
            .setMessage(tr("بالموافقة، تشارك موقعك ودقته والبطارية مع مرشد فوجك والإدارة أثناء الرحلة، حتى مع غلق الواجهة. "
                + "يظهر إشعار للمشاركة ويمكنك إيقافها. لا يبدأ تسجيل صوت أو تصوير. "
                + "تقدر تستعمل التطبيق دون مشاركة الموقع."))
                .setPositiveButton(tr("أوافق، تشغيل"), (d, w) -> {
                    // The consent dialog can outlive close, so a late tap must not restart
                    // anything.
                    if (closed) return;
                    sharing.setChecked(true);
                    backgroundPermissions();
                })
                .setNegativeButton(tr("لاحقًا"), null)
                .create();
        consent.show();
        RafiqDesign.polish(consent, false);
    }

    /**
     * Resets only the location and notification flags, so each background attempt can prompt for
     * those two again. The chain stops before microphone and camera in this mode.
     */
    private void backgroundPermissions() {
        if (closed || waiting) return;
        backgroundSequence = true;
        askedLocation = false;
        askedNotifications = false;
        sequence = true;
        nextPermission();
    }

    /**
     * The host calls this when it resumes. refresh runs first so the statuses reflect changes made
     * in system settings. The rest acts only after a GPS detour and clears waitingForGps so a
     * second resume does nothing more.
     */
    public void onHostResume() {
        refresh();
        if (closed || !waitingForGps) return;
        waitingForGps = false;
        // nextPermission is posted rather than called directly. askedLocation and
        // askedNotifications are still set, so it goes straight to finishBackground without
        // prompting again.
        if (locationEnabled() && backgroundSequence) {
            main.post(this::nextPermission);
        } else {
            // Location is still off, or the flow was dropped, so both flow flags are cleared and
            // sharing stays unstarted.
            backgroundSequence = false;
            sequence = false;
            toast("GPS ما زال متوقفًا. يمكنك تشغيله لاحقًا؛ لم نبدأ مشاركة الموقع.");
        }
    }

    /**
     * Three outcomes: no location permission ends the flow with a toast; permission with every
     * provider off shows the GPS prompt; permission with a provider on accepts and closes setup.
     */
    private void finishBackground() {
        if (!canLocate()) {
            backgroundSequence = false;
            sequence = false;
            refresh();
            toast("لم يُسمح بالموقع. افتح أذونات رفيق إذا أردت تشغيل المشاركة، أو واصل دونها.");
            return;
        }
        // GPS is off, so sequence is cleared and a late permission result cannot move the flow
        // forward. The flow resumes only through waitingForGps in onHostResume.
        if (!locationEnabled()) {
            sequence = false;
            AlertDialog gps = new AlertDialog.Builder(activity)
                    .setTitle(tr("فعّل موقع الهاتف"))
                    .setMessage(tr("فعّل GPS ثم ارجع إلى رفيق. نكمل التشغيل تلقائيًا بعد رجوعك."))
                    .setPositiveButton(tr("تشغيل GPS"), (d, w) -> {
                        if (closed) return;
                        waitingForGps = true;
                        open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .setNegativeButton(tr("لاحقًا"), (d, w) -> backgroundSequence = false)
                    .create();
            // Back press on the GPS prompt also clears waitingForGps, so a later resume does not
            // continue the flow.
            gps.setOnCancelListener(d -> {
                backgroundSequence = false;
                waitingForGps = false;
            });
            gps.show();
            RafiqDesign.polish(gps, false);
            return;
        }
        // Set before finish(true), so startedBackground already reads true when the callback
        // runs.
        backgroundAccepted = true;
        sequence = false;
        backgroundSequence = false;
        // Close setup as accepted.
        finish(true);
    }

    /**
     * Tries the standard recognizer check first, then on-device recognition on API 31 and higher.
     * A RuntimeException from either check is reported as unavailable.
     */
    private boolean recognitionAvailable() {
        try {
            if (SpeechRecognizer.isRecognitionAvailable(activity)) return true;
            if (Build.VERSION.SDK_INT >= 31) return Recognition31.available(activity);
            return false;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Holds the API-31-only call in its own class, which is reached only after the SDK check.
     */
    private static final class Recognition31 {
        static boolean available(Context context) {
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
        }
    }

    /**
     * Either location grade is enough for sharing to proceed.
     */
    public boolean canLocate() {
        return permitted(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || permitted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    private boolean permitted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean notificationsEnabled() {
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 33 there is no runtime notification permission, so only the app-level switch
        // counts. A null manager counts as enabled. On API 34, a granted permission with
        // notifications switched off for the app gives false.
        return (Build.VERSION.SDK_INT < 33 || permitted(NOTIFICATIONS))
                && (manager == null || manager.areNotificationsEnabled());
    }

    private boolean locationEnabled() {
        // GPS/network location is a device service, separate from the app permission.
        try {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Host entry point. It starts the chain only when location or notifications are missing, and
     * once started the chain may also prompt for microphone and camera.
     */
    public void requestMissingEssentials() {
        if (!canLocate() || !notificationsEnabled()) activateEssentials();
    }

    /**
     * Does not reset the asked flags. A second press skips everything already asked and, if
     * nothing is left, ends at once with the completion toast.
     */
    private void activateEssentials() {
        if (closed || waiting) return;
        sequence = true;
        nextPermission();
    }

    /**
     * Performs one step per call, in this order: location, then a background stop if location was
     * refused, then notifications on API 33 and higher, then the background finish, then
     * microphone and camera if ticked, then the end. Each request returns at once and
     * onRequestPermissionsResult posts the next step. Example: on API 33 with location granted,
     * notifications missing and the microphone ticked but missing, the first call asks for
     * notifications, the next asks for the microphone, then the camera if ticked and missing, then
     * the toast.
     */
    private void nextPermission() {
        if (closed) return;
        if (!canLocate() && !askedLocation) {
            askedLocation = true;
            // Fine and coarse are requested together; granting only coarse still satisfies
            // canLocate.
            request(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        // In the background flow, a location refusal ends the flow at once and never goes on to
        // the notification prompt. finishBackground then reports that sharing was not started.
        if (backgroundSequence && !canLocate()) {
            finishBackground();
            return;
        }
        // askedNotifications prevents an endless loop when the user refuses.
        if (Build.VERSION.SDK_INT >= 33 && !permitted(NOTIFICATIONS) && !askedNotifications) {
            askedNotifications = true;
            request(new String[]{NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
            return;
        }
        if (backgroundSequence) {
            finishBackground();
            return;
        }
        if (voiceChoice != null && voiceChoice.isChecked()
                && !permitted(android.Manifest.permission.RECORD_AUDIO) && !askedMicrophone) {
            askedMicrophone = true;
            request(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
            return;
        }
        if (cameraChoice != null && cameraChoice.isChecked()
                && !permitted(android.Manifest.permission.CAMERA) && !askedCamera) {
            askedCamera = true;
            request(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        // End of the chain: clearing sequence means later permission results no longer advance
        // anything.
        sequence = false;
        refresh();
        toast("اكتملت خطوات الأذونات. يمكنك تفعيل أي إذن مرفوض لاحقاً من إعدادات رفيق.");
    }

    /**
     * Goes to app settings instead of prompting when the permission is already granted, or when it
     * was asked before and the system no longer offers a rationale. It does not set sequence, so
     * its result only refreshes the screen unless a chain is already running.
     */
    private void requestMicrophone() {
        if (waiting || closed) return;
        if (permitted(android.Manifest.permission.RECORD_AUDIO) ||
                (askedMicrophone && !activity.shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO))) {
            openAppSettings();
            return;
        }
        askedMicrophone = true;
        request(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }

    /**
     * waiting is set and shown before the system call, so the activate button is already disabled.
     * If the call throws, both waiting and sequence are cleared, which abandons the chain.
     */
    private void request(String[] permissions, int code) {
        waiting = true;
        refresh();
        try { activity.requestPermissions(permissions, code); }
        catch (Exception rejected) {
            waiting = false;
            sequence = false;
            refresh();
            toast("تعذر فتح طلب الإذن. استعمل إعدادات التطبيق.");
        }
    }

    /**
     * Returns false for foreign codes so the host can handle them, and true for these codes even
     * after close. It ignores the grant results, because nextPermission re-reads the live
     * permission state. The next step is posted rather than called, so it runs after this callback
     * returns.
     */
    public boolean onRequestPermissionsResult(int code) {
        if (code != REQUEST_LOCATION && code != REQUEST_NOTIFICATIONS
                && code != REQUEST_MICROPHONE && code != REQUEST_CAMERA) return false;
        if (closed) return true;
        waiting = false;
        refresh();
        if (sequence) main.post(this::nextPermission);
        return true;
    }

    public boolean onActivityResult(int code, int result, Intent data) {
        if (code != REQUEST_TTS_CHECK) return false;
        // Re-probes the voice only while open; the code is claimed either way.
        if (!closed) { inspectVoice(); refresh(); }
        return true;
    }

    /**
     * If a TTS instance exists, it re-queries Arabic on the main looper. Otherwise it creates one,
     * and the init listener posts its work to the main looper. A failed init leaves ttsReady false
     * and arabicVoice at MIN_VALUE, and so does a constructor that throws.
     */
    private void inspectVoice() {
        if (closed) return;
        if (tts != null) {
            main.post(() -> {
                if (closed) return;
                try { arabicVoice = tts.isLanguageAvailable(new Locale("ar")); }
                catch (Exception unusable) { arabicVoice = Integer.MIN_VALUE; }
                refresh();
            });
            return;
        }
        try {
            tts = new TextToSpeech(activity.getApplicationContext(), result -> main.post(() -> {
                if (closed) return;
                ttsReady = result == TextToSpeech.SUCCESS;
                // Any outcome other than SUCCESS, or a query that throws, falls back to the
                // checking value.
                try { arabicVoice = result == TextToSpeech.SUCCESS && tts != null
                        ? tts.isLanguageAvailable(new Locale("ar")) : Integer.MIN_VALUE; }
                catch (Exception unusable) { arabicVoice = Integer.MIN_VALUE; }
                refresh();
            }));
        } catch (Exception unavailable) {
            arabicVoice = Integer.MIN_VALUE;
            refresh();
        }
    }

    private void tryArabicVoice() {
        // Closes any earlier preview first, so only one plays at a time; close releases the last
        // one.
        if (voicePreview != null) voicePreview.close();
        voicePreview = new ServerVoice(activity);
        voicePreview.speak("مرحبًا بك مع رفيق. نرافقك في كل خطوة لأداء مناسكك.", "ar", null);
    }

    private void openNotifications() {
        // The package extra points the settings screen at this app's own notification page.
        open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    private void openAppSettings() {
        open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * A missing handler or a SecurityException becomes a toast instead of a crash. Nothing opens
     * after close.
     */
    private void open(Intent intent) {
        if (closed) return;
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException | SecurityException unavailable) {
            toast("هاذ الإعداد غير متوفر مباشرة. افتح إعدادات الهاتف ثم إعدادات رفيق.");
        }
    }

    /**
     * Runs once. Since && binds tighter than ?:, the condition is (accepted && box exists). So
     * finish(false) with sharing ticked still reports initialSharing. close runs before the
     * callback, so the callback already sees isShowing as false.
     */
    private void finish(boolean accepted) {
        if (closed) return;
        skipped = !accepted;
        boolean shareChoice = accepted && sharing != null ? sharing.isChecked() : initialSharing;
        boolean seniorChoice = accepted && senior != null ? senior.isChecked() : initialSenior;
        close();
        if (callback != null) callback.onDone(shareChoice, seniorChoice);
    }

    /**
     * The voice preview is released even on a repeated call; everything after that is one-shot. It
     * clears the flow flags, drops posted work, shuts TTS down and dismisses the dialog. It never
     * calls the callback, so a host closing setup directly gets no onDone.
     */
    public void close() {
        if (voicePreview != null) { voicePreview.close(); voicePreview = null; }
        if (closed) return;
        closed = true;
        sequence = false;
        backgroundSequence = false;
        waitingForGps = false;
        main.removeCallbacksAndMessages(null);
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) { }
            tts = null;
        }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private void toast(String message) {
        // Messages are suppressed after close.
        if (!closed) Toast.makeText(activity, tr(message), Toast.LENGTH_LONG).show();
    }
    /**
     * Every user-facing string, including toasts, labels and dialog texts, passes through
     * BackgroundSetup.translate.
     */
    private String tr(String value) { return BackgroundSetup.translate(activity, value); }
    private int dp(float value) {
        return RafiqDesign.dp(activity, value);
    }
    private TextView label(String text, int size, int color, boolean bold) {
        return RafiqDesign.label(activity, tr(text), size, color, bold);
    }
    /**
     * Builds a bordered panel with an icon-and-title heading and a spacer view 1px wide and 13dp
     * tall. It appends the panel to the parent with a 14dp top margin and returns it so the caller
     * can add the card's content.
     */
    private LinearLayout card(LinearLayout parent, String title, String icon) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setBackground(RafiqDesign.border(activity, -1, -856347, 21));
        panel.setElevation(dp(2));
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setLayoutDirection(Localization.layoutDirection(activity));
        RafiqDesign.Icon glyph = new RafiqDesign.Icon(activity, icon,
                RafiqDesign.iconInk(false));
        heading.addView(glyph, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView titleView = label(title, initialSenior ? 24 : 17, -13817309, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1f);
        titleParams.setMarginStart(dp(10));
        heading.addView(titleView, titleParams);
        panel.addView(heading);
        View separator = new View(activity);
        panel.addView(separator, new LinearLayout.LayoutParams(1, dp(13)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(14);
        parent.addView(panel, params);
        return panel;
    }
    /**
     * Sizes, padding and minimum height follow initialSenior. Primary buttons get white text on a
     * gradient; secondary buttons get a flat shape. The click runs the given action.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button value = new Button(activity);
        value.setText(tr(text));
        value.setAllCaps(false);
        // XML buttons inherit theme/platform padding; owning both text metrics
        // and the disabled minimums makes every CTA compact yet fully legible.
        value.setTextSize(initialSenior ? 20 : 13);
        value.setTypeface(RafiqDesign.font(true));
        value.setTextColor(primary ? Color.WHITE : -9083315);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(12), dp(initialSenior ? 10 : 5), dp(12),
                dp(initialSenior ? 10 : 5));
        value.setIncludeFontPadding(false);
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setMinHeight(0);
        value.setMinimumHeight(dp(initialSenior ? 62 : 40));
        value.setBackground(primary ? RafiqDesign.gradient(activity, -9083315,
                -13223120, 14) : RafiqDesign.shape(activity, -461329, 14));
        value.setOnClickListener(view -> action.run());
        return value;
    }
    private void addSecondary(LinearLayout parent, String text, Runnable action) {
        parent.addView(button(text, false, action), buttonParams());
    }
    /**
     * Builds a fresh full-width params object on each call, with a 9dp top margin in senior mode
     * and 6dp otherwise.
     */
    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(initialSenior ? 9 : 6);
        return params;
    }
}

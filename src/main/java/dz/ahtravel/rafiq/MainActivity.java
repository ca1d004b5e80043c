/*
 * Builds every screen of the app in code and switches between them: open(id) checks the role with
 * AppContract.mayOpenScreen, draws the page, and records it in current, while present() closes
 * whatever the previous screen held before setting the new content view. Sign-in goes through
 * signIn, then saveUser and enter, and it falls back to the cached trip when the network is down;
 * signOut undoes this in a fixed order. The fields user, role, current, conversation and drafts
 * are shared by every screen builder and by the ChatHost and AssistantHost inner classes.
 * Lifecycle callbacks, permission results and activity results are passed to the component that
 * currently owns them, and picker results reach the callback stored when the picker was started.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The hub: the role choice, the home grid for the current role, and the forwarding of lifecycle,
 * permission and activity results to the classes that own each job.
 */
public final class MainActivity extends Activity {
    /**
     * ROLE_TITLES and ROLE_DETAILS are parallel arrays: showRoles pairs index i of both with
     * AppContract.loginRole(i) and loops over ROLE_TITLES.length. Both arrays must keep the same
     * length and order, or a card gets the wrong text or ROLE_DETAILS is read past its end.
     */
    private static final String[] ROLE_TITLES = {"معتمر", "مرشد", "عائلة", "وكالة"};
    private static final String[] ROLE_DETAILS = {
            "مناسكك، فندقك وتواصلك مع الفوج", "فوجك، الحضور والتوجيه",
            "اطمئن على معتمرك", "لوحة إدارة الوكالة"};

    /** Screens beside the default tiles; each role sees those AppContract.mayOpenScreen allows. */
    private static final HomeServicesView.Item[] MORE_ITEMS = {
            item("family", "عائلتي"), item("chat", "محادثة الفوج"), item("notifications", "الإشعارات"),
            item("meeting-points", "نقاط التجمع"), item("companion", "مرافقة الرحلة"),
            item("sign-translation", "ترجمة اللافتات"), item("locations", "مواقع الفوج"), item("live", "البث المباشر"), item("schedule", "برنامج الرحلة"), item("trip-review", "تقييم الرحلة"),
            item("settings", "الإعدادات"), item("about", "حول رفيق"), item("outbox", "صندوق الإرسال")};
    /**
     * The 24L makes the whole product long: 86,400,000 ms. It is the lifetime for cached bootstrap
     * and chat data, and 365 * DAY = 31,536,000,000 ms for the meeting-alert consent, which fits
     * only because DAY is already a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Used only by time(), after the instant has been moved to Riyadh time, so every time shown in
     * the schedule, locations and family screens has the same minute-precision form.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Activity-private preferences from getPreferences: dark, senior, reduced_motion, simple_mode
     * and device_setup_done. The prayer-notice settings live in the separate "device" file
     * returned by device().
     */
    private SharedPreferences prefs;
    private PlatformFeatures platform;
    private ApiClient api;
    private LocalStore local;
    private SecureStore secure;
    private AppUpdater updater;
    private DeviceSetup setup;
    private AutoSyncController autoSync;
    private GpsRequirement gps;
    private PilgrimGuide guide;
    private QuranReader quran;
    /**
     * These codes tell picker results apart in onActivityResult. Any other code goes to
     * DeviceSetup first and then to PlatformFeatures, so they must not clash with the codes those
     * classes use.
     */
    private static final int PICK_IMAGE = 6101, PICK_DOCUMENT = 6102, PICK_ADHAN = 6103;
    private ChatUi chat;
    /** The open conversation: a group id, or "family" for the family link. */
    private String conversation = "";
    /**
     * Chat drafts keyed by conversation id. They are written in leaveScreen and in
     * ChatHost.draftChanged, restored in openChat, and wiped in endSession, so a draft never
     * passes to the next account.
     */
    private final Map<String, ChatUi.Draft> drafts = new HashMap<>();
    private VoiceNoteUi voiceNote;
    private DocumentPreview preview;
    /**
     * Each kind of pick has one stored callback. A new pickImage or pickDocument call replaces the
     * stored one, and onActivityResult clears it after delivering, so a result with nothing
     * waiting falls through to platform.
     */
    private ChatUi.ImageResult pickedImage;
    private ChatUi.JsonResult pickedDocument;
    private AssistantChatUi assistant;
    private CompanionUi companion;
    private SignTranslationUi signUi;
    private SignCamera signCamera;
    private LiveSessionUi live;
    /**
     * Starts a new check generation in family() and is invalidated in onPause and signOut. The
     * family screen's verified and visible checks go through it.
     */
    private final FamilyAccessWindow familyWindow = new FamilyAccessWindow();
    /**
     * Created lazily by deviceVoice only when there is no session, and closed in onDestroy.
     */
    private LocalVoice localVoice;
    /**
     * Loaded from the knowledge66.tsv asset on the first offline fallback in AssistantHost.submit.
     * If loading throws, it stays null and the next offline question tries again.
     */
    private LocalKnowledge knowledge;
    /**
     * The home page's status label. It stays null until the first enter(), and the autoSync
     * listener writes to it only when it is set. After another screen opens, it still points at
     * the old label, so lastStatus is what puts the text back on the next home page.
     */
    private TextView status;
    /** The last sync status, shown again on each return home. */
    private String lastStatus = "";
    /**
     * Holds the Runnable returned by local.sync from the outbox or chat. onPause runs it once and
     * then drops it.
     */
    private Runnable outboxSync;
    /** Bumped by every help form, so an older form's buttons stop sending. */
    private int helpGeneration;
    /**
     * Read once in onCreate, before setTheme. A settings toggle stores the new value and calls
     * recreate(), so these fields are never changed while the activity is alive.
     */
    private boolean dark, senior;
    /**
     * "" means no role has been chosen yet (the role screen). A role with a null user means the
     * sign-in form for that role, which onBackPressed uses to decide where back goes.
     */
    private String role = "";
    private JSONObject user;
    /**
     * The current content view. present() stops its animations through RafiqDesign.stop before
     * replacing it.
     */
    private View screen;
    /** The screen opened from home, kept across recreate() so a setting change returns to it. */
    private String current = "";

    /**
     * The screen id is used both as the item id and as its icon key, and the accent colour is
     * derived from it. A new MORE_ITEMS entry therefore only needs an id that open() handles.
     */
    private static HomeServicesView.Item item(String id, String label) {
        return new HomeServicesView.Item(id, label, id, RafiqDesign.serviceAccent(id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences must be read before setTheme, and setTheme must come before
        // super.onCreate and before any view is built. The two flags select one of four themes,
        // e.g. dark on and senior off gives AppThemeDark.
        prefs = getPreferences(MODE_PRIVATE);
        dark = prefs.getBoolean("dark", false);
        senior = prefs.getBoolean("senior", false);
        setTheme(dark ? (senior ? R.style.AppThemeDarkSenior : R.style.AppThemeDark)
                : (senior ? R.style.AppThemeSenior : R.style.AppTheme));
        super.onCreate(savedInstanceState);
        // RafiqDesign is initialized before every helper below and every page builder, since they
        // all draw through it.
        RafiqDesign.initialize(this);
        platform = new PlatformFeatures(this);
        api = new ApiClient(this);
        local = new LocalStore(this);
        secure = new SecureStore(this);
        updater = new AppUpdater(this, api);
        autoSync = new AutoSyncController(this, api, local, new AutoSyncController.Listener() {
            @Override public void onStatus(String message) {
                // The message is stored even when no home label exists, so enter() can show the
                // latest status later.
                lastStatus = message;
                if (status != null) status.setText(Localization.text(MainActivity.this, message));
            }
            @Override public void onBootstrap(JSONObject bootstrap) { synced(bootstrap); }
        });
        // Online pilgrims keep location on, except on the screens that must work without it.
        gps = new GpsRequirement(this, () -> user != null && GpsRequirement.applies(role, current, !api.hasSession()),
                () -> open("sos"));
        // After a final 401 the session is already cleared: the same role signs in again.
        api.setSessionListener(() -> {
            autoSync.stop();
            signIn(role);
        });
        JSONObject saved = lastUser();
        // The cached session is resumed only when both the API session and the stored user exist;
        // otherwise the role screen is shown.
        if (api.hasSession() && saved != null) {
            enter(saved);
            // enter() resets current to "", so the screen saved by onSaveInstanceState is reopened
            // after it. This is how recreate() after a settings change lands back on settings.
            if (savedInstanceState != null) open(savedInstanceState.getString("screen", ""));
            // The notice is handled last, so a tapped notification's screen replaces the restored
            // one.
            notice(getIntent());
        } else showRoles();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the newest notification intent rather
        // than the one that started the activity.
        setIntent(intent);
        notice(intent);
    }

    /** A tapped server notice of the signed-in account opens its screen; other taps only bring the app forward. */
    private void notice(Intent intent) {
        String scope = intent == null ? null : intent.getStringExtra("rafiq-scope");
        // The scope extra must equal the digest of the signed-in user's id. A notice meant for a
        // different account, or any tap before sign-in, opens nothing.
        if (scope == null || user == null || !scope.equals(SecureStore.digest(user.optString("id")))) return;
        // String.valueOf turns a missing kind into "null", so startsWith cannot throw. An unknown
        // kind maps to "", which matches no case in open's switch and leaves the screen as it is.
        String kind = String.valueOf(intent.getStringExtra("rafiq-kind"));
        open(kind.equals("chat") ? "chat" : kind.startsWith("help") ? "help" : kind.equals("meeting") ? "meeting-points" : "");
        // Focusing acts on whatever chat is open after the open call, and only when the intent
        // names a target message.
        if (chat != null && intent.getStringExtra("rafiq-target") != null) chat.focusMessage(intent.getStringExtra("rafiq-target"));
    }

    /** A verified bootstrap: schedule notices, review reminder, cache, and the stored user refreshed. */
    private void synced(JSONObject bootstrap) {
        // The previously cached bootstrap is read before the put below overwrites it, so the old
        // and new schedules can be compared. Swapping the two lines would compare the new
        // bootstrap with itself.
        ScheduleNotifications.updateFromVerifiedBootstrap(this, local.get("bootstrap"), bootstrap);
        local.put("bootstrap", bootstrap, DAY);
        ReviewReminder.sync(this, bootstrap);
        JSONObject fresh = bootstrap.optJSONObject("user");
        // The stored user is refreshed only when the bootstrap's user has the same id as the
        // signed-in one, so a bootstrap for another account cannot overwrite last-user.
        if (fresh != null && user != null && fresh.optString("id").equals(user.optString("id"))) saveUser(fresh);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reopen this screen after recreate() or after the process is
        // restored.
        outState.putString("screen", current);
    }

    private JSONObject lastUser() {
        try {
            String raw = secure.get("last-user");
            // A missing or unparsable record is treated as no saved user, both at start-up and in
            // mayRestore.
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    private LinearLayout page() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(RafiqDesign.surface(dark));
        return page;
    }

    private void show(LinearLayout page) {
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches short pages to the full height, so the page's background colour
        // covers the whole window.
        scroll.setFillViewport(true);
        scroll.addView(page);
        // Localization is applied once the whole page tree is built, just before it is shown.
        Localization.apply(scroll);
        present(scroll);
    }

    /** Replaces the screen; the guide, reader and chat it leaves are closed, the chat's draft kept. */
    private void present(View next) {
        // leaveScreen runs while the fields still describe the old screen. This matters for the
        // chat: its draft is filed under the old conversation before openChat changes
        // conversation.
        leaveScreen();
        RafiqDesign.stop(screen);
        screen = next;
        setContentView(next);
        RafiqDesign.pageEnter(next, RafiqDesign.animations(this));
    }

    /** Closes what the shown screen holds open; the chat's draft is kept. */
    private void leaveScreen() {
        if (guide != null) guide.close();
        if (quran != null) quran.close();
        guide = null;
        quran = null;
        if (chat != null) {
            // The draft is snapshotted before close() so that it is not lost.
            drafts.put(conversation, chat.snapshotDraft());
            chat.close();
        }
        chat = null;
        if (assistant != null) {
            assistant.close();
            // The platform's voice container is cleared together with the assistant, so voice UI
            // is no longer mounted into the closed screen's views.
            platform.setVoiceContainer(null);
        }
        assistant = null;
        // The companion is only paused, not closed, unlike the other components here.
        if (companion != null) companion.pause();
        companion = null;
        if (signUi != null) signUi.close();
        signUi = null;
        if (signCamera != null) signCamera.close();
        signCamera = null;
        if (live != null) live.close();
        live = null;
    }

    /** The start: the four roles in the order of AppContract.loginRole, then the public services. */
    private void showRoles() {
        // Clearing current, role and user makes grid() build the public home: with no user,
        // MORE_ITEMS is skipped and mayOpenScreen sees an empty role.
        current = "";
        role = "";
        user = null;
        LinearLayout page = page();
        page.addView(RafiqDesign.hero(this, "رفيق المعتمر", RafiqDesign.animations(this), true));
        int margin = RafiqDesign.dp(this, 12f);
        for (int i = 0; i < ROLE_TITLES.length; i++) {
            String kind = AppContract.loginRole(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(margin, margin / 2, margin, margin / 2);
            // Each card passes its own kind to select. The lambda captures the loop-local kind,
            // not the index.
            page.addView(RafiqDesign.roleCard(this, ROLE_TITLES[i], ROLE_DETAILS[i], kind,
                    RafiqDesign.serviceAccent(kind), dark, senior, RafiqDesign.animations(this),
                    () -> select(kind)), params);
        }
        page.addView(grid());
        show(page);
    }

    private void select(String chosen) {
        // Roles refused by ManagerAccess.loginEntry do nothing. Non-mobile roles open the agency
        // dashboard activity instead of the in-app sign-in form.
        if (!ManagerAccess.loginEntry(chosen)) return;
        if (!AppContract.mobileRole(chosen)) startActivity(new Intent(this, AgencyDashboardActivity.class));
        else signIn(chosen);
    }

    /** The sign-in form for the chosen role; the server's message shows under it on failure. */
    private void signIn(String chosen) {
        // The role is set before the form is built, so the session listener can sign the same role
        // in again. The user is cleared so open() and grid() treat the app as signed out.
        role = chosen;
        user = null;
        LinearLayout page = page();
        int pad = RafiqDesign.dp(this, 20f);
        page.setPadding(pad, pad, pad, pad);
        page.addView(RafiqDesign.label(this, "تسجيل الدخول", senior ? 24 : 20, RafiqDesign.ink(dark), true));
        EditText name = new EditText(this);
        name.setHint("اسم الدخول");
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText password = new EditText(this);
        password.setHint("كلمة المرور");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox remember = new CheckBox(this);
        remember.setText("تذكرني على هذا الهاتف");
        // "Remember" starts checked and is sent as a boolean in the login body.
        remember.setChecked(true);
        TextView error = RafiqDesign.label(this, "", 14, 0xFFA63F39, false);
        error.setVisibility(View.GONE);
        Button login = new Button(this);
        login.setText("دخول");
        RafiqDesign.button(login, dark, true);
        page.addView(name);
        page.addView(password);
        page.addView(remember);
        page.addView(error);
        page.addView(login, new LinearLayout.LayoutParams(-1, -2));
        login.setOnClickListener(view -> {
            String entered = name.getText().toString().trim();
            JSONObject body = new JSONObject();
            try {
                body.put("role", chosen).put("username", entered)
                        .put("password", password.getText().toString()).put("remember", remember.isChecked());
            } catch (Exception ignored) { }
            // The button is disabled while the request is in flight, so the same login cannot be
            // sent twice, and it is re-enabled on every reply.
            login.setEnabled(false);
            api.post("login", body, (data, failure) -> {
                login.setEnabled(true);
                JSONObject signed = data == null ? null : data.optJSONObject("user");
                // Success needs both no failure and a user object. saveUser runs before enter, so
                // last-user already matches when the home page and background jobs start.
                if (failure == null && signed != null) {
                    saveUser(signed);
                    enter(signed);
                    BackgroundSyncJob.schedule(this);
                    autoSync.start();
                    platform.startNotificationPolling();
                    NearbyPlacesService.startIfAllowed(this);
                    // The first-run setup appears once: DeviceSetup's callback sets
                    // device_setup_done.
                    if (!prefs.getBoolean("device_setup_done", false)) deviceSetup();
                } else if (failure != null && failure.network && mayRestore(entered)) {
                    enter(lastUser());
                } else {
                    error.setText(Localization.text(this, failure == null ? "تعذر إتمام الطلب" : failure.message));
                    error.setVisibility(View.VISIBLE);
                }
            });
        });
        show(page);
    }

    /** Offline, the cached trip opens only for the same user and while the cache is fresh. */
    private boolean mayRestore(String entered) {
        JSONObject cached = lastUser();
        if (cached == null) return false;
        // local is scoped to the typed login name before the read, so the bootstrap looked up is
        // the one under that scope. A missing bootstrap passes 0 as its cache time, and
        // CacheReauthPolicy decides with the current clock.
        local.scope(entered);
        JSONObject bootstrap = local.get("bootstrap");
        return CacheReauthPolicy.mayRestore(entered, cached.optString("id"),
                bootstrap == null ? 0 : bootstrap.optLong("_cached_at"), System.currentTimeMillis());
    }

    private void saveUser(JSONObject signed) {
        try {
            // Only id, role and group_id are kept, as a JSON string in the secure store. lastUser
            // and LocationContinuity read this same "last-user" record.
            secure.put("last-user", new JSONObject().put("id", signed.optString("id"))
                    .put("role", signed.optString("role")).put("group_id", signed.optString("group_id")).toString());
        } catch (Exception ignored) { }
    }

    /** Home for a signed-in user, with the sync status under the header. */
    private void enter(JSONObject signed) {
        current = "";
        user = signed;
        role = signed.optString("role");
        // local is scoped to the user id before anything reads it, so cached data such as the
        // bootstrap, chats and consents is kept per account.
        local.scope(signed.optString("id"));
        // The profile request runs only with a live session. An offline restore skips it, and
        // VoiceProfile.sync runs only on success.
        if (api.hasSession()) api.get("profile", (data, failure) -> {
            if (failure == null) VoiceProfile.sync(this, data.optJSONObject("profile"), signed);
        });
        LinearLayout page = page();
        page.addView(RafiqDesign.hero(this, "رفيق المعتمر", RafiqDesign.animations(this), false));
        // A new label is created on each home visit, starting with lastStatus, and the autoSync
        // listener then updates it.
        status = RafiqDesign.label(this, lastStatus, 13, RafiqDesign.muted(dark), false);
        int pad = RafiqDesign.dp(this, 16f);
        status.setPadding(pad, pad / 2, pad, 0);
        page.addView(status);
        page.addView(grid());
        show(page);
    }

    /** First-run setup; its choice of senior mode and location sharing is applied when it closes. */
    private void deviceSetup() {
        // An open setup is closed before a new one is shown, so at most one is active.
        if (setup != null) setup.close();
        // The second argument says whether location consent is already saved.
        setup = new DeviceSetup(this, senior, !LocationContinuity.savedGroup(this).isEmpty(), (share, seniorMode) -> {
            prefs.edit().putBoolean("device_setup_done", true).apply();
            if (share && user != null) platform.startSharing(user.optString("group_id"));
            // The senior choice is saved and the activity recreated only when it changed, since
            // the theme can only change through recreate().
            if (seniorMode != senior) {
                prefs.edit().putBoolean("senior", seniorMode).apply();
                recreate();
            }
        });
        setup.show();
    }

    private LinearLayout subPage(String title) {
        LinearLayout page = page();
        int pad = RafiqDesign.dp(this, 16f);
        page.setPadding(pad, pad, pad, pad);
        page.addView(RafiqDesign.label(this, title, senior ? 24 : 20, RafiqDesign.ink(dark), true));
        return page;
    }

    private void row(LinearLayout page, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        RafiqDesign.button(button, dark, false);
        // Full width with an 8 dp top margin. Every action row on the sub-pages is built here.
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = RafiqDesign.dp(this, 8f);
        page.addView(button, params);
    }

    /** A switch on one of MainActivity's preferences; the screen is rebuilt with the new value. */
    private void toggle(LinearLayout page, String text, String key) {
        toggle(page, text, prefs, key, false);
    }

    private void toggle(LinearLayout page, String text, SharedPreferences store, String key, boolean fallback) {
        Switch option = new Switch(this);
        option.setText(text);
        option.setTextColor(RafiqDesign.ink(dark));
        // The fallback applies only to a key never written, e.g. dua_after_adhan shows as on until
        // it is first turned off.
        option.setChecked(store.getBoolean(key, fallback));
        option.setOnCheckedChangeListener((view, on) -> {
            // Each change is saved and followed by recreate(), so the theme, text size and grid
            // are rebuilt with the new value and the settings screen comes back through the saved
            // current.
            store.edit().putBoolean(key, on).apply();
            recreate();
        });
        page.addView(option, new LinearLayout.LayoutParams(-1, RafiqDesign.dp(this, 48f)));
    }

    private void settings() {
        LinearLayout page = subPage("الإعدادات");
        page.addView(RafiqDesign.label(this, Localization.languageLabel(this), 16, RafiqDesign.ink(dark), true));
        for (String language : new String[]{"ar", "fr"}) row(page, Localization.languageName(language), () -> {
            Localization.setLanguage(this, language);
            recreate();
        });
        toggle(page, "الوضع الليلي", "dark");
        toggle(page, "خط كبير لكبار السن", "senior");
        toggle(page, "تقليل الحركة", "reduced_motion");
        toggle(page, "الوضع المبسّط", "simple_mode");
        row(page, VoiceProfile.label(this), () -> VoiceProfile.show(this));
        // adhan_sound is "default", "silent", or a content URI written by keepAdhan. Any value
        // other than the first two is labelled as a sound file.
        String sound = device().getString("adhan_sound", "default");
        row(page, "صوت الأذان: " + ("default".equals(sound) ? "الافتراضي" : "silent".equals(sound) ? "صامت" : "ملف صوتي"), this::adhanSound);
        toggle(page, "دعاء بعد الأذان", device(), "dua_after_adhan", true);
        row(page, "التوجيه بالكاميرا", () -> NavigationConsent.configure(this, null));
        // The sharing and background rows appear only when LocationSharingService.shareRole
        // accepts the signed-in user.
        boolean shares = LocationSharingService.shareRole(user);
        if (shares) row(page, "مشاركة موقعي مع الفوج", this::toggleSharing);
        row(page, "تنبيهات الأماكن القريبة", platform::togglePlaceAlerts);
        if (shares) row(page, "التشغيل في الخلفية", () -> BackgroundSetup.show(this, this::deviceSetup));
        row(page, "إعداد الهاتف", this::deviceSetup);
        row(page, "التحقق من التحديث", () -> updater.check(true));
        row(page, "تسجيل الخروج", this::signOut);
        show(page);
    }

    /** The device-wide preferences that the prayer notices read. */
    private SharedPreferences device() {
        return getSharedPreferences("device", MODE_PRIVATE);
    }

    /** The prayer notices' sound: the default one, none, or an mp3 or ogg file that the user picks. */
    private void adhanSound() {
        AlertDialog chooser = new AlertDialog.Builder(this).setTitle(Localization.text(this, "صوت الأذان"))
                .setItems(Localization.strings(this, new String[]{"الافتراضي", "صامت", "اختر ملفاً صوتياً"}), (dialog, which) -> {
                    // The items' order gives which: 0 default, 1 silent, 2 the picker. The picker
                    // limits the choice to mp3 and ogg, and its result comes back in
                    // onActivityResult as PICK_ADHAN.
                    if (which == 2) startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/mpeg", "audio/ogg"})
                            .addCategory(Intent.CATEGORY_OPENABLE), PICK_ADHAN);
                    else {
                        device().edit().putString("adhan_sound", which == 0 ? "default" : "silent").apply();
                        // The settings page is rebuilt so its adhan row shows the new choice.
                        settings();
                    }
                }).show();
        RafiqDesign.polish(chooser, dark);
    }

    /** A picked sound is kept in files/adhan under its SHA-256, where AdhanProvider serves it. */
    private void keepAdhan(Intent data) {
        byte[] bytes = picked(data);
        // When reading failed, the name is left empty and the content resolver is not asked.
        // Otherwise the display name is used, falling back to the URI's last path segment.
        String name = bytes == null ? "" : displayName(data.getData(), String.valueOf(data.getData().getLastPathSegment()));
        // The extension is whatever follows the last dot, lower-cased: "Call.MP3" gives "mp3". A
        // name with no dot gives the whole name back (lastIndexOf is -1), so "adhan" fails the
        // check below, as does an empty name.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        if (bytes == null || !extension.matches("mp3|ogg|oga")) {
            toast(bytes == null ? "تعذر قراءة الملف." : "اختر ملف صوت mp3 أو ogg.");
            return;
        }
        try {
            // The file is named after the SHA-256 of its bytes, so picking the same sound twice
            // rewrites one file instead of adding another.
            String file = "adhan-" + AppUpdater.hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) + "." + extension;
            File folder = new File(getFilesDir(), "adhan");
            // A folder that cannot be created throws into the catch, which shows the save error
            // toast.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException();
            java.nio.file.Files.write(new File(folder, file).toPath(), bytes);
            // The stored value is a content URI under this package's ".adhan" authority, pointing
            // at the saved file name.
            device().edit().putString("adhan_sound", "content://" + getPackageName() + ".adhan/" + file).apply();
        } catch (Exception failure) {
            toast("تعذر حفظ صوت الأذان.");
        }
        // The settings page is redrawn only if it is still the open screen, since the picker may
        // have returned later.
        if ("settings".equals(current)) settings();
    }

    /** A vertical part of the page that a server reply fills in later. */
    private LinearLayout column(LinearLayout page) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        page.addView(column);
        return column;
    }

    private TextView text(LinearLayout page, String text, boolean strong) {
        TextView view = RafiqDesign.label(this, text, senior ? 18 : 15, RafiqDesign.ink(dark), strong);
        view.setPadding(0, RafiqDesign.dp(this, 8f), 0, 0);
        page.addView(view);
        return view;
    }

    /** The account's notices, newest last; opening an unread one marks it read on the server. */
    private void notifications() {
        listScreen("الإشعارات", "notifications", "لا توجد إشعارات.", (list, item) -> {
            // A notice is unread when read_at is JSON null, missing or empty. Only unread ones get
            // the "mark read" button.
            boolean unread = item.isNull("read_at") || item.optString("read_at").isEmpty();
            text(list, (unread ? "جديدة: " : "") + item.optString("title"), true);
            text(list, item.optString("body"), false);
            if (unread) row(list, "تمت القراءة", () -> {
                JSONObject read = new JSONObject();
                try { read.put("id", item.optString("id")); } catch (Exception ignored) { }
                api.post("notification-read", read, (reply, error) -> {
                    // After a successful mark the list is reloaded, but only if the notifications
                    // screen is still open.
                    if (error != null) toast(error.message);
                    else if ("notifications".equals(current)) notifications();
                });
            });
        });
    }

    /** A screen listing what a GET answers under "items", each drawn by the given function. */
    private void listScreen(String title, String path, String empty, java.util.function.BiConsumer<LinearLayout, JSONObject> draw) {
        LinearLayout page = subPage(title);
        LinearLayout list = column(page);
        // The page is shown before the request, and the reply fills the column later. A success is
        // assumed to carry a data object.
        show(page);
        api.get(path, (data, failure) -> {
            JSONArray items = failure == null ? data.optJSONArray("items") : null;
            if (failure != null) text(list, failure.message, false);
            else if (items == null || items.length() == 0) text(list, empty, false);
            // The loop guard handles both a failure (items is null) and a missing items array.
            for (int i = 0; items != null && i < items.length(); i++) draw.accept(list, items.optJSONObject(i));
            Localization.apply(list);
        });
    }

    /** The outbox: what waits to be sent, why it failed, and retry, remove or sync now. */
    private void outbox() {
        LinearLayout page = subPage("صندوق الإرسال");
        // Any outbox-wide problem is shown above the entries.
        String problem = local.outboxProblem();
        if (!problem.isEmpty()) text(page, problem, true);
        JSONArray pending = local.pending();
        if (pending.length() == 0) text(page, "لا توجد عمليات منتظرة.", false);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            // Each entry is addressed by its data's client_id. Retry and remove both rebuild the
            // page so it shows the new queue.
            String id = item.optJSONObject("data").optString("client_id");
            text(page, outboxTitle(item), true);
            text(page, item.optString("last_error").isEmpty() ? "تنتظر الإرسال" : item.optString("last_error"), false);
            row(page, "أعد المحاولة", () -> { local.retryPending(id); outbox(); });
            row(page, "احذف", () -> { local.removePending(id); outbox(); });
        }
        // Syncing stops once the activity is destroyed. Its completion redraws the outbox only if
        // it is still open, and the returned Runnable is kept for onPause.
        row(page, "زامن الآن", () -> outboxSync = local.sync(api, () -> !isDestroyed(), () -> {
            if ("outbox".equals(current)) outbox();
        }));
        show(page);
    }

    /** What an outbox entry is, with its message where it has one. */
    private static String outboxTitle(JSONObject item) {
        String kind = switch (item.optString("path")) {
            case "help" -> "طلب مساعدة";
            case "chat" -> "رسالة إلى الفوج";
            case "family-chat" -> "رسالة إلى العائلة";
            case "location" -> "مشاركة الموقع";
            case "boarding" -> "تسجيل الصعود";
            case "album" -> "صورة للألبوم";
            default -> "عملية منتظرة";
        };
        JSONObject data = item.optJSONObject("data");
        // "text" is preferred, then "message", so a queued help request reads e.g. "طلب مساعدة:
        // أنا تائه", while an entry with neither shows only its kind.
        String text = data == null ? "" : data.optString("text", data.optString("message"));
        return text.isEmpty() ? kind : kind + ": " + text;
    }

    /** An ISO instant as the schedule shows times: Riyadh time, yyyy-MM-dd HH:mm. */
    private static String time(String iso) {
        long at = JourneyLogic.millis(iso);
        // A time that JourneyLogic reads as 0 counts as missing and is shown through
        // JourneyLogic.display instead of as the epoch.
        return at == 0 ? JourneyLogic.display("")
                : Instant.ofEpochMilli(at).atZone(JourneyLogic.RIYADH).format(MINUTES);
    }

    private JSONArray cached(String key) {
        JSONObject bootstrap = local.get("bootstrap");
        JSONArray items = bootstrap == null ? null : bootstrap.optJSONArray(key);
        // An empty array stands in for a missing bootstrap or key, so callers can loop without
        // null checks.
        return items == null ? new JSONArray() : items;
    }

    /** The trip schedule from the cached bootstrap, the next event first with its countdown. */
    private void schedule() {
        LinearLayout page = subPage("برنامج الرحلة");
        JSONArray items = cached("schedule");
        long now = System.currentTimeMillis();
        JSONObject next = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // The earliest upcoming start wins. With upcoming events at 10:00 and 08:00, the 08:00
            // one is chosen, and equal times keep the first one, since the comparison is strict.
            if (JourneyLogic.upcoming(item.optString("starts_at"), item.optString("status"), now) && (next == null
                    || JourneyLogic.millis(item.optString("starts_at")) < JourneyLogic.millis(next.optString("starts_at"))))
                next = item;
        }
        if (next != null) {
            text(page, "الموعد القادم · " + next.optString("title"), true);
            text(page, JourneyCompanion.countdown(JourneyLogic.millis(next.optString("starts_at")), now,
                    Localization.isFrench(this)), false);
        }
        // The full list below still shows every item, including past ones.
        if (items.length() == 0) text(page, "لا يوجد برنامج محفوظ بعد.", false);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            text(page, JourneyLogic.display(item.optString("title")), true);
            text(page, time(item.optString("starts_at"))
                    + " · " + JourneyLogic.display(item.optString("location")) + " · " + JourneyLogic.status(item.optString("status")), false);
        }
        show(page);
    }

    /** The trip review opens once ReviewReminder says the trip is over and it was not sent. */
    private void tripReview() {
        LinearLayout page = subPage("تقييم الرحلة");
        // Only the first cached group is reviewed.
        JSONObject group = cached("groups").optJSONObject(0);
        if (group == null || !ReviewReminder.ready(this, group.optString("id"), group.optString("return_date"))) {
            // Past the return date, a review that is no longer ready is one already sent.
            long due = group == null ? 0 : ReviewReminder.due(group.optString("return_date"));
            text(page, due > 0 && due <= System.currentTimeMillis() ? "وصل تقييمك. شكراً لك."
                    : "يفتح التقييم بعد عودتك من الرحلة.", false);
            show(page);
            return;
        }
        android.widget.RatingBar rating = new android.widget.RatingBar(this);
        rating.setNumStars(5);
        // Whole stars only, so Math.round sends an integer from 0 to 5.
        rating.setStepSize(1f);
        page.addView(rating, new LinearLayout.LayoutParams(-2, -2));
        EditText comment = new EditText(this);
        comment.setHint("ملاحظاتك عن الرحلة");
        page.addView(comment);
        row(page, "أرسل التقييم", () -> {
            JSONObject body = new JSONObject();
            try {
                body.put("group_id", group.optString("id")).put("rating", Math.round(rating.getRating()))
                        .put("comment", comment.getText().toString().trim());
            } catch (Exception ignored) { }
            api.post("trip-review", body, (data, failure) -> {
                if (failure != null) {
                    toast(failure.message);
                    return;
                }
                // The send is recorded before the page is rebuilt, so tripReview redraws from
                // ReviewReminder's updated state.
                ReviewReminder.sent(this, group.optString("id"));
                tripReview();
            });
        });
        show(page);
    }

    private boolean staff() {
        // Staff are guides and whatever ManagerAccess.manager accepts. They get editing, scanning
        // and status-change controls on several screens.
        return "guide".equals(role) || ManagerAccess.manager(role);
    }

    /** The trip fields of the cached bootstrap (hotel, room, bus, flight, guide phone...). */
    private JSONObject trip() {
        JSONObject bootstrap = local.get("bootstrap");
        JSONObject trip = bootstrap == null ? null : bootstrap.optJSONObject("trip");
        // Never null, so hotel() and the assistant can read fields from it without checks.
        return trip == null ? new JSONObject() : trip;
    }

    /**
     * The hotel card: fresh trip data is sanitized and kept; without it the kept card shows while
     * it is still valid.
     */
    private void hotel() {
        LinearLayout page = subPage("فندقي");
        // Every trip field is copied as a string, since OfflineHotelCard works on a string map.
        Map<String, String> raw = new HashMap<>();
        JSONObject trip = trip();
        for (Iterator<String> keys = trip.keys(); keys.hasNext(); ) {
            String key = keys.next();
            raw.put(key, trip.optString(key));
        }
        Map<String, String> card = OfflineHotelCard.sanitize(raw, System.currentTimeMillis());
        try {
            // A non-empty sanitized card replaces the stored one in the secure store, so the
            // newest server data is what survives offline.
            if (!card.isEmpty()) secure.put("hotel-card", new JSONObject(card).toString());
            else {
                // Any failure reading, parsing or validating the kept card is swallowed, leaving
                // the card as it was before this branch.
                JSONObject kept = new JSONObject(secure.get("hotel-card"));
                // saved_at is parsed as a long. Only a card still valid at the current time has
                // its fields copied over the raw map.
                if (OfflineHotelCard.valid(Long.parseLong(kept.optString("saved_at")), System.currentTimeMillis()))
                    for (Iterator<String> keys = kept.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        raw.put(key, kept.optString(key));
                    }
                // card becomes raw whether or not a kept card was merged. Without a merge, raw
                // holds only trip fields, so the saved_at test below decides whether anything is
                // drawn.
                card = raw;
            }
        } catch (Exception ignored) { }
        if (!card.containsKey("saved_at")) {
            text(page, "لا توجد بطاقة فندق محفوظة. تواصل مع المرافق.", false);
            show(page);
            return;
        }
        String phone = card.getOrDefault("hotel_phone", "");
        if (card.containsKey("hotel")) text(page, "الفندق: " + card.get("hotel"), true);
        if (card.containsKey("hotel_address")) text(page, "العنوان: " + card.get("hotel_address"), false);
        if (!phone.isEmpty()) {
            text(page, "هاتف الفندق: " + phone, false);
            row(page, "اتصل بالفندق", () -> platform.dial(phone));
        }
        // The second phrase set is shown as three lines, to be read out to a taxi driver.
        String[] taxi = JourneyCompanion.phrases()[1];
        text(page, taxi[0] + "\n" + taxi[1] + "\n" + taxi[2], true);
        if (card.containsKey("hotel_lat")) {
            // A card with hotel_lat is assumed to carry hotel_lng as well, and both must parse as
            // doubles.
            double lat = Double.parseDouble(card.get("hotel_lat")), lng = Double.parseDouble(card.get("hotel_lng"));
            JSONObject data = new JSONObject(card);
            row(page, "التوجيه إلى الفندق", new HotelListTask(this, lat, lng, data));
            row(page, "خريطة الفندق", new HotelDetailTask(this, lat, lng, data));
        }
        show(page);
    }

    /** Guidance to the hotel; its public scope works from the saved card too. */
    public void _lambda$hotel$135$dz_ahtravel_rafiq_MainActivity(double latitude, double longitude, JSONObject data) {
        // Only the name, address and phone are passed on. optString turns a missing key into an
        // empty string.
        platform.showPublicHotelDirection(latitude, longitude, data.optString("hotel"),
                data.optString("hotel_address"), data.optString("hotel_phone"));
    }

    /** The hotel on a map: the saved offline map, or the phone's map app. */
    public void _lambda$hotel$137$dz_ahtravel_rafiq_MainActivity(double latitude, double longitude, JSONObject data) {
        // The map title falls back to the address when the card has no hotel name.
        String title = data.optString("hotel", data.optString("hotel_address"));
        AlertDialog chooser = new AlertDialog.Builder(this).setTitle(Localization.text(this, "خريطة الفندق"))
                .setItems(Localization.strings(this, new String[]{"الخريطة المحفوظة", "تطبيق الخرائط"}), (dialog, which) -> {
                    if (which == 0) platform.showOfflineMap(latitude, longitude, title);
                    else platform.openMap(latitude, longitude, title);
                }).show();
        RafiqDesign.polish(chooser, dark);
    }

    /** The group's meeting points; pilgrims choose proximity alerts, staff add and edit points. */
    private void meetingPoints() {
        LinearLayout page = subPage("نقاط التجمع");
        if ("pilgrim".equals(role)) {
            JSONObject consent = local.get("meeting-alert-consent");
            Switch alerts = new Switch(this);
            alerts.setText("نبّهني عند الاقتراب من نقطة التجمع");
            alerts.setTextColor(RafiqDesign.ink(dark));
            // With no stored consent the alerts start on, and turning the switch off saves an
            // explicit false for 365 days.
            alerts.setChecked(consent == null || consent.optBoolean("enabled"));
            alerts.setOnCheckedChangeListener((view, on) -> {
                try { local.put("meeting-alert-consent", new JSONObject().put("enabled", on), 365 * DAY); }
                catch (Exception ignored) { }
            });
            page.addView(alerts);
        }
        // A new point is an empty object. editMeetingPoint treats a point without an id as a new
        // one.
        if (staff()) row(page, "أضف نقطة تجمع", () -> editMeetingPoint(new JSONObject()));
        LinearLayout list = column(page);
        show(page);
        api.get("meeting-points?group_id=" + Uri.encode(user.optString("group_id")), (data, failure) -> {
            // On failure or empty data, the cached bootstrap list is used instead. cached() never
            // returns null, but it may be empty.
            JSONArray items = failure == null && data != null ? data.optJSONArray("items") : cached("meeting_points");
            if (items == null || items.length() == 0) text(list, "لا توجد نقاط تجمع بعد.", false);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject point = items.optJSONObject(i);
                text(list, point.optString("title"), true);
                text(list, Localization.format(this, "نطاق التنبيه: %d م", point.optInt("radius_m")), false);
                row(list, "اذهب إلى النقطة", new MeetingPointTask(this, point.optDouble("lat"), point.optDouble("lng"), point));
                if (staff()) row(list, "عدّل النقطة", () -> editMeetingPoint(point));
            }
            Localization.apply(list);
        });
    }

    public void _lambda$meetingPoints$101$dz_ahtravel_rafiq_MainActivity(double latitude, double longitude, JSONObject data) {
        // A point without a title is given the generic meeting-point label.
        platform.showDirection(latitude, longitude, data.optString("title", "نقطة التجمع"));
    }

    private EditText field(LinearLayout form, String hint, String value, int type) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(type);
        input.setText(value);
        form.addView(input);
        return input;
    }

    /** Adds (an empty point) or edits a meeting point; the dialog stays open until the server saves it. */
    private void editMeetingPoint(JSONObject point) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = RafiqDesign.dp(this, 18f);
        form.setPadding(pad, 0, pad, 0);
        // Coordinates accept decimals and a sign, for west and south values; the radius field
        // takes whole numbers only.
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        EditText title = field(form, "اسم النقطة", point.optString("title"), InputType.TYPE_CLASS_TEXT);
        EditText lat = field(form, "خط العرض", point.has("lat") ? point.optString("lat") : "", number);
        EditText lng = field(form, "خط الطول", point.has("lng") ? point.optString("lng") : "", number);
        // New points start with a 150 m alert radius.
        EditText radius = field(form, "نطاق التنبيه بالمتر", point.optString("radius_m", "150"), InputType.TYPE_CLASS_NUMBER);
        Spinner active = new Spinner(this);
        active.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                Localization.strings(this, new String[]{"نقطة نشطة", "نقطة متوقفة"})));
        // A point with no active flag counts as active and selects the first spinner entry.
        active.setSelection(point.optBoolean("active", true) ? 0 : 1);
        form.addView(active);
        Localization.apply(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(Localization.text(this, point.has("id") ? "تعديل نقطة التجمع" : "نقطة تجمع جديدة"))
                .setView(form).setPositiveButton(Localization.text(this, "حفظ"), null)
                .setNegativeButton(Localization.text(this, "إلغاء"), null).create();
        dialog.setOnShowListener(new MeetingPointEditShowListener(this, dialog, title, lat, lng,
                user.optString("group_id"), radius, active, point));
        dialog.show();
        RafiqDesign.polish(dialog, dark);
    }

    /**
     * The String argument is the group id, placed between the longitude field and the radius
     * field, in the same order saveMeetingPoint takes.
     */
    public void _lambda$editMeetingPoint$114$dz_ahtravel_rafiq_MainActivity(AlertDialog dialog, EditText firstInput,
            EditText secondInput, EditText thirdInput, String text, EditText fourthInput, Spinner spinner,
            JSONObject point, DialogInterface dialogInterface) {
        // Setting the button's own click listener replaces the dialog's built-in handler, so a tap
        // no longer dismisses the dialog; it closes only through dismiss() after a successful
        // save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                saveMeetingPoint(dialog, firstInput, secondInput, thirdInput, text, fourthInput, spinner, point));
    }

    private void saveMeetingPoint(AlertDialog dialog, EditText title, EditText lat, EditText lng, String group,
                                  EditText radius, Spinner active, JSONObject point) {
        // The title is checked first. The number and range checks below run only while no error
        // has been found, so only the first error is shown.
        String error = JourneyLogic.fieldError("title", title.getText().toString());
        double latitude, longitude;
        int meters;
        try {
            latitude = Double.parseDouble(lat.getText().toString().trim());
            longitude = Double.parseDouble(lng.getText().toString().trim());
            meters = Integer.parseInt(radius.getText().toString().trim());
        } catch (NumberFormatException invalid) {
            // Any unparsable number sets NaN coordinates and a zero radius, which then fail the
            // checks below instead of throwing.
            latitude = longitude = Double.NaN;
            meters = 0;
        }
        if (error.isEmpty() && !PlatformFeatures.valid(latitude, longitude)) error = "الإحداثي خارج المجال المسموح";
        // The radius must be from 50 to 1000 inclusive: 1000 passes, while 30 or 1001 shows the
        // range message.
        if (error.isEmpty() && (meters < 50 || meters > 1000)) error = "نطاق التنبيه بين 50 و1000 متر";
        if (!error.isEmpty()) {
            toast(error);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // id and version are sent only when editing, so a new point is created and an edit
            // names its version.
            if (point.has("id")) body.put("id", point.optString("id")).put("version", point.optInt("version"));
            body.put("group_id", group).put("title", title.getText().toString().trim()).put("lat", latitude)
                    .put("lng", longitude).put("radius_m", meters).put("active", active.getSelectedItemPosition() == 0);
        } catch (Exception ignored) { }
        api.post("meeting-points", body, (data, failure) -> {
            if (failure != null) {
                toast(failure.message);
                return;
            }
            // The dialog is dismissed only on success. On failure the toast shows and the user's
            // input stays in the form.
            dialog.dismiss();
            if ("meeting-points".equals(current)) meetingPoints();
        });
    }

    /** The SOS form: a button per kind of help, sent now or kept in the outbox; then the group's requests. */
    private void helpForm() {
        LinearLayout page = subPage("مساعدة SOS");
        // options and labels are parallel: index i is both the button's kind sent to the server
        // and its text.
        String[] options = {"lost", "medical", "lost_item", "other"};
        String[] labels = {"أنا تائه", "أحتاج مساعدة صحية", "فقدت شيئاً", "مساعدة أخرى"};
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Localization.strings(this, labels)));
        EditText input = new EditText(this);
        input.setHint("اكتب التفاصيل إن أمكن");
        page.addView(spinner);
        page.addView(input);
        // One-element arrays let the lambdas change shared values. state is 0 while idle, 1 while
        // a request is in flight, and 2 once sent or queued.
        boolean[] flags = {false};
        int[] state = {0};
        // ++helpGeneration makes every earlier form's condition false. The user id, session key
        // and group are captured as they are now.
        BooleanSupplier condition = new HelpFormCondition(this, flags, ++helpGeneration, user.optString("id"),
                api.sessionKey(), user.optString("group_id"));
        for (int i = 0; i < options.length; i++) row(page, labels[i], new HelpFormAction(this, condition, input, options, i, spinner, state));
        LinearLayout list = column(page);
        show(page);
        helpRequests(list);
    }

    /** The form is current while it is the newest, for the same user, session and group. */
    public boolean _lambda$helpForm$165$dz_ahtravel_rafiq_MainActivity(boolean[] flags, int index, String first, String second, String third) {
        // The user null check comes first, so a form left on screen after sign-out returns false
        // instead of throwing.
        return !flags[0] && index == helpGeneration && user != null && first.equals(user.optString("id"))
                && second.equals(api.sessionKey()) && third.equals(user.optString("group_id"));
    }

    public void _lambda$helpForm$166$dz_ahtravel_rafiq_MainActivity(BooleanSupplier condition, EditText input, String[] options,
            int index, Spinner spinner, int[] state) {
        // Only state 1 blocks a tap, so a second kind can be sent after the first reply, but not
        // while one is in flight.
        if (!condition.getAsBoolean() || state[0] == 1) return;
        String message = input.getText().toString().trim();
        // The spinner is set to the tapped kind, so its label becomes the message when the details
        // field is empty.
        spinner.setSelection(index);
        state[0] = 1;
        JSONObject body = new JSONObject();
        try {
            // The client_id is made once per request, and the same body is queued on a network
            // failure.
            body.put("client_id", java.util.UUID.randomUUID().toString()).put("group_id", user.optString("group_id"))
                    .put("kind", options[index]).put("message", message.isEmpty() ? spinner.getSelectedItem().toString() : message);
        } catch (Exception ignored) { }
        // The position is looked up first, and sendHelp runs with whatever place comes back.
        platform.locate(place -> sendHelp(body, place, state));
    }

    /** Sends the request with the position when there is one; offline it waits in the outbox. */
    private void sendHelp(JSONObject body, JSONObject place, int[] state) {
        try {
            // Coordinates are added only when the place has lat; lng and accuracy are then
            // expected alongside it.
            if (place.has("lat")) body.put("lat", place.get("lat")).put("lng", place.get("lng")).put("accuracy", place.get("accuracy"));
        } catch (Exception ignored) { }
        api.post("help", body, (data, failure) -> {
            if (failure == null) {
                state[0] = 2;
                toast("وصل طلبك إلى فريقك.");
                // The form is rebuilt only if the SOS or help screen is still open, which also
                // refreshes the request list.
                if ("sos".equals(current) || "help".equals(current)) helpForm();
                return;
            }
            // Any failure first returns the form to idle, so a rejected request can be tried
            // again.
            state[0] = 0;
            if (!failure.network) {
                toast(failure.message);
                return;
            }
            try {
                // On a network failure the request is queued, counts as sent and asks for a sync.
                // A queue error shows its message and leaves the form idle.
                local.queue("help", body);
                state[0] = 2;
                toast("لا يوجد اتصال: حُفظ طلبك وسيُرسل تلقائياً عند عودة الاتصال.");
                autoSync.requestSync();
            } catch (Exception full) {
                toast(full.getMessage());
            }
        });
    }

    /** The group's help requests by status; staff move them on. */
    private void helpRequests(LinearLayout list) {
        api.get("help-status?group_id=" + Uri.encode(user.optString("group_id")), (data, failure) -> {
            JSONArray items = failure == null && data != null ? data.optJSONArray("items") : null;
            // A failed request leaves the list empty, with no message.
            if (items == null) return;
            int[] counts = new int[3];
            String[] statuses = {"new", "handling", "resolved"};
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Only the three known statuses are counted, though every item is drawn. Two new
                // items and one resolved one give "جديدة: 2 · قيد المتابعة: 0 · محلولة: 1".
                int at = java.util.Arrays.asList(statuses).indexOf(item.optString("status"));
                if (at >= 0) counts[at]++;
                text(list, JourneyLogic.display(item.optString("message")), true);
                if (staff()) text(list, "المعتمر: " + JourneyLogic.display(item.optString("name")), false);
                text(list, JourneyLogic.status(item.optString("status")), false);
                // Missing coordinates are read as NaN before PlatformFeatures.valid checks them,
                // and only staff get the directions row.
                if (staff() && PlatformFeatures.valid(item.optDouble("lat", Double.NaN), item.optDouble("lng", Double.NaN)))
                    row(list, "اذهب إلى موقعه", () -> platform.showDirection(item.optDouble("lat"), item.optDouble("lng"),
                            item.optString("name")));
                if (staff() && !"resolved".equals(item.optString("status"))) {
                    // Each press advances one step: new goes to handling, and any other unresolved
                    // status goes to resolved.
                    String next = "new".equals(item.optString("status")) ? "handling" : "resolved";
                    row(list, JourneyLogic.status(next), () -> {
                        JSONObject change = new JSONObject();
                        try { change.put("id", item.optString("id")).put("status", next); } catch (Exception ignored) { }
                        api.post("help-status", change, (reply, error) -> {
                            if (error != null) toast(error.message);
                            else if ("sos".equals(current) || "help".equals(current)) helpForm();
                        });
                    });
                }
            }
            text(list, "جديدة: " + counts[0] + " · قيد المتابعة: " + counts[1] + " · محلولة: " + counts[2], false);
            Localization.apply(list);
        });
    }

    /** The family link has its own endpoints; a group conversation names its group. */
    private String chatPath(String suffix) {
        // For group "g7", suffix "" gives "chat?group_id=g7" and "?before=x" gives
        // "chat?before=x&group_id=g7". The family link only appends the suffix to "family-chat".
        return ("family".equals(conversation) ? "family-chat" : "chat") + suffix
                + ("family".equals(conversation) ? "" : (suffix.contains("?") ? "&" : "?") + "group_id=" + Uri.encode(conversation));
    }

    /** Opens a conversation with its kept draft, then loads it. */
    private void openChat(String target) {
        String name = Localization.text(this, "family".equals(target) ? "عائلتي" : "محادثة الفوج");
        JSONArray groups = cached("groups");
        // The title becomes the cached group's name when the target matches a group id.
        for (int i = 0; i < groups.length(); i++)
            if (target.equals(groups.optJSONObject(i).optString("id"))) name = groups.optJSONObject(i).optString("name", name);
        ChatUi next = new ChatUi(this, dark, senior, user.optString("id"), name, new ChatHost());
        // present() runs leaveScreen while chat and conversation still describe the previous chat,
        // so its draft is saved under the old key. Only then are the new chat and conversation
        // set.
        present(next);
        chat = next;
        conversation = target;
        if (drafts.containsKey(target)) chat.restoreDraft(drafts.get(target));
        // Loading is shown until refreshChat's reply renders.
        chat.setLoading(true);
        refreshChat();
    }

    private void refreshChat() {
        // The chat is captured so that a reply arriving after the user has switched conversations
        // is dropped. The method also returns at once when no chat is open, as in onResume.
        ChatUi shown = chat;
        if (shown == null) return;
        String key = "chat:" + conversation;
        api.get(chatPath(""), (data, failure) -> {
            if (shown != chat) return;
            // Fresh data is cached per conversation for a day. On failure, the cached copy (or
            // null) is rendered with the error message and an offline flag.
            if (failure == null) local.put(key, data, DAY);
            chat.render(failure == null ? data : local.get(key), pendingChat(), failure == null ? null : Localization.text(this, failure.message), failure != null);
        });
    }

    /** The open conversation's own outbox entries, under the "chat" path that ChatUi shows. */
    private JSONArray pendingChat() {
        // Only the open conversation's entries are kept. A group chat entry must match its
        // group_id, and family entries are copied with their path rewritten to "chat", while the
        // queued originals stay unchanged.
        JSONArray all = local.pending(), own = new JSONArray();
        boolean family = "family".equals(conversation);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i), data = item == null ? null : item.optJSONObject("data");
            if (data != null && (family ? "family-chat".equals(item.optString("path"))
                    : "chat".equals(item.optString("path")) && conversation.equals(data.optString("group_id"))))
                try { own.put(new JSONObject(item.toString()).put("path", "chat")); } catch (Exception ignored) { }
        }
        return own;
    }

    private VoiceNoteUi voiceNote() {
        if (voiceNote == null) voiceNote = new VoiceNoteUi(this);
        return voiceNote;
    }

    private static byte[] decoded(JSONObject data) {
        // Each media, image and document reply carries its bytes as Base64 in data_base64.
        return android.util.Base64.decode(data.optString("data_base64"), android.util.Base64.DEFAULT);
    }

    /** Media: voice notes play, documents and pictures open in the preview under their title, the rest is shared. */
    private void media(byte[] bytes, String mime, String name, String title) {
        // Audio goes to the voice-note player and supported documents open in a new preview that
        // replaces any old one; anything else is offered for sharing straight away.
        if (mime != null && mime.startsWith("audio/")) voiceNote().play(bytes, name);
        else if (DocumentPreview.supports(mime, bytes)) {
            if (preview != null) preview.close();
            preview = new DocumentPreview(this, dark, senior, title, mime, bytes, () -> shareCopy(bytes, name, mime));
        } else shareCopy(bytes, name, mime);
    }

    /** A copy in cache/exports, shared through ExportProvider. */
    private void shareCopy(byte[] bytes, String name, String mime) {
        try {
            File folder = new File(getCacheDir(), "exports");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException();
            // Any character outside letters, digits, dot, underscore and hyphen becomes "_": "رحلة
            // 2.pdf" becomes "رحلة_2.pdf", so the name cannot leave the exports folder.
            String safe = name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
            java.nio.file.Files.write(new File(folder, safe).toPath(), bytes);
            // The URI uses this package's ".exports" authority. The chooser intent grants the
            // receiving app read access to it.
            Uri uri = Uri.parse("content://" + getPackageName() + ".exports/" + Uri.encode(safe));
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), Localization.text(this, "مشاركة")));
        } catch (Exception failure) {
            toast("تعذر تجهيز الملف للمشاركة.");
        }
    }

    private final class ChatHost implements ChatUi.Host {
        @Override public void request(String action, JSONObject body, ChatUi.JsonResult result) {
            // Family actions use the same action names with a "family-" prefix.
            api.post("family".equals(conversation) ? "family-" + action : action, body,
                    (data, failure) -> result.done(failure == null ? data : null, failure == null ? null : Localization.text(MainActivity.this, failure.message)));
        }
        /**
         * before and search are both URL-encoded, and chatPath adds the group with "&" since this
         * suffix already has a "?".
         */
        @Override public void older(String beforeId, String search, ChatUi.JsonResult result) {
            api.get(chatPath("?before=" + Uri.encode(beforeId) + "&search=" + Uri.encode(search)),
                    (data, failure) -> result.done(failure == null ? data : null, failure == null ? null : Localization.text(MainActivity.this, failure.message)));
        }
        @Override public void loadImage(String imageId, ChatUi.ImageResult result) {
            api.get(("family".equals(conversation) ? "family-chat-image" : "chat-image") + "?id=" + Uri.encode(imageId),
                    (data, failure) -> result.done(failure == null ? decoded(data) : null,
                            failure == null ? data.optString("caption", null) : null, failure == null ? null : Localization.text(MainActivity.this, failure.message)));
        }
        @Override public void send(String text, String imageBase64, String clientId, JSONObject extras, ChatUi.SendResult result) {
            String path = "family".equals(conversation) ? "family-chat" : "chat";
            JSONObject body;
            try {
                // extras is copied through its JSON text, so adding fields here leaves the
                // caller's object unchanged.
                body = new JSONObject(extras == null ? "{}" : extras.toString()).put("text", text).put("client_id", clientId);
                if (imageBase64 != null && !imageBase64.isEmpty()) body.put("image_base64", imageBase64);
                // The family link has no group_id, while a group chat names its group.
                if (!"family".equals(conversation)) body.put("group_id", conversation);
            } catch (Exception invalid) {
                result.done(false, false, Localization.text(MainActivity.this, "طلب غير صالح"));
                return;
            }
            // done reports sent and queued flags and an error. A server refusal is final, while a
            // network failure queues the body and reports it as sent and queued.
            api.post(path, body, (data, failure) -> {
                if (failure == null) result.done(true, false, null);
                else if (!failure.network) result.done(false, false, Localization.text(MainActivity.this, failure.message));
                else try {
                    local.queue(path, body);
                    result.done(true, true, null);
                } catch (Exception full) {
                    result.done(false, false, Localization.text(MainActivity.this, full.getMessage()));
                }
            });
        }
        @Override public void refresh() { refreshChat(); }
        @Override public void draftChanged() {
            // Keeps the stored draft current between the snapshots taken in leaveScreen.
            if (chat != null) drafts.put(conversation, chat.snapshotDraft());
        }
        @Override public void pickImage(ChatUi.ImageResult result) { MainActivity.this.pickImage(result); }
        @Override public void recordVoice(android.view.ViewGroup mount, ChatUi.JsonResult result) {
            voiceNote().record(mount, note -> result.done(note, null));
        }
        @Override public void pickDocument(ChatUi.JsonResult result) {
            // The callback is stored before the picker starts. onActivityResult delivers a JSON
            // document with media fields, or an error.
            pickedDocument = result;
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_DOCUMENT);
        }
        @Override public void finishVoiceRecording(boolean send) {
            // Sending releases the held recording, and anything else cancels it.
            if (send) voiceNote().releaseHeld();
            else voiceNote().cancel();
        }
        @Override public void cancelVoiceRecording() {
            if (voiceNote != null) voiceNote.cancel();
        }
        @Override public void openMedia(String mediaId, String mime, String fileName) {
            api.get(("family".equals(conversation) ? "family-chat-media" : "chat-media") + "?id=" + Uri.encode(mediaId),
                    (data, failure) -> {
                        if (failure != null) toast(failure.message);
                        else media(decoded(data), mime, fileName, fileName);
                    });
        }
        @Override public void showOutbox() { open("outbox"); }
        @Override public void chooseConversation() {
            List<String> targets = new ArrayList<>(), names = new ArrayList<>();
            JSONArray groups = cached("groups");
            // The family role gets no group conversations. The loop condition stops at once for
            // it.
            for (int i = 0; i < groups.length() && !"family".equals(role); i++) {
                targets.add(groups.optJSONObject(i).optString("id"));
                names.add(groups.optJSONObject(i).optString("name"));
            }
            // Pilgrims and the family role can also switch to the family link. targets and names
            // stay parallel, so which indexes both.
            if ("pilgrim".equals(role) || "family".equals(role)) {
                targets.add("family");
                names.add(Localization.text(MainActivity.this, "عائلتي"));
            }
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle(Localization.text(MainActivity.this, "تبديل المحادثة"))
                    .setItems(names.toArray(new String[0]), (d, which) -> openChat(targets.get(which))).show();
            RafiqDesign.polish(dialog, dark);
        }
        @Override public void syncPending() {
            // After this sync the open chat is reloaded, so sent entries leave the pending list.
            outboxSync = local.sync(api, () -> !isDestroyed(), MainActivity.this::refreshChat);
        }
        @Override public void dictate(ChatUi.JsonResult result) {
            listen((text, error) -> {
                JSONObject dictation = null;
                // An empty transcript gives a null dictation, and an empty error is passed on as
                // null.
                try { if (!text.isEmpty()) dictation = new JSONObject().put("text", text); } catch (Exception ignored) { }
                result.done(dictation, error == null || error.isEmpty() ? null : error);
            });
        }
    }

    private void pickImage(ChatUi.ImageResult result) {
        pickedImage = result;
        // The result comes back in onActivityResult as PICK_IMAGE, and reaches the callback stored
        // here.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), PICK_IMAGE);
    }

    /** The trip companion for the user's group; staff get its staff actions. */
    private void companion() {
        LinearLayout page = page();
        int pad = RafiqDesign.dp(this, 16f);
        page.setPadding(pad, pad, pad, pad);
        show(page);
        // The companion is created after the page is shown, so it draws into an attached view. Its
        // host's refresh acts only while the companion field is still set.
        companion = new CompanionUi(this, page, api, user.optString("group_id"), user.optString("id"), staff(), dark, platform,
                new CompanionUi.Host() {
                    @Override public void pickImage(CompanionUi.ImageResult result) {
                        // The companion only receives the bytes; the caption and any error are
                        // dropped.
                        MainActivity.this.pickImage((bytes, caption, error) -> result.done(bytes));
                    }
                    @Override public void refresh() {
                        if (companion != null) companion.show();
                    }
                });
        companion.show();
    }

    /** Live translation of signs in the content area, and a still photo read by the server. */
    private void signTranslation() {
        LinearLayout page = subPage("ترجمة اللافتات");
        row(page, "صورة ثابتة للافتة", this::signPhoto);
        LinearLayout live = column(page);
        show(page);
        // The live translator draws into its own column under the still-photo row.
        signUi = new SignTranslationUi(this, live, api, platform, dark, senior);
        signUi.show();
    }

    /** The photo is sent once the user confirms it; when it cannot be taken, the sign is typed in the translator. */
    private void signPhoto() {
        // A camera already open is closed before a new one starts.
        if (signCamera != null) signCamera.close();
        signCamera = new SignCamera(this, new SignCamera.Callback() {
            @Override public void onCaptured(byte[] jpeg) {
                android.widget.ImageView photo = new android.widget.ImageView(MainActivity.this);
                // The captured JPEG is decoded only to preview it, and it is sent only after the
                // user confirms.
                photo.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
                photo.setAdjustViewBounds(true);
                AlertDialog confirm = new AlertDialog.Builder(MainActivity.this).setTitle(Localization.text(MainActivity.this, "ترجمة هذه الصورة؟"))
                        .setView(photo).setNegativeButton(Localization.text(MainActivity.this, "إلغاء"), null)
                        .setPositiveButton(Localization.text(MainActivity.this, "ترجم"), (d, which) -> readSign(jpeg)).show();
                RafiqDesign.polish(confirm, dark);
            }
            @Override public void onError(String message) {
                toast(message);
                // When the camera fails, the translator opens instead, so the sign can still be
                // typed in.
                platform.showTranslator();
            }
        });
        signCamera.show();
    }

    private void readSign(byte[] jpeg) {
        JSONObject body = new JSONObject();
        try {
            // NO_WRAP keeps the Base64 on one line inside the JSON body.
            body.put("image_base64", android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP));
        } catch (Exception ignored) { }
        api.post("sign-ocr", body, (data, failure) -> {
            if (failure != null) {
                toast(failure.message);
                return;
            }
            AlertDialog result = new AlertDialog.Builder(this).setTitle(Localization.text(this, "ترجمة اللافتة"))
                    .setMessage(data.optString("arabic") + "\n\n" + data.optString("original"))
                    .setPositiveButton(Localization.text(this, "حسناً"), null).show();
            RafiqDesign.polish(result, dark);
        });
    }

    /** The pilgrim shows the QR of the token the server issues; staff scan the group's codes. */
    private void boarding() {
        LinearLayout page = subPage("رمز حضوري QR");
        // Staff get the scanner and no code of their own. Each scanned token is passed to
        // checkBoarding.
        if (staff()) {
            text(page, "امسح رموز المعتمرين عند الصعود، أو أدخل الرمز يدوياً.", false);
            row(page, "افتح قارئ الرموز", () -> platform.scanner(this::checkBoarding));
            show(page);
            return;
        }
        android.widget.ImageView code = new android.widget.ImageView(this);
        code.setContentDescription("رمز حضوري");
        int side = RafiqDesign.dp(this, 260f);
        page.addView(code, new LinearLayout.LayoutParams(side, side));
        TextView status = text(page, "جارٍ تجهيز رمزك…", false);
        show(page);
        api.get("qr", (data, failure) -> {
            // On failure the token is empty and fails validToken. The status then shows the
            // server's message, and a bad token shows the invalid-code text.
            String token = failure == null ? data.optString("token") : "";
            if (!QrScanPolicy.validToken(token)) {
                status.setText(Localization.text(this, failure == null ? "وصل رمز غير صالح. أعد المحاولة." : failure.message));
                return;
            }
            // The QR code is drawn at the same pixel size as the square view.
            code.setImageBitmap(QrCodec.bitmap(token, side));
            status.setText(Localization.text(this, "اعرض هذا الرمز على المرشد عند الصعود."));
        });
    }

    /** Each scanned token is posted; its result goes back to the open scanner, else to a toast. */
    private void checkBoarding(String token) {
        JSONObject body = new JSONObject();
        try {
            // Each scan gets a new client_id, so a queued scan and a later live one are separate
            // requests.
            body.put("token", token).put("client_id", java.util.UUID.randomUUID().toString()).put("group_id", user.optString("group_id"));
        } catch (Exception ignored) { }
        api.post("boarding", body, (data, failure) -> {
            // A token already boarded still counts as accepted. A network failure queues the scan
            // and counts it as accepted, and a queue error keeps the earlier accepted value with
            // its message.
            boolean accepted = failure == null || "already_boarded".equals(failure.code);
            String message = failure == null ? data.optString("message", "سُجّل الصعود.") : failure.message;
            if (failure != null && failure.network) try {
                local.queue("boarding", body);
                accepted = true;
                message = "لا يوجد اتصال: حُفظ الصعود وسيُرسل عند عودة الاتصال.";
            } catch (Exception full) {
                message = full.getMessage();
            }
            message = Localization.text(this, message);
            // The result goes to the scanner while it is showing, so staff can keep scanning;
            // otherwise it appears as a toast.
            if (QrScanner.isShowing(this)) QrScanner.complete(this, token, accepted, message);
            else toast(message);
        });
    }

    /** The trip's documents; one opens in the viewer, from which it can be shared. */
    private void documents() {
        listScreen("وثائقي", "documents", "لا توجد وثائق بعد.", (list, item) ->
                row(list, item.optString("title"), () -> api.get("document?id=" + Uri.encode(item.optString("id")), (document, error) -> {
                    if (error != null) toast(error.message);
                    else media(decoded(document), document.optString("mime"), document.optString("name"), item.optString("title"));
                })));
    }

    /** A picked picture or PDF, read whole (at most 8 MiB), goes back to the chat that asked for it. */
    private byte[] picked(Intent data) {
        // No intent or no URI, as from some cancelled pickers, gives null just like a read
        // failure.
        if (data == null || data.getData() == null) return null;
        try (java.io.InputStream in = getContentResolver().openInputStream(data.getData());
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            // Data is copied in 16 KiB chunks. Once the total passes 8 MiB (8,388,608 bytes) the
            // copy throws and null is returned, so exactly 8 MiB still passes, and callers cannot
            // tell oversized from unreadable.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                if (out.size() > 8 * 1024 * 1024) throw new java.io.IOException();
            }
            return out.toByteArray();
        } catch (Exception failure) {
            return null;
        }
    }

    /** The name the picked file has where it comes from, or the fallback. */
    private String displayName(Uri uri, String fallback) {
        try (android.database.Cursor cursor = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A cursor without a name, or any query failure, gives the fallback.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) { }
        return fallback;
    }

    /** The conversation is kept per user, encrypted with the account's other data. */
    private String assistantKey() {
        // The key holds a digest of the id rather than the id itself.
        return "account:" + SecureStore.digest(user.optString("id")) + ":assistant";
    }

    private void assistant() {
        AssistantChatUi next = new AssistantChatUi(this, dark, senior, new AssistantHost());
        // present() runs first, since its leaveScreen would close an assistant already stored in
        // the field.
        present(next);
        assistant = next;
        // Voice state and the voice container are sent to this screen, and leaveScreen clears the
        // container again.
        platform.setVoiceStateListener(next::voiceState);
        platform.setVoiceContainer(next.voiceContainer());
        try {
            // A missing or unreadable saved conversation is skipped, and the assistant starts
            // empty.
            next.restore(new JSONObject(secure.get(assistantKey())));
        } catch (Exception ignored) { }
    }

    /** Without a session the voice stays on the device; with one it goes through the server's voice. */
    private LocalVoice deviceVoice() {
        // null tells callers to use the platform's server voice. The state listener is re-attached
        // on each call, so the device voice reports to whichever assistant screen is open.
        if (api.hasSession()) return null;
        if (localVoice == null) localVoice = new LocalVoice(this);
        if (assistant != null) localVoice.state(assistant::voiceState);
        return localVoice;
    }

    /**
     * The recognition language tag comes from the app language, not the device locale.
     */
    private String listening() { return Localization.isFrench(this) ? "fr-FR" : "ar-DZ"; }

    /** Speech to text as the session allows: on the device without one, through the server's voice with one. */
    private void listen(ServerVoice.Result result) {
        LocalVoice device = deviceVoice();
        if (device != null) device.listen(listening(), result);
        else platform.listenServer(listening(), result);
    }

    private static Map<String, String> strings(JSONObject object) {
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value becomes a string, and nested objects or arrays become their JSON text.
            values.put(key, object.optString(key));
        }
        return values;
    }

    /** The next scheduled event of the cached trip, for the trip answers. */
    private Map<String, String> nextEvent() {
        JSONArray items = cached("schedule");
        JSONObject next = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // This is the same earliest-upcoming rule as schedule(). An empty object stands for
            // "none yet", so with no upcoming event an empty map is returned.
            if (JourneyLogic.upcoming(item.optString("starts_at"), item.optString("status"), System.currentTimeMillis())
                    && (next.length() == 0 || JourneyLogic.millis(item.optString("starts_at")) < JourneyLogic.millis(next.optString("starts_at"))))
                next = item;
        }
        return strings(next);
    }

    /** The screen a spoken or typed command names, as a reply action. */
    private AssistantConversation.Action command(VoiceIntent.Action intent) {
        String[] target = switch (intent) {
            case SOS -> new String[]{"sos", "مساعدة SOS"};
            case HOTEL -> new String[]{"hotel", "فندقي"};
            case SCHEDULE -> new String[]{"schedule", "برنامج الرحلة"};
            case DOCUMENTS -> new String[]{"documents", "وثائقي"};
            case PRAYERS -> new String[]{"prayers", "مواقيت الصلاة"};
            case RITUALS -> new String[]{"content", "مناسكي"};
            case CALL_GUIDE -> new String[]{"call-guide", "اتصل بالمرشد"};
            default -> null;
        };
        // A null target means no screen. Apart from calling the guide, which is always offered, a
        // command is dropped when the role may not open its screen.
        if (target == null || !"call-guide".equals(target[0]) && !AppContract.mayOpenScreen(role, target[0])) return null;
        return new AssistantConversation.Action(target[0], Localization.text(this, target[1]));
    }

    private final class AssistantHost implements AssistantChatUi.Host {
        /**
         * In order: the persona, an urgent SOS, the follow-up context, commands, the trip's own
         * data, then the server; offline, the local knowledge corpus.
         */
        @Override public void submit(String requestId, String prompt, String imageJpegBase64, AssistantChatUi.ReplyCallback callback) {
            boolean french = Localization.isFrench(MainActivity.this);
            List<AssistantConversation.Action> actions = new ArrayList<>();
            // A persona reply ends the chain at once, with no actions.
            String persona = RafiqPersona.reply(prompt);
            if (persona != null) {
                callback.answer(new AssistantChatUi.Answer(persona, new ArrayList<>(), actions, "local"));
                return;
            }
            // An urgent prompt answers at once with the SOS action, before any context or server
            // step.
            if (AssistantRouting.urgent(prompt)) {
                actions.add(command(VoiceIntent.Action.SOS));
                callback.answer(new AssistantChatUi.Answer(Localization.text(MainActivity.this,
                        "راني معاك. اضغط مساعدة SOS ليصل طلبك لفريقك الآن، أو اتصل بالمرشد."), new ArrayList<>(), actions, "local"));
                return;
            }
            List<String> recent = new ArrayList<>();
            JSONArray messages = assistant == null ? new JSONArray() : assistant.snapshot().optJSONArray("messages");
            // The last message is skipped, so with five messages only indexes 0 to 3 are looked
            // at, and only user messages are kept.
            for (int i = 0; messages != null && i < messages.length() - 1; i++)
                if ("user".equals(messages.optJSONObject(i).optString("role"))) recent.add(messages.optJSONObject(i).optString("text"));
            AssistantContext.Resolution resolved = AssistantContext.resolve(prompt, recent, french);
            // An unclear follow-up is answered with a question back instead of a guess.
            if (resolved.needsClarification()) {
                callback.answer(new AssistantChatUi.Answer(resolved.clarification, new ArrayList<>(), actions, "local"));
                return;
            }
            String question = resolved.question;
            // A recognised command only adds an action button; the chain still goes on for an
            // answer.
            AssistantConversation.Action command = command(VoiceIntent.route(question));
            if (command != null) actions.add(command);
            // The trip's own fields and next event can answer without the network, with a reminder
            // line appended.
            String trip = LocalTripAssistant.answer(question, strings(trip()), nextEvent(),
                    Localization.text(MainActivity.this, "تأكد من المرافق إذا تغيّر شيء."));
            if (trip != null) {
                callback.answer(new AssistantChatUi.Answer(trip, new ArrayList<>(), actions, "local"));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("request_id", requestId).put("question", question).put("language", french ? "fr" : "ar");
                // An image is sent only when one was attached; an empty string means none.
                if (!imageJpegBase64.isEmpty()) body.put("image_base64", imageJpegBase64);
            } catch (Exception ignored) { }
            api.post("ai/assistant", body, (data, failure) -> {
                if (failure == null) {
                    List<String> sources = new ArrayList<>();
                    JSONArray given = data.optJSONArray("sources");
                    for (int i = 0; given != null && i < given.length(); i++) sources.add(given.optString(i));
                    JSONArray offered = data.optJSONArray("actions");
                    for (int i = 0; offered != null && i < offered.length(); i++) {
                        String id = offered.optJSONObject(i).optString("id");
                        // Server actions are kept only when the role may open them, except
                        // translation, which is always kept.
                        if (AppContract.mayOpenScreen(role, id) || "translation".equals(id))
                            actions.add(new AssistantConversation.Action(id, offered.optJSONObject(i).optString("label")));
                    }
                    callback.answer(new AssistantChatUi.Answer(data.optString("answer", data.optString("text")), sources, actions, "ai"));
                } else if (!failure.network) callback.failed(failure.message);
                else {
                    LocalKnowledge.Answer known = null;
                    try {
                        if (knowledge == null) knowledge = new LocalKnowledge(getAssets().open("knowledge66.tsv"));
                        known = knowledge.answer(question, french);
                    } catch (Exception ignored) { }
                    List<String> sources = new ArrayList<>();
                    // The source and URL become sources only when non-empty.
                    if (known != null) for (String source : new String[]{known.source, known.url}) if (!source.isEmpty()) sources.add(source);
                    callback.answer(new AssistantChatUi.Answer(known == null ? LocalKnowledge.unknown(french) : known.text, sources, actions, "offline"));
                }
            });
        }
        @Override public void action(String id) {
            // Clearing empties both the open screen and its encrypted saved copy, so the
            // conversation does not come back on the next visit.
            if ("clear-conversation".equals(id)) {
                if (assistant != null) assistant.clear();
                secure.remove(assistantKey());
            } else if ("call-guide".equals(id)) platform.dial(trip().optString("guide_phone"));
            else if ("translation".equals(id)) platform.translationScreen();
            else open(id);
        }
        @Override public void pickImage(AssistantChatUi.ImageResult callback) {
            MainActivity.this.pickImage((bytes, caption, error) -> callback.done(bytes, error));
        }
        @Override public void speak(String text) {
            LocalVoice device = deviceVoice();
            // The two-argument speak has no completion callback, so null is passed to the device
            // voice.
            if (device != null) device.speak(text, Localization.language(MainActivity.this), null);
            else platform.speak(text);
        }
        @Override public void speak(String text, Runnable completed) {
            LocalVoice device = deviceVoice();
            if (device != null) device.speak(text, Localization.language(MainActivity.this), completed);
            else platform.speak(text, Localization.language(MainActivity.this), completed);
        }
        @Override public void requestVoice(AssistantChatUi.VoiceResult callback) { listen(callback::done); }
        @Override public void beginHoldVoice(AssistantChatUi.VoiceResult callback) {
            LocalVoice device = deviceVoice();
            if (device != null) device.listen(listening(), callback::done);
            else platform.beginHoldVoice(listening(), callback::done);
        }
        @Override public void finishHoldVoice(boolean cancel) {
            // Both the device voice and the platform are told, since either one may be the active
            // listener.
            if (localVoice != null) localVoice.finish(cancel);
            platform.finishHoldVoice(cancel);
        }
        @Override public void finishVoice() {
            if (localVoice != null) localVoice.finish(false);
            platform.finishVoice();
        }
        @Override public void cancel(String requestId) {
            // Only an empty request id stops voice; cancelling a specific request returns at once.
            if (!requestId.isEmpty()) return;
            if (localVoice != null) localVoice.cancel();
            platform.stopListening();
        }
        @Override public void changed(JSONObject state) {
            // Every state change is written to the per-account key that assistant() restores from.
            try { secure.put(assistantKey(), state.toString()); } catch (Exception ignored) { }
        }
    }

    /** The rites guide in the content area; progress is kept only for a signed-in user. */
    private void pilgrimGuide() {
        LinearLayout page = page();
        show(page);
        // Progress storage is handed over only when someone is signed in, so a guest's progress is
        // not kept.
        guide = new PilgrimGuide(this, page, user == null ? null : local, dark, senior, new PilgrimGuide.Actions() {
            @Override public void prayers() { platform.prayerScreen(); }
            @Override public void translation() { platform.translationScreen(); }
            @Override public void speak(String text) { platform.speak(text); }
            @Override public void map(double latitude, double longitude, String name) {
                platform.showDirection(latitude, longitude, name);
            }
        });
        guide.show();
    }

    /** The Quran reader; it needs its host attached before it loads. */
    private void quranReader() {
        LinearLayout page = page();
        show(page);
        quran = new QuranReader(this, page, dark, senior);
        // The reader is attached to the shown page before show() loads it.
        quran.show();
    }

    private void toast(String message) {
        android.widget.Toast.makeText(this, Localization.text(this, message), android.widget.Toast.LENGTH_LONG).show();
    }

    /** Sharing starts after the sharing terms are accepted, and stops with the server told. */
    private void toggleSharing() {
        String group = user.optString("group_id");
        // A non-empty saved group means sharing consent is on, so the toggle stops sharing.
        // Otherwise the consent dialog runs first and starts sharing only when accepted.
        if (!LocationContinuity.savedGroup(this).isEmpty()) platform.stopSharing(group);
        else SharingConsent.show(this, api, local, () -> platform.startSharing(group));
    }

    /** The shared positions the server gives this user: staff see their group's. */
    private void locations() {
        listScreen("مواقع الفوج", "locations?group_id=" + Uri.encode(user.optString("group_id")), "لا توجد مواقع مشتركة الآن.", (list, item) -> {
            text(list, item.optString("name"), true);
            text(list, "آخر تسجيل: " + time(item.optString("recorded_at")), false);
            // Accuracy is rounded to whole metres, e.g. 12.6 shows as ±13 m, and a missing
            // accuracy shows as 0.
            text(list, Localization.format(this, "الدقة: ±%d م", Math.round(item.optDouble("accuracy", 0))), false);
            if (PlatformFeatures.valid(item.optDouble("lat", Double.NaN), item.optDouble("lng", Double.NaN)))
                row(list, "اذهب إلى موقعه", () -> platform.showDirection(item.optDouble("lat"), item.optDouble("lng"), item.optString("name")));
        });
    }

    /** The followed pilgrim's status, shown for 30 s after each verification. */
    private void family() {
        LinearLayout page = subPage("عائلتي");
        LinearLayout status = column(page);
        // "Check now" re-runs the whole method: a new page and a new window generation, so a reply
        // to an earlier check is dropped.
        row(page, "تحقق الآن", this::family);
        show(page);
        String id = user.optString("id");
        // The generation and id are checked again when the reply arrives, along with the clock,
        // before anything is drawn.
        long generation = familyWindow.begin(id);
        api.get("family-status", (data, failure) -> {
            if (failure != null) {
                text(status, failure.message, false);
                return;
            }
            if (!familyWindow.verified(generation, id, android.os.SystemClock.elapsedRealtime())) return;
            // A successful reply is expected to contain the pilgrim object.
            JSONObject pilgrim = data.optJSONObject("pilgrim");
            text(status, "المعتمر: " + pilgrim.optString("name"), true);
            text(status, "الموقع مسجل: " + (pilgrim.optBoolean("sharing") ? "نعم" : "لا"), false);
            text(status, "آخر تسجيل: " + time(pilgrim.optString("last_seen")), false);
            Localization.apply(status);
            familyTick(status, id);
        });
    }

    private void familyTick(LinearLayout status, String id) {
        // The loop ends once the column is detached, so leaving the screen stops the once-a-second
        // ticks.
        if (!status.isAttachedToWindow()) return;
        if (familyWindow.visible(id, android.os.SystemClock.elapsedRealtime())) {
            status.postDelayed(() -> familyTick(status, id), 1000L);
            return;
        }
        // When the window ends, the status is cleared and replaced by the expired notice.
        status.removeAllViews();
        text(status, "انتهت مدة العرض. اضغط تحقق الآن لرؤية الحالة من جديد.", false);
        Localization.apply(status);
    }

    private void about() {
        LinearLayout page = subPage("حول رفيق");
        page.addView(RafiqDesign.label(this, "رفيق المعتمر " + BuildInfo.VERSION + " · by Example Agency",
                16, RafiqDesign.ink(dark), false));
        show(page);
    }

    /**
     * The order matters: the first steps still read "last-user", and sharing is revoked while the
     * session still holds, so the logout waits for that answer.
     */
    private void signOut() {
        // The saved group is read first, while "last-user" still exists, since LocationContinuity
        // reads that record and endSession removes it.
        String sharing = LocationContinuity.savedGroup(this);
        NotificationReceiver.clearAccountNotifications(this);
        ScheduleNotifications.cancelAll(this);
        BackgroundSyncJob.cancel(this);
        autoSync.stop();
        platform.stopNotificationPolling();
        NearbyPlacesService.stop(this);
        familyWindow.invalidate();
        // Local sharing stops before the server is told that consent is withdrawn.
        LocationSharingService.stopAll(this);
        JSONObject revoke = new JSONObject();
        try {
            revoke.put("group_id", sharing).put("consent", false).put("client_id", java.util.UUID.randomUUID().toString());
        } catch (Exception ignored) { }
        if (sharing.isEmpty()) endSession();
        else api.post("location", revoke, (data, failure) -> endSession());
    }

    private void endSession() {
        // The logout reply is ignored. The stored user is then removed, and showRoles clears the
        // user and role before drafts are dropped.
        api.post("logout", new JSONObject(), (data, failure) -> { });
        NotificationReceiver.clearServerNotifications(this);
        secure.remove("last-user");
        showRoles();
        drafts.clear();
    }

    /** The services the current role may open; before sign-in, the public ones. */
    private HomeServicesView grid() {
        // Simple mode comes from MainActivity's own preferences, and reading a label aloud goes
        // through the platform voice.
        HomeServicesView grid = new HomeServicesView(this, dark, senior, prefs.getBoolean("simple_mode", false),
                new HomeServicesView.Listener() {
                    @Override public void onSelected(String id) { open(id); }
                    @Override public void onReadLabel(String text) { platform.speak(text); }
                });
        List<HomeServicesView.Item> items = new ArrayList<>();
        for (HomeServicesView.Item item : HomeServicesView.defaultItems(false))
            if (AppContract.mayOpenScreen(role, item.id)) items.add(item);
        // MORE_ITEMS is added only when signed in. For the family role, the chat tile is
        // relabelled as the family chat.
        if (user != null) for (HomeServicesView.Item item : MORE_ITEMS)
            if (AppContract.mayOpenScreen(role, item.id))
                items.add("family".equals(role) && "chat".equals(item.id) ? item("chat", "محادثة العائلة") : item);
        grid.setItems(items.toArray(new HomeServicesView.Item[0]));
        int pad = RafiqDesign.dp(this, 8f);
        grid.setPadding(pad, pad, pad, pad);
        return grid;
    }

    private void open(String id) {
        // A signed-out user is checked with an empty role. Every case below reaches the line that
        // sets current, while the default case returns first, so an unknown id leaves current
        // unchanged.
        if (!AppContract.mayOpenScreen(user == null ? "" : role, id)) return;
        switch (id) {
            case "prayers" -> platform.prayerScreen();
            case "qibla" -> platform.showQibla();
            case "navigation" -> platform.offlineMapScreen();
            case "settings" -> settings();
            case "about" -> about();
            case "outbox" -> outbox();
            case "notifications" -> notifications();
            case "schedule" -> schedule();
            case "trip-review" -> tripReview();
            case "hotel" -> hotel();
            case "meeting-points" -> meetingPoints();
            case "sos", "help" -> helpForm();
            case "chat" -> openChat("family".equals(role) ? "family" : user.optString("group_id"));
            case "assistant" -> assistant();
            case "companion" -> companion();
            case "boarding" -> boarding();
            case "sign-translation" -> signTranslation();
            case "locations" -> locations();
            case "live" -> {
                // The platform is prepared before the session screen exists. live is set only
                // after present(), since present's leaveScreen closes any live session still
                // stored.
                platform.prepareForLive();
                LiveSessionUi next = new LiveSessionUi(this, api, user.optString("group_id"), "", false);
                present(next);
                live = next;
            }
            case "family" -> {
                // The family role checks the pilgrim's status, while other roles open the family
                // conversation.
                if ("family".equals(role)) family();
                else openChat("family");
            }
            case "documents" -> documents();
            case "content" -> pilgrimGuide();
            case "quran" -> quranReader();
            default -> { return; }
        }
        current = id;
    }

    @Override
    public void onBackPressed() {
        // Open guide and reader views get the back press first, each consuming it for their own
        // navigation.
        if (guide != null && guide.handleBack() || quran != null && quran.handleBack()) return;
        // At home when signed in, or on the role screen, back leaves the activity. On a sign-in
        // form it returns to the roles, and inside any screen it returns home.
        if (current.isEmpty() && (user != null || role.isEmpty())) super.onBackPressed();
        else if (user == null) showRoles();
        else enter(user);
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform.resumeDeviceUi();
        BackgroundSyncJob.setActivityForeground(true);
        gps.resume();
        if (guide != null) guide.resume();
        if (companion != null) companion.resume();
        if (live != null) live.resume();
        // Reloads the open chat after returning; it does nothing when no chat is shown.
        refreshChat();
        if (user != null) {
            // Sync, polling, sharing resume and nearby places restart only for a signed-in user.
            autoSync.start();
            platform.startNotificationPolling();
            LocationSharingService.resumeConsented(this, user.optString("group_id"));
            NearbyPlacesService.startIfAllowed(this);
        }
        if (setup != null) setup.onHostResume();
        updater.resume();
        // false asks for a check without the user-initiated flag that the settings row passes.
        updater.check(false);
        RafiqDesign.resume(getWindow().getDecorView());
    }

    @Override
    protected void onPause() {
        platform.pauseDeviceUi();
        BackgroundSyncJob.setActivityForeground(false);
        gps.pause();
        // The family window is invalidated, so the status view does not outlive a pause.
        familyWindow.invalidate();
        if (guide != null) guide.pause();
        if (companion != null) companion.pause();
        if (signUi != null) signUi.pause();
        if (live != null) live.pause();
        if (signCamera != null) signCamera.pause();
        if (voiceNote != null) voiceNote.pauseAndKeepDraft();
        if (assistant != null) {
            assistant.pauseVoice();
            platform.stopListening();
        }
        autoSync.stop();
        platform.stopNotificationPolling();
        // The pending outbox sync's Runnable is run once and then dropped.
        if (outboxSync != null) outboxSync.run();
        outboxSync = null;
        // Background sync is scheduled only for a signed-in mobile role, which keeps sending while
        // the activity is away.
        if (user != null && AppContract.mobileRole(role)) BackgroundSyncJob.schedule(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The session listener is removed first, so a 401 during teardown cannot redraw the
        // sign-in form.
        api.setSessionListener(null);
        SharingConsent.dismiss(this);
        leaveScreen();
        if (voiceNote != null) voiceNote.cancel();
        if (preview != null) preview.close();
        if (localVoice != null) localVoice.close();
        autoSync.close();
        if (setup != null) setup.close();
        updater.close();
        BackgroundSetup.close(this);
        // The API client is closed after every component that might still use it.
        api.close();
        platform.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each owner returns true when it used the code, and the first one that claims the result
        // ends the chain. The platform gets whatever is left.
        if (setup != null && setup.onRequestPermissionsResult(requestCode)) return;
        if (signCamera != null && signCamera.onRequestPermissionsResult(requestCode)) return;
        if (signUi != null && signUi.onRequestPermissionsResult(requestCode)) return;
        if (live != null && live.permission(requestCode)) return;
        platform.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setup gets the first look at every result, before the picker codes below.
        if (setup != null && setup.onActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == PICK_ADHAN) {
            // A cancelled sound pick changes nothing.
            if (resultCode == RESULT_OK) keepAdhan(data);
            return;
        }
        if (requestCode == PICK_IMAGE && pickedImage != null) {
            byte[] bytes = resultCode == RESULT_OK ? picked(data) : null;
            // A cancelled pick gives no bytes and no error, while a pick that cannot be read gives
            // the read error. The callback is then cleared.
            pickedImage.done(bytes, null, bytes == null && resultCode == RESULT_OK ? Localization.text(this, "تعذر قراءة الصورة.") : null);
            pickedImage = null;
            return;
        }
        if (requestCode == PICK_DOCUMENT && pickedDocument != null) {
            byte[] bytes = resultCode == RESULT_OK ? picked(data) : null;
            JSONObject document = null;
            try {
                // The MIME type comes from the content resolver, with PDF as the default, and the
                // name falls back to "document.pdf".
                String mime = bytes == null ? null : getContentResolver().getType(data.getData());
                if (bytes != null) document = new JSONObject().put("media_base64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
                        .put("media_mime", mime == null ? "application/pdf" : mime).put("media_name", displayName(data.getData(), "document.pdf"));
            } catch (Exception ignored) { }
            pickedDocument.done(document, document == null && resultCode == RESULT_OK ? Localization.text(this, "تعذر قراءة الملف.") : null);
            pickedDocument = null;
            return;
        }
        // This includes picker codes whose callback is no longer stored.
        platform.onActivityResult(requestCode, resultCode, data);
    }
}

package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub: the role choice, the home grid for the current role, and the forwarding of lifecycle,
 * permission and activity results to the classes that own each job.
 */
public final class MainActivity extends Activity {
    private static final String[] ROLE_TITLES = {"معتمر", "مرشد", "عائلة", "وكالة"};
    private static final String[] ROLE_DETAILS = {
            "مناسكك، فندقك وتواصلك مع الفوج", "فوجك، الحضور والتوجيه",
            "اطمئن على معتمرك", "لوحة إدارة الوكالة"};

    /** Screens beside the default tiles; each role sees those AppContract.mayOpenScreen allows. */
    private static final HomeServicesView.Item[] MORE_ITEMS = {
            item("family", "عائلتي"), item("chat", "محادثة الفوج"), item("notifications", "الإشعارات"),
            item("settings", "الإعدادات"), item("about", "حول رفيق"), item("outbox", "صندوق الإرسال")};

    private SharedPreferences prefs;
    private PlatformFeatures platform;
    private ApiClient api;
    private LocalStore local;
    private SecureStore secure;
    private AppUpdater updater;
    private DeviceSetup setup;
    private boolean dark, senior;
    private String role = "";
    private JSONObject user;
    private View screen;
    /** The screen opened from home, kept across recreate() so a setting change returns to it. */
    private String current = "";

    private static HomeServicesView.Item item(String id, String label) {
        return new HomeServicesView.Item(id, label, id, RafiqDesign.serviceAccent(id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getPreferences(MODE_PRIVATE);
        dark = prefs.getBoolean("dark", false);
        senior = prefs.getBoolean("senior", false);
        setTheme(dark ? (senior ? R.style.AppThemeDarkSenior : R.style.AppThemeDark)
                : (senior ? R.style.AppThemeSenior : R.style.AppTheme));
        super.onCreate(savedInstanceState);
        RafiqDesign.initialize(this);
        platform = new PlatformFeatures(this);
        api = new ApiClient(this);
        local = new LocalStore(this);
        secure = new SecureStore(this);
        updater = new AppUpdater(this, api);
        // After a final 401 the session is already cleared: the same role signs in again.
        api.setSessionListener(() -> signIn(role));
        JSONObject saved = lastUser();
        if (api.hasSession() && saved != null) {
            enter(saved);
            if (savedInstanceState != null) open(savedInstanceState.getString("screen", ""));
        } else showRoles();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("screen", current);
    }

    private JSONObject lastUser() {
        try {
            String raw = secure.get("last-user");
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
        scroll.setFillViewport(true);
        scroll.addView(page);
        Localization.apply(scroll);
        RafiqDesign.stop(screen);
        screen = scroll;
        setContentView(scroll);
        RafiqDesign.pageEnter(scroll, RafiqDesign.animations(this));
    }

    /** The start: the four roles in the order of AppContract.loginRole, then the public services. */
    private void showRoles() {
        role = "";
        user = null;
        LinearLayout page = page();
        page.addView(RafiqDesign.hero(this, "رفيق المعتمر", RafiqDesign.animations(this), true));
        int margin = RafiqDesign.dp(this, 12f);
        for (int i = 0; i < ROLE_TITLES.length; i++) {
            String kind = AppContract.loginRole(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(margin, margin / 2, margin, margin / 2);
            page.addView(RafiqDesign.roleCard(this, ROLE_TITLES[i], ROLE_DETAILS[i], kind,
                    RafiqDesign.serviceAccent(kind), dark, senior, RafiqDesign.animations(this),
                    () -> select(kind)), params);
        }
        page.addView(grid());
        show(page);
    }

    private void select(String chosen) {
        if (!ManagerAccess.loginEntry(chosen)) return;
        if (!AppContract.mobileRole(chosen)) startActivity(new Intent(this, AgencyDashboardActivity.class));
        else signIn(chosen);
    }

    /** The sign-in form for the chosen role; the server's message shows under it on failure. */
    private void signIn(String chosen) {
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
            login.setEnabled(false);
            api.post("login", body, (data, failure) -> {
                login.setEnabled(true);
                JSONObject signed = data == null ? null : data.optJSONObject("user");
                if (failure == null && signed != null) {
                    saveUser(signed);
                    enter(signed);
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
        local.scope(entered);
        JSONObject bootstrap = local.get("bootstrap");
        return CacheReauthPolicy.mayRestore(entered, cached.optString("id"),
                bootstrap == null ? 0 : bootstrap.optLong("_cached_at"), System.currentTimeMillis());
    }

    private void saveUser(JSONObject signed) {
        try {
            secure.put("last-user", new JSONObject().put("id", signed.optString("id"))
                    .put("role", signed.optString("role")).put("group_id", signed.optString("group_id")).toString());
        } catch (Exception ignored) { }
    }

    /** Home for a signed-in user; the trip data is cached for offline use. */
    private void enter(JSONObject signed) {
        current = "";
        user = signed;
        role = signed.optString("role");
        local.scope(signed.optString("id"));
        if (api.hasSession()) api.get("bootstrap", (data, failure) -> {
            if (failure == null) local.put("bootstrap", data, 24L * 60 * 60 * 1000);
        });
        LinearLayout page = page();
        page.addView(RafiqDesign.hero(this, "رفيق المعتمر", RafiqDesign.animations(this), false));
        page.addView(grid());
        show(page);
    }

    /** First-run setup; its choice of senior mode and location sharing is applied when it closes. */
    private void deviceSetup() {
        if (setup != null) setup.close();
        setup = new DeviceSetup(this, senior, !LocationContinuity62.savedGroup(this).isEmpty(), (share, seniorMode) -> {
            prefs.edit().putBoolean("device_setup_done", true).apply();
            if (share && user != null) platform.startSharing(user.optString("group_id"));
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
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = RafiqDesign.dp(this, 8f);
        page.addView(button, params);
    }

    /** A switch on one of MainActivity's preferences; the screen is rebuilt with the new value. */
    private void toggle(LinearLayout page, String text, String key) {
        Switch option = new Switch(this);
        option.setText(text);
        option.setTextColor(RafiqDesign.ink(dark));
        option.setChecked(prefs.getBoolean(key, false));
        option.setOnCheckedChangeListener((view, on) -> {
            prefs.edit().putBoolean(key, on).apply();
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
        row(page, "التوجيه بالكاميرا", () -> NavigationConsent.configure(this, null));
        row(page, "تنبيهات الأماكن القريبة", platform::togglePlaceAlerts);
        row(page, "التشغيل في الخلفية", () -> BackgroundSetup63.show(this, this::deviceSetup));
        row(page, "إعداد الهاتف", this::deviceSetup);
        row(page, "التحقق من التحديث", () -> updater.check(true));
        row(page, "تسجيل الخروج", this::signOut);
        show(page);
    }

    private void about() {
        LinearLayout page = subPage("حول رفيق");
        page.addView(RafiqDesign.label(this, "رفيق المعتمر " + BuildInfo.VERSION + " · by Example Agency",
                16, RafiqDesign.ink(dark), false));
        show(page);
    }

    /** The order matters: the first steps still read "last-user". */
    private void signOut() {
        NotificationReceiver.clearAccountNotifications(this);
        ScheduleNotifications.cancelAll(this);
        BackgroundSyncJob.cancel(this);
        LocationSharingService.stopAll(this);
        api.post("logout", new JSONObject(), (data, failure) -> { });
        NotificationReceiver.clearServerNotifications(this);
        secure.remove("last-user");
        showRoles();
    }

    /** The services the current role may open; before sign-in, the public ones. */
    private HomeServicesView grid() {
        HomeServicesView grid = new HomeServicesView(this, dark, senior, prefs.getBoolean("simple_mode", false),
                new HomeServicesView.Listener() {
                    @Override public void onSelected(String id) { open(id); }
                    @Override public void onReadLabel(String text) { platform.speak(text); }
                });
        List<HomeServicesView.Item> items = new ArrayList<>();
        for (HomeServicesView.Item item : HomeServicesView.defaultItems(false))
            if (AppContract.mayOpenScreen(role, item.id)) items.add(item);
        if (user != null) for (HomeServicesView.Item item : MORE_ITEMS)
            if (AppContract.mayOpenScreen(role, item.id)) items.add(item);
        grid.setItems(items.toArray(new HomeServicesView.Item[0]));
        int pad = RafiqDesign.dp(this, 8f);
        grid.setPadding(pad, pad, pad, pad);
        return grid;
    }

    private void open(String id) {
        if (!AppContract.mayOpenScreen(user == null ? "" : role, id)) return;
        switch (id) {
            case "prayers" -> platform.prayerScreen();
            case "qibla" -> platform.showQibla();
            case "navigation" -> platform.offlineMapScreen();
            case "settings" -> settings();
            case "about" -> about();
            default -> { return; }
        }
        current = id;
    }

    @Override
    public void onBackPressed() {
        if (user == null && !role.isEmpty()) showRoles();
        else if (!current.isEmpty()) enter(user);
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform.resumeDeviceUi();
        if (setup != null) setup.onHostResume();
        updater.resume();
        updater.check(false);
        RafiqDesign.resume(getWindow().getDecorView());
    }

    @Override
    protected void onPause() {
        platform.pauseDeviceUi();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        api.setSessionListener(null);
        if (setup != null) setup.close();
        updater.close();
        BackgroundSetup63.close(this);
        api.close();
        platform.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (setup != null && setup.onRequestPermissionsResult(requestCode)) return;
        platform.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (setup != null && setup.onActivityResult(requestCode, resultCode, data)) return;
        platform.onActivityResult(requestCode, resultCode, data);
    }
}

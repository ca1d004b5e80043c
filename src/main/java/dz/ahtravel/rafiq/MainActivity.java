package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

    private SharedPreferences prefs;
    private PlatformFeatures platform;
    private boolean dark, senior;
    private String role = "";
    private View screen;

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
        showRoles();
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
        if (!AppContract.mobileRole(chosen)) {
            startActivity(new Intent(this, AgencyDashboardActivity.class));
            return;
        }
        role = chosen;
        LinearLayout page = page();
        page.addView(RafiqDesign.hero(this, "رفيق المعتمر", RafiqDesign.animations(this), false));
        page.addView(grid());
        show(page);
    }

    /** The services the current role may open; with no role, the public ones. */
    private HomeServicesView grid() {
        HomeServicesView grid = new HomeServicesView(this, dark, senior, prefs.getBoolean("simple_mode", false),
                new HomeServicesView.Listener() {
                    @Override public void onSelected(String id) { open(id); }
                    @Override public void onReadLabel(String text) { platform.speak(text); }
                });
        List<HomeServicesView.Item> items = new ArrayList<>();
        for (HomeServicesView.Item item : HomeServicesView.defaultItems(false))
            if (AppContract.mayOpenScreen(role, item.id)) items.add(item);
        grid.setItems(items.toArray(new HomeServicesView.Item[0]));
        int pad = RafiqDesign.dp(this, 8f);
        grid.setPadding(pad, pad, pad, pad);
        return grid;
    }

    private void open(String id) {
        if (!AppContract.mayOpenScreen(role, id)) return;
        switch (id) {
            case "prayers" -> platform.prayerScreen();
            case "qibla" -> platform.showQibla();
            case "navigation" -> platform.offlineMapScreen();
            default -> { }
        }
    }

    @Override
    public void onBackPressed() {
        if (!role.isEmpty()) showRoles();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform.resumeDeviceUi();
        RafiqDesign.resume(getWindow().getDecorView());
    }

    @Override
    protected void onPause() {
        platform.pauseDeviceUi();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        platform.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        platform.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows a full-screen offline map sheet: a canvas map drawn from bundled road JSON, an OpenMap
 * view layered above it, and a card with the destination, the remaining walking distance and a
 * status line. show() builds the views and parses the assets on a background thread, caching them
 * in the static CACHE. It picks one map with choose() and hands it to both RoadView and OpenMap.
 * Location fixes enter through updateLocation(), which updates route progress and may start a plan
 * through OfflineRouting on a worker thread. Every background or delayed callback compares a
 * captured generation and dialog against the live fields, so results that arrive after close() or
 * a newer show() are dropped. updateLabels() derives all status text and button states from this
 * shared state.
 */
package dz.ahtravel.rafiq;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline map sheet for the bundled Makkah and Madinah road data.
 *
 * <p>The JSON files are parsed once and cached; roads, walking ways,
 * restricted ways, the destination and the user's location are drawn on a
 * canvas.</p>
 */
public final class OfflineMap {
    /**
     * Asset names under offline-maps. The order matters in choose(): the first map whose area
     * contains the target, or else the user, is the one shown.
     */
    private static final String[] FILES = {"makkah.json", "madinah.json"};
    /**
     * Parsed maps shared by every instance and kept for the life of the process, keyed by asset
     * file name and guarded by synchronizing on the map itself. Only successful parses are stored,
     * so a file that failed to load is read again on the next show().
     */
    private static final Map<String, MapData> CACHE = new LinkedHashMap<>();

    private final Activity activity;
    /**
     * Main-thread handler that runs the five-second ageTick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The sheet currently open, or null after close(). Async callbacks compare it with the dialog
     * they captured to detect a replaced or closed sheet.
     */
    private Dialog dialog;
    private AlertDialog information;
    private Runnable ageTick;
    private RoadView roadView;
    private OpenMap openMap;
    private TextView city, status, distance, mode;
    private Thread routeThread;
    /**
     * Route from the last finished plan. It is null while nothing has been planned, while a plan
     * is loading, or when planning found no route.
     */
    private WalkingRoute walkingRoute;
    /**
     * Position along walkingRoute, recomputed only from fixes that pass routeFix().
     */
    private WalkingRoute.Progress routeProgress;
    /**
     * Where the last plan started. It is used with plannedAt to throttle repeated plans from
     * roughly the same place.
     */
    private Location plannedStart;
    /**
     * plannedAt is the SystemClock.elapsedRealtime() value when the last plan started; 0 means no
     * throttle applies. deviationAt is when the current streak of off-route fixes began; 0 means
     * there is no streak.
     */
    private long plannedAt, deviationAt;
    private int offRouteFixes;
    private boolean routeLoading;
    /**
     * "WAITING", "LOADING" or the status string of the last OfflineRouting result. updateLabels()
     * maps a few known result values to specific messages.
     */
    private String routeStatus = "WAITING";
    private double targetLat, targetLng;
    private String targetTitle = "";
    private Location location;
    /**
     * Bumped by show() and close(). A callback whose captured epoch no longer matches belongs to a
     * sheet that is gone.
     */
    private int generation;
    /**
     * Read once per show(): large enlarges text and touch targets, and dark switches every colour
     * helper below.
     */
    private boolean large, dark;
    private View ownControl, targetControl, overviewControl;

    public OfflineMap(Activity activity) { this.activity = activity; }
    /**
     * Returns the French text when the app language is French and the Arabic text otherwise.
     */
    private String t(String ar, String fr) { return Localization.isFrench(activity) ? fr : ar; }

    /**
     * Converts dp to whole pixels, rounding to nearest. For example, 5 dp at density 2.625 is
     * 13.125 + 0.5, which truncates to 13 px.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private int ink() { return RafiqDesign.ink(dark); }
    private int muted() { return RafiqDesign.muted(dark); }
    private int card() { return RafiqDesign.surface(dark); }
    private int accent() { return dark ? 0xffe5dbc8 : 0xff75664d; }
    private int gold() { return dark ? 0xffeac88a : 0xffa2742e; }

    /**
     * Reports data as present when the offline-maps asset folder lists at least one entry; any
     * exception counts as no data. It does not check for the specific FILES names, so show() can
     * still end in the unavailable state.
     */
    public boolean hasData() {
        try { return activity.getAssets().list("offline-maps").length > 0; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Opens a new sheet, closing any earlier one first. It stores the target and a copy of the
     * starting fix, builds the views, starts the periodic tick and starts the asset load. It
     * returns the shown dialog.
     */
    public Dialog show(double latitude, double longitude, String title, Location currentLocation) {
        close();
        targetLat = latitude;
        targetLng = longitude;
        targetTitle = title == null ? "" : title;
        location = valid(currentLocation) ? new Location(currentLocation) : null;
        // Captured by the tick and the loader so both stop acting once close() or another show()
        // bumps generation.
        final int epoch = ++generation;
        // Large mode applies when the "senior" preference is set or the system font scale is at
        // least 1.30. For example, 1.30 qualifies and 1.15 does not; it switches icon buttons from
        // 40 to 48 dp.
        large = activity.getPreferences(0).getBoolean("senior", false)
                || activity.getResources().getConfiguration().fontScale >= 1.30f;
        dark = activity.getPreferences(0).getBoolean("dark", false);
        dialog = new Dialog(activity);
        // Final copy used by the dismiss listener and the async callbacks to check that this exact
        // dialog is still the current one.
        final Dialog current = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOwnerActivity(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(Localization.layoutDirection(activity));
        root.setBackgroundColor(card());

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(5), dp(8), dp(5));
        // Header icon buttons: close on the leading side and the information dialog on the
        // trailing side, each a square touch target.
        header.addView(action("close",
                        t("إغلاق الخريطة", "Fermer la carte"), this::close),
                new LinearLayout.LayoutParams(dp(large ? 48 : 40), dp(large ? 48 : 40)));
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(5), 0, dp(5), 0);
        titles.addView(text(t("وجهتك أمامك", "Votre destination"), large ? 19 : 17, ink(), true));
        titles.addView(text(t("داخل رفيق · بدون إنترنت", "Dans Rafiq · hors ligne"),
                large ? 12 : 11, muted(), false));
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(action("info",
                        t("معلومات الخريطة", "Informations de la carte"), this::showInformation),
                new LinearLayout.LayoutParams(dp(large ? 48 : 40), dp(large ? 48 : 40)));
        root.addView(header);

        // Landscape on wide screens puts the map and the actions side by side.
        Configuration configuration = activity.getResources().getConfiguration();
        // Needs both at least 480 dp of width and width greater than height. For example, 800×400
        // dp goes side by side, while a 420×300 dp window stays stacked.
        boolean landscape = configuration.screenWidthDp >= 480 && configuration.screenWidthDp > configuration.screenHeightDp;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout mapFrame = new FrameLayout(activity);
        RoadView preview = new RoadView();
        roadView = preview;
        mapFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Every zoom and centering action below is sent to both RoadView and OpenMap so the two
        // layers stay in step.
        openMap = new OpenMap(activity);
        // OpenMap is layered above the canvas map.
        mapFrame.addView(openMap, new FrameLayout.LayoutParams(-1, -1));
        body.addView(mapFrame, landscape ? new LinearLayout.LayoutParams(0, -1, 1)
                : new LinearLayout.LayoutParams(-1, 0, 1));
        // Map chip showing the city once data loads. Its 70 dp end margin keeps it clear of the
        // north badge that RoadView draws 36 dp from the right edge with a 20 dp radius.
        city = text(t("جارٍ فتح الخريطة…", "Ouverture de la carte…"), large ? 13 : 11, muted(), true);
        city.setSingleLine(true);
        city.setEllipsize(TextUtils.TruncateAt.END);
        city.setPadding(dp(12), dp(8), dp(12), dp(8));
        city.setBackground(RafiqDesign.border(activity, card(),
                RafiqDesign.stroke(dark), 16));
        FrameLayout.LayoutParams cityLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        cityLayout.setMargins(dp(12), dp(12), dp(70), 0);
        mapFrame.addView(city, cityLayout);
        LinearLayout zoomButtons = new LinearLayout(activity);
        zoomButtons.setOrientation(LinearLayout.VERTICAL);
        zoomButtons.setBackground(RafiqDesign.border(activity, card(),
                RafiqDesign.stroke(dark), 20));
        zoomButtons.setElevation(dp(2));
        // Zoom in by a factor of 1.5 on the canvas map and pass the matching "plus" command to
        // OpenMap; minus below uses 1/1.5.
        zoomButtons.addView(action("plus", t("تكبير الخريطة", "Agrandir la carte"), () -> {
            if (roadView != null) roadView.zoom(1.5f);
            if (openMap != null) openMap.action("plus");
        }), new LinearLayout.LayoutParams(dp(large ? 48 : 40), dp(large ? 48 : 40)));
        View divider = new View(activity);
        divider.setBackgroundColor(RafiqDesign.stroke(dark));
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(-1, dp(1));
        dividerLayout.setMargins(dp(12), 0, dp(12), 0);
        zoomButtons.addView(divider, dividerLayout);
        zoomButtons.addView(action("minus", t("تصغير الخريطة", "Réduire la carte"), () -> {
            if (roadView != null) roadView.zoom(1 / 1.5f);
            if (openMap != null) openMap.action("minus");
        }), new LinearLayout.LayoutParams(dp(large ? 48 : 40), dp(large ? 48 : 40)));
        FrameLayout.LayoutParams zoomLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Anchored to the right edge. RoadView.bounds() keeps 76 dp free on that side so markers
        // and labels are not hidden under these buttons.
        zoomLayout.rightMargin = dp(12);
        mapFrame.addView(zoomButtons, zoomLayout);
        // Attribution stays left-to-right in both languages, and tapping it opens the same
        // information dialog as the header button.
        TextView attribution = text("© OpenStreetMap contributors", 10, muted(), false);
        Localization.keepSource(attribution);
        attribution.setTextDirection(View.TEXT_DIRECTION_LTR);
        attribution.setPadding(dp(6), dp(4), dp(6), dp(4));
        attribution.setBackground(RafiqDesign.shape(activity, card(), 8));
        attribution.setContentDescription("© OpenStreetMap contributors · ODbL 1.0");
        attribution.setOnClickListener(view -> showInformation());
        FrameLayout.LayoutParams attributionLayout = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        attributionLayout.setMargins(0, 0, dp(8), dp(6));
        mapFrame.addView(attribution, attributionLayout);

        // The bottom information card scrolls so that it fits compact screens.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(7));
        panel.setBackgroundColor(card());
        LinearLayout summary = new LinearLayout(activity);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(RafiqDesign.shape(activity, dark ? 0xff3c342b : 0xfff5eddf, 16));
        iconBox.addView(new MapGlyph("target"), new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        summary.addView(iconBox, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout summaryText = new LinearLayout(activity);
        summaryText.setOrientation(LinearLayout.VERTICAL);
        summaryText.setPadding(dp(10), 0, dp(10), 0);
        summaryText.addView(text(t("الوجهة", "DESTINATION"), large ? 12 : 10, muted(), true));
        TextView target = RafiqDesign.rawLabel(activity, targetTitle.isEmpty()
                ? t("وجهتك المحددة", "Destination sélectionnée") : targetTitle,
                large ? 18 : 15, ink(), true);
        Localization.keepSource(target);
        target.setMaxLines(2);
        target.setEllipsize(TextUtils.TruncateAt.END);
        summaryText.addView(target);
        summary.addView(summaryText, new LinearLayout.LayoutParams(0, -2, 1));
        // Remaining walking distance; distanceText() supplies the value, or a dash when no
        // reliable on-route figure exists.
        distance = text("—", large ? 21 : 17, gold(), true);
        distance.setTextDirection(View.TEXT_DIRECTION_LTR);
        distance.setGravity(Gravity.CENTER);
        summary.addView(distance);
        panel.addView(summary);
        status = text(t("جارٍ فتح الخريطة…", "Ouverture de la carte…"), large ? 13 : 11, muted(), false);
        status.setMaxLines(2);
        status.setPadding(0, dp(8), 0, dp(3));
        // A polite live region lets screen readers announce status changes made by updateLabels()
        // without the user moving focus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        // Kept hidden; updateLabels() sets it to GONE on every refresh.
        mode = text("", large ? 12 : 10, muted(), false);
        mode.setVisibility(View.GONE);
        mode.setMaxLines(2);
        mode.setPadding(0, 0, 0, dp(7));
        panel.addView(mode);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setBackground(RafiqDesign.border(activity, RafiqDesign.soft(dark),
                RafiqDesign.stroke(dark), 18));
        // The three centering actions. updateLabels() enables each one only when it has something
        // to show, such as a location inside the map for "own".
        ownControl = centerAction(t("موقعي", "Ma position"), "location", () -> {
            if (roadView != null) roadView.centerLocation();
            if (openMap != null) openMap.action("own");
        });
        targetControl = centerAction(t("الوجهة", "Destination"), "target", () -> {
            if (roadView != null) roadView.centerTarget();
            if (openMap != null) openMap.action("target");
        });
        overviewControl = centerAction(t("نظرة كاملة", "Vue complète"), "overview", () -> {
            if (roadView != null) roadView.overview(true);
            if (openMap != null) openMap.action("overview");
        });
        actions.addView(ownControl, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(targetControl, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(overviewControl, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        ScrollView panelScroll = new ScrollView(activity);
        panelScroll.setFillViewport(false);
        panelScroll.setClipToPadding(false);
        panelScroll.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        // Side panel width is 36% of the screen width, clamped to 190–260 dp. For example, an 800
        // dp screen gives 288, which becomes 260; a 520 dp screen gives 187, which becomes 190.
        if (landscape) {
            int maximum = configuration.screenWidthDp * 36 / 100;
            int width = Math.max(190, maximum);
            width = Math.min(260, width);
            body.addView(panelScroll, new LinearLayout.LayoutParams(dp(width), -1));
        } else {
            // In portrait the panel wraps its content unless large mode is on or the screen is
            // under 540 dp tall. In those cases it gets 40% of the height clamped to 150–230 dp:
            // for example, 480 dp gives 192 dp, and 700 dp gives 280, which becomes 230.
            int height = !large && configuration.screenHeightDp >= 540 ? -2
                    : dp(Math.max(150, Math.min(230, configuration.screenHeightDp * 40 / 100)));
            body.addView(panelScroll, new LinearLayout.LayoutParams(-1, height));
        }

        dialog.setContentView(root);
        // close() clears dialog before dismissing, so when close() triggers this listener the
        // check fails and close() is not re-entered. A user dismissal of the current sheet still
        // runs the full cleanup.
        dialog.setOnDismissListener(ignored -> { if (dialog == current) close(); });
        dialog.show();
        // Window settings are applied after show(), because that is when the window layout is set
        // up. The sheet fills the screen, and the bars take the card colour.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setStatusBarColor(card());
            dialog.getWindow().setNavigationBarColor(card());
            // Dark icons on the system bars are requested only for the light theme.
            if (!dark)
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        RafiqDesign.enter(panel, 0, true);
        updateLabels();
        // Runs every 5 s while this sheet is current and showing. It retries planning, refreshes
        // labels so a fix older than 120 s is marked old, and redraws. It stops rescheduling
        // itself as soon as the sheet is stale.
        ageTick = new Runnable() {
            @Override public void run() {
                if (generation != epoch || dialog != current || !current.isShowing()) return;
                requestRoute(false);
                updateLabels();
                if (roadView != null) roadView.invalidate();
                handler.postDelayed(this, 5_000L);
            }
        };
        handler.postDelayed(ageTick, 5_000L);

        // Loads every map file off the main thread; read() serves cached ones directly. The
        // results are applied on the UI thread only if this sheet is still current.
        new Thread(() -> {
            List<MapData> loaded = new ArrayList<>();
            for (String file : FILES) {
                MapData parsed = read(file);
                if (parsed != null) loaded.add(parsed);
            }
            activity.runOnUiThread(() -> {
                if (generation != epoch || dialog != current || !current.isShowing()) return;
                // No file loaded: show the unavailable texts, and set failed so RoadView draws its
                // failure message instead of the loading text.
                if (loaded.isEmpty()) {
                    city.setText(t("خريطة غير متاحة", "Carte indisponible"));
                    status.setText(t("الخريطة المحفوظة غير متاحة الآن", "La carte enregistrée est indisponible"));
                    roadView.failed = true;
                    updateLabels();
                    roadView.invalidate();
                    return;
                }
                // setData() fits the camera; OpenMap receives the raw JSON of the same map plus
                // the target and the current fix.
                MapData selected = choose(loaded);
                roadView.setData(selected);
                if (openMap != null) {
                    openMap.data(selected.raw, targetLat, targetLng, targetTitle);
                    openMap.position(location);
                }
                // Planning needs a route-quality fix, so this usually waits for updateLocation()
                // unless the starting fix already qualifies.
                requestRoute(false);
                updateLabels();
            });
        }, "rafiq-offline-map").start();
        return dialog;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        return RafiqDesign.label(activity, value, sp, color, bold);
    }

    /**
     * Icon-only button with a ripple. The label becomes both the content description and the
     * tooltip, since the glyph itself is hidden from accessibility.
     */
    private View action(String kind, String label, Runnable click) {
        FrameLayout button = new FrameLayout(activity);
        button.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(dark ? 0x25ffffff : 0x206c5e41),
                RafiqDesign.shape(activity, 0, 14), null));
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.addView(new MapGlyph(kind), new FrameLayout.LayoutParams(dp(large ? 26 : 20), dp(large ? 26 : 20), Gravity.CENTER));
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Icon-over-label button used for the three centering actions. Its minimum height is 62 dp in
     * large mode and 44 dp otherwise.
     */
    private View centerAction(String label, String kind, Runnable action) {
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(3), dp(large ? 6 : 3), dp(3), dp(large ? 6 : 3));
        button.setMinimumHeight(dp(large ? 62 : 44));
        button.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(dark ? 0x25ffffff : 0x206c5e41),
                RafiqDesign.shape(activity, 0, 16), null));
        button.addView(new MapGlyph(kind), new LinearLayout.LayoutParams(dp(large ? 22 : 18), dp(large ? 22 : 18)));
        TextView labelView = text(label, large ? 13 : 11, accent(), true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        button.addView(labelView, new LinearLayout.LayoutParams(-1, -2));
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Builds the information text in order: the target title, the route disclaimer, the map city
     * and OSM timestamp when data has loaded, the fix freshness with its time and accuracy, the
     * colour legend, and attribution. It does nothing when the sheet is closed.
     */
    private void showInformation() {
        if (dialog == null || !dialog.isShowing()) return;
        MapData data = roadView == null ? null : roadView.data;
        StringBuilder details = new StringBuilder();
        if (!targetTitle.isEmpty()) details.append(targetTitle).append("\n\n");
        details.append(t("الخط الأزرق مسار مشي محسوب من الممرات المسجّلة في OpenStreetMap، "
                        + "إلى أقرب وصول مسجّل للفندق. التغطية محدودة؛ وقد تتغيّر الممرات أو تُغلق. "
                        + "اتبع اللافتات وتعليمات المرشد.",
                "Le trait bleu suit les passages piétons OpenStreetMap vers l’accès cartographié le plus proche de l’hôtel. La couverture est limitée et des passages peuvent changer ou fermer. Respectez la signalisation et le guide."))
                .append("\n\n");
        if (data != null) details.append(Localization.isFrench(activity) ? data.city : data.cityAr)
                .append(" · ").append(t("تغطية محفوظة محدودة", "Zone enregistrée limitée"))
                .append("\n").append(data.timestamp).append("\n\n");
        // A fix older than 120 s (ageMs() > 120_000) is described as an old saved position;
        // otherwise it is called the last received position.
        if (location == null) details.append(t("لم يصل موقع الجهاز. فعّل الموقع من إعداد رفيق.",
                "Position indisponible. Activez la localisation dans les réglages de Rafiq."));
        else details.append(t(ageMs() > 120_000L ? "آخر موقع محفوظ قديم" : "آخر موقع وصل من الجهاز",
                        ageMs() > 120_000L ? "Dernière position ancienne" : "Dernière position reçue de l’appareil"));
        // The fix time is formatted as HH:mm with Locale.ROOT so the digits stay Latin, using the
        // default time zone of SimpleDateFormat.
        if (location != null && location.getTime() > 0)
            details.append(" · ").append(new SimpleDateFormat("HH:mm", Locale.ROOT)
                    .format(new Date(location.getTime())));
        // Accuracy is appended only when it is present, finite and non-negative, rounded to whole
        // metres. For example, 12.6 shows as "±13 m".
        if (location != null && location.hasAccuracy() && Float.isFinite(location.getAccuracy())
                && location.getAccuracy() >= 0f)
            details.append(" · ±").append(Math.round(location.getAccuracy())).append(" m");
        details.append("\n\n").append(t("الأزرق: موقعك · الذهبي: الوجهة\nالأخضر: ممرات · الأحمر المتقطّع: وصول مقيّد",
                "Bleu : votre position · Or : destination\nVert : passages · Rouge pointillé : accès restreint"))
                .append("\n\n© OpenStreetMap contributors · ODbL 1.0\nopenstreetmap.org/copyright");
        // Only one information dialog is kept at a time; close() dismisses it as well.
        if (information != null) information.dismiss();
        information = new AlertDialog.Builder(activity)
                .setTitle(t("معلومات الخريطة", "Informations de la carte"))
                .setMessage(details.toString())
                .setPositiveButton(t("حسناً", "D’accord"), null)
                .create();
        information.show();
        RafiqDesign.polish(information, dark);
    }

    /**
     * Takes a newer fix unless the current one is still fresh and accurate and
     * the new one is much less accurate.
     */
    public void updateLocation(Location current) {
        if (!valid(current) || !betterFix(current)) return;
        // firstFix and contained describe the previous fix, so they are computed before location
        // is replaced.
        boolean firstFix = location == null;
        boolean contained = roadView != null && roadView.data != null && location != null
                && roadView.data.contains(location.getLatitude(), location.getLongitude());
        // Stores a copy so later changes by the caller to its Location object do not move the
        // marker.
        location = new Location(current);
        if (openMap != null) openMap.position(location);
        // Progress is updated before requestRoute(), because requestRoute() returns early while a
        // route exists and no reroute was asked for. The deviation logic inside
        // updateRouteProgress() is what triggers replanning.
        updateRouteProgress();
        requestRoute(false);
        if (roadView != null) {
            // Refit on the first usable fix and when the user first becomes
            // visible inside the map. While already inside the area, live GPS
            // samples only move the marker so panning/zooming is not interrupted.
            if ((firstFix || !contained) && roadView.autoOverview) roadView.overview(true);
            roadView.invalidate();
            updateLabels();
        }
    }

    /**
     * Rejects a candidate that is older than the current fix, comparing elapsed-realtime stamps
     * when both have one and wall-clock times otherwise. A newer candidate is accepted when the
     * current fix is over 30 s old, worse than 50 m, or when the candidate is within max(3×
     * current accuracy, 75 m). For example, with a fresh 10 m fix a 40 m candidate passes and a 90
     * m candidate is refused.
     */
    private boolean betterFix(Location candidate) {
        if (location == null) return true;
        long candidateRealtime = candidate.getElapsedRealtimeNanos();
        long currentRealtime = location.getElapsedRealtimeNanos();
        if (candidateRealtime > 0 && currentRealtime > 0 && candidateRealtime < currentRealtime) return false;
        if ((candidateRealtime <= 0 || currentRealtime <= 0) && candidate.getTime() > 0
                && location.getTime() > 0 && candidate.getTime() < location.getTime()) return false;
        // Missing accuracy counts as infinitely poor. A current fix without accuracy therefore
        // accepts any newer candidate, and a candidate without accuracy is refused against a
        // fresh, accurate current fix.
        float currentAccuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
        long current = ageMs();
        return current > 30_000 || currentAccuracy > 50 || candidateAccuracy <= Math.max(currentAccuracy * 3, 75);
    }

    /** Dismisses the sheet and cancels its pending route and camera work. */
    public void close() {
        // Bumping generation first makes every pending callback of this sheet ignore its result,
        // including a route plan that keeps running after the interrupt.
        generation++;
        if (openMap != null) { openMap.dispose(); openMap = null; }
        if (routeThread != null) { routeThread.interrupt(); routeThread = null; }
        walkingRoute = null;
        routeProgress = null;
        plannedStart = null;
        plannedAt = 0L;
        deviationAt = 0L;
        offRouteFixes = 0;
        routeLoading = false;
        routeStatus = "WAITING";
        if (information != null) { information.dismiss(); information = null; }
        if (ageTick != null) { handler.removeCallbacks(ageTick); ageTick = null; }
        if (roadView != null) roadView.stopCamera();
        // References are cleared before dismiss(), so the dismiss listener sees dialog != current.
        // updateLabels() also stops early because status and roadView are null.
        Dialog current = dialog;
        dialog = null;
        roadView = null;
        location = null;
        status = null;
        distance = null;
        mode = null;
        city = null;
        ownControl = null;
        targetControl = null;
        overviewControl = null;
        if (current != null && current.isShowing()) {
            if (current.getWindow() != null) RafiqDesign.stop(current.getWindow().getDecorView());
            current.dismiss();
        }
    }

    /**
     * Requires finite coordinates with latitude within ±85° and longitude within ±180°. For
     * example, (45.0, 10.0) passes, while a latitude of 86 or any NaN fails.
     */
    private static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -85 && latitude <= 85 && longitude >= -180 && longitude <= 180;
    }

    private static boolean valid(Location point) {
        return point != null && valid(point.getLatitude(), point.getLongitude());
    }

    /**
     * Chooses the map in priority order: first the map whose area holds the target, then the one
     * holding the user, then the one whose centre is nearest the target. Distance is the squared
     * degree offset, with the longitude gap scaled by the cosine of the map centre's latitude. The
     * caller must pass a non-empty list.
     */
    private MapData choose(List<MapData> loaded) {
        for (MapData map : loaded) if (map.contains(targetLat, targetLng)) return map;
        if (location != null) for (MapData map : loaded)
            if (map.contains(location.getLatitude(), location.getLongitude())) return map;
        MapData nearest = loaded.get(0);
        double best = Double.POSITIVE_INFINITY;
        for (MapData map : loaded) {
            double meters = Math.pow(map.lat - targetLat, 2)
                    + Math.pow((map.lng - targetLng) * Math.cos(Math.toRadians(map.lat)), 2);
            if (meters < best) { best = meters; nearest = map; }
        }
        return nearest;
    }

    /**
     * Returns the cached map, or reads the asset in 8 KiB chunks and parses it as UTF-8 JSON. It
     * gives up with null once more than 8 MiB has been read. Any exception, including a MapData
     * rejection, also yields null, and nothing is cached in that case.
     */
    private MapData read(String file) {
        synchronized (CACHE) {
            if (CACHE.containsKey(file)) return CACHE.get(file);
        }
        try (InputStream input = activity.getAssets().open("offline-maps/" + file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
                if (bytes.size() > 8 * 1024 * 1024) return null;
            }
            MapData parsed = new MapData(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            synchronized (CACHE) { CACHE.put(file, parsed); }
            return parsed;
        } catch (Exception ignored) { return null; }
    }

    // Prefers the elapsed-realtime clock and falls back to Location.getTime().
    // Timestamps more than five seconds in the future are treated as non-live.
    private long ageMs() {
        if (location == null) return Long.MAX_VALUE;
        long nanos = location.getElapsedRealtimeNanos();
        if (nanos > 0) {
            long age = (SystemClock.elapsedRealtimeNanos() - nanos) / 1_000_000L;
            return age < -5_000 ? Long.MAX_VALUE : Math.max(0L, age);
        }
        long time = location.getTime();
        if (time <= 0) return Long.MAX_VALUE;
        long age = System.currentTimeMillis() - time;
        return age < -5_000 ? Long.MAX_VALUE : Math.max(0L, age);
    }

    /** A fix is usable for routing when it is not mocked, accurate to 20 m and at most 15 s old. */
    private boolean routeFix() {
        return location != null && !location.isFromMockProvider() && location.hasAccuracy()
                && Float.isFinite(location.getAccuracy()) && location.getAccuracy() >= 0
                && location.getAccuracy() <= 20f && ageMs() <= 15_000L;
    }

    /**
     * Does nothing without a route or a route-quality fix. The timestamp passed to progress() is
     * the elapsed-realtime value when present, otherwise the wall-clock time.
     */
    private void updateRouteProgress() {
        if (walkingRoute == null || !routeFix()) return;
        long timestamp = location.getElapsedRealtimeNanos() > 0
                ? location.getElapsedRealtimeNanos() : location.getTime();
        routeProgress = walkingRoute.progress(
                location.getLatitude(), location.getLongitude(), location.getAccuracy(), timestamp);
        // Re-request only after three off-route fixes over at least eight seconds.
        if (routeProgress.offRoute) {
            if (deviationAt == 0L) deviationAt = SystemClock.elapsedRealtime();
            offRouteFixes++;
            if (offRouteFixes >= 3 && SystemClock.elapsedRealtime() - deviationAt >= 8_000L) {
                requestRoute(true);
            }
        } else {
            offRouteFixes = 0;
            deviationAt = 0L;
        }
    }

    /**
     * Starts a plan only while the sheet is showing, no plan is loading, the fix passes routeFix()
     * and the target is valid. Without reroute it also skips when a route already exists.
     */
    private void requestRoute(boolean reroute) {
        if (dialog == null || !dialog.isShowing() || routeLoading || !routeFix()
                || !valid(targetLat, targetLng)) return;
        if (!reroute && walkingRoute != null) return;
        long now = SystemClock.elapsedRealtime();
        // Never more than one plan per 15 s. For example, a plan started at 100 s blocks any
        // request until 115 s.
        if (plannedAt > 0L && now - plannedAt < 15_000L) return;
        // An ordinary request is also skipped within 45 s of the last plan if the user is still
        // within 20 m of where it started, so a failed plan is not repeated from the same spot.
        if (!reroute && plannedStart != null && now - plannedAt < 45_000L
                && location.distanceTo(plannedStart) < 20f) return;
        final int epoch = generation;
        final Location start = new Location(location);
        final double destinationLat = targetLat, destinationLng = targetLng;
        plannedStart = start;
        plannedAt = now;
        routeLoading = true;
        routeStatus = "LOADING";
        // The old route and progress are dropped while loading, so the blue line and distance
        // disappear until the new result arrives.
        walkingRoute = null;
        routeProgress = null;
        // Planning runs off the UI thread with the application context. Its result is applied on
        // the UI thread only if generation still matches and a dialog exists.
        routeThread = new Thread(() -> {
            final OfflineRouting.Result result = OfflineRouting.plan(activity.getApplicationContext(),
                    start.getLatitude(), start.getLongitude(), destinationLat, destinationLng);
            activity.runOnUiThread(() -> {
                if (generation != epoch || dialog == null) return;
                routeLoading = false;
                routeStatus = result.status;
                // If the user has moved far from the planned start, plan again
                // from the newest fix.
                if (location != null && location.distanceTo(start) > 45f) {
                    // Clearing plannedAt lifts the 15 s throttle so the replan can start at once.
                    // If the newest fix no longer passes routeFix(), the status stays WAITING with
                    // no route.
                    plannedAt = 0L;
                    routeStatus = "WAITING";
                    requestRoute(true);
                    return;
                }
                // result.route may be null; updateLabels() then explains the failure using
                // routeStatus.
                walkingRoute = result.route;
                offRouteFixes = 0;
                deviationAt = 0L;
                updateRouteProgress();
                updateLabels();
                if (roadView != null) roadView.invalidate();
            });
        }, "rafiq-walking-map");
        routeThread.start();
    }

    /**
     * Shows a dash unless there is a route-quality fix and on-route progress with a finite
     * remaining distance. Otherwise it shows whole metres below 1 km and one-decimal kilometres
     * above: 1234 m shows "1.2 km", and 999.6 m shows "1000 m" because rounding happens after the
     * check.
     */
    private String distanceText() {
        if (!routeFix() || routeProgress == null || routeProgress.offRoute) return "—";
        double meters = routeProgress.remaining;
        if (!Double.isFinite(meters)) return "—";
        if (meters < 1_000) return Math.round(meters) + " m";
        return String.format(Locale.ROOT, "%.1f km", meters / 1_000);
    }

    /**
     * Disabled controls also fade to 42% opacity so the state is visible as well as announced.
     */
    private void enabled(View view, boolean value) {
        if (view == null) return;
        view.setEnabled(value);
        view.setAlpha(value ? 1f : 0.42f);
    }

    /**
     * Refreshes the distance, the three centering controls, the route handed to OpenMap and the
     * status text from the current state. It stops early after close() cleared the views, and
     * before map data loads it updates only the parts that need no data.
     */
    private void updateLabels() {
        if (status == null || roadView == null) return;
        MapData data = roadView.data;
        boolean target = valid(targetLat, targetLng);
        boolean own = data != null && location != null
                && data.contains(location.getLatitude(), location.getLongitude());
        boolean inCoverage = data != null && target && data.contains(targetLat, targetLng);
        distance.setText(distanceText());
        enabled(ownControl, own);
        enabled(targetControl, inCoverage);
        enabled(overviewControl, data != null);
        mode.setVisibility(View.GONE);
        // OpenMap receives the route together with a flag that is true only when progress is
        // on-route from a route-quality fix.
        if (openMap != null) openMap.route(walkingRoute, routeFix()
                && routeProgress != null && !routeProgress.offRoute);
        if (data == null) return;

        city.setText(t("خريطة محفوظة · ", "Carte enregistrée · ")
                + (Localization.isFrench(activity) ? data.city : data.cityAr));
        // The first true condition picks the message, so the order sets priority. Missing target
        // or coverage issues come before location issues, which come before the route state, and
        // the named routeStatus values are checked last.
        String message;
        if (!target) message = t("إحداثيات الوجهة غير متاحة",
                "Coordonnées de destination indisponibles");
        else if (!inCoverage) message = t("الوجهة خارج تغطية الخريطة المحفوظة",
                "Destination hors de la zone enregistrée");
        else if (location == null) message = t("الوجهة ظاهرة · فعّل الموقع لإظهار مكانك",
                "Destination visible · activez votre position");
        else if (!own) message = t("الوجهة ظاهرة · موقعك خارج هذه المنطقة",
                "Destination visible · position hors de cette zone");
        else if (!routeFix()) message = t("ننتظر موقعًا حديثًا ودقيقًا",
                "En attente d’une position précise");
        else if (routeLoading) message = t("نجهّز طريق المشي…", "Calcul de l’itinéraire…");
        else if (routeProgress != null && routeProgress.offRoute)
            message = t("نراجع المسار", "Recalcul de l’itinéraire");
        else if (routeProgress != null && routeProgress.arrived)
            message = t("الوصول المسجّل قريب · تحقّق من المدخل",
                "Accès proche · vérifiez l’entrée");
        else if (walkingRoute != null) message = t("اتبع المسار الأزرق",
                "Suivez l’itinéraire bleu");
        else if ("OUTSIDE_COVERAGE".equals(routeStatus))
            message = t("خارج تغطية مسارات المشي", "Hors de la zone des itinéraires");
        else if ("NOT_NEAR_PATH".equals(routeStatus))
            message = t("لا يوجد ممر موثّق قريب من الوجهة", "Aucun accès cartographié près de la destination");
        else if ("DATA_UNAVAILABLE".equals(routeStatus))
            message = t("بيانات المسار غير متاحة", "Données d’itinéraire indisponibles");
        else message = t("لم نجد مسار مشي متصلًا", "Aucun itinéraire piéton continu");
        // Any message gets an "old position" prefix once the fix is over 120 s old, whatever
        // condition chose it.
        if (location != null && ageMs() > 120_000) message = t("موقع قديم · ", "Position ancienne · ") + message;
        status.setText(message);
        // The content description combines the title, distance, status and usage hints so
        // screen-reader users get the state of the canvas in one reading.
        roadView.setContentDescription(t("خريطة محفوظة. ", "Carte enregistrée. ") + targetTitle + ". "
                + distanceText() + ". " + message + ". "
                + t("اضغط نقطة لإظهار اسمها، واسحب للتحريك أو استعمل أزرار موقعي والوجهة ونظرة كاملة.",
                "Touchez un point pour voir son nom. Glissez pour déplacer ou utilisez Ma position, Destination et Vue complète."));
    }

    /** Uses only stored map data and the framework canvas. No OpenStreetMap tiles are requested. */
    private final class RoadView extends View {
        /**
         * World coordinates are metres from the map centre as produced by MapData.x/y, with y
         * growing southward. centerX/centerY is the world point at the viewport centre, and scale
         * is pixels per metre.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * viewport is the part of the view not covered by overlays, computed by bounds(). ownHit
         * and targetHit are marker touch areas rebuilt on every draw. selectedMarker is 0 for
         * none, 1 for the user and 2 for the target.
         */
        final RectF viewport = new RectF();
        final RectF ownHit = new RectF();
        final RectF targetHit = new RectF();
        final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        MapData data;
        float centerX, centerY, scale;
        float minScale = 0.01f, maxScale = 8f;
        /**
         * autoOverview stays true until the user pans, pinches, zooms or centers. updateLocation()
         * refits the camera only while it is true.
         */
        boolean initialized, moved, panning, failed, autoOverview = true;
        int selectedMarker;
        float downX, downY, lastX, lastY;
        ValueAnimator camera;
        final ScaleGestureDetector pinch;

        RoadView() {
            super(activity);
            setBackgroundColor(dark ? 0xff27241d : 0xffedf0ed);
            textPaint.setTypeface(RafiqDesign.font(false));
            setFocusable(true);
            pinch = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // A pinch cancels any camera animation and marks the gesture as moved so lifting
                // the fingers does not count as a tap.
                @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                    stopCamera();
                    moved = true;
                    selectedMarker = 0;
                    autoOverview = false;
                    return data != null;
                }
                // Keeps the world point under the pinch focus fixed on screen by converting the
                // focus to world coordinates at the old scale and solving for the new centre. For
                // example, a focus 100 px right of centre at scale 2 lies 50 m away; at scale 4
                // the centre moves 25 m toward it.
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    if (data == null || !initialized) return false;
                    float focusX = detector.getFocusX() - viewport.centerX();
                    float focusY = detector.getFocusY() - viewport.centerY();
                    float worldX = centerX + focusX / scale, worldY = centerY + focusY / scale;
                    scale = limit(scale * detector.getScaleFactor(), minScale, maxScale);
                    centerX = worldX - focusX / scale;
                    centerY = worldY - focusY / scale;
                    clamp();
                    invalidate();
                    return true;
                }
            });
        }

        void stopCamera() {
            if (camera != null) { camera.cancel(); camera = null; }
        }

        @Override protected void onDetachedFromWindow() {
            stopCamera();
            super.onDetachedFromWindow();
        }

        /**
         * Reserves 18 dp on the left, 76 dp on the right for the zoom buttons, 62 dp on top for
         * the chip and north badge, and 42 dp below for the scale bar and attribution. It switches
         * to thin margins when less than 100 dp of width or 110 dp of height would remain, and
         * always keeps at least 1 px.
         */
        void bounds() {
            float width = getWidth();
            float height = getHeight();
            float left = dp(18);
            float right = width - dp(76);
            float top = dp(62);
            float bottom = height - dp(42);
            if (right - left < dp(100)) { left = dp(12); right = width - dp(12); }
            if (bottom - top < dp(110)) { top = dp(40); bottom = height - dp(25); }
            viewport.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        }

        /**
         * Clearing initialized makes onDraw() retry overview() if the view has no size yet when
         * data arrives.
         */
        void setData(MapData value) {
            data = value;
            initialized = false;
            overview(false);
            invalidate();
        }

        /**
         * Sets the zoom limits, then moves the camera to fit a focus area; it needs data and a
         * laid-out view. minScale is the scale at which the whole map fits inside the padded
         * viewport. For example, a usable area of 300×500 px and a map of 6000×8000 m give
         * min(0.05, 0.0625) = 0.05, and maxScale is then max(8, 4.8) = 8.
         */
        void overview(boolean animate) {
            if (data == null || getWidth() <= 0 || getHeight() <= 0) return;
            bounds();
            float margin = NavigationMath.MapViewport.padding(viewport.width(), viewport.height(), dp(36));
            float usableWidth = Math.max(1f, viewport.width() - margin * 2f);
            float usableHeight = Math.max(1f, viewport.height() - margin * 2f);
            minScale = Math.max(1e-6f,
                    Math.min(usableWidth / data.bounds.width(), usableHeight / data.bounds.height()));
            maxScale = Math.max(8f, minScale * 96f);
            initialized = true;
            autoOverview = true;
            // The focus is the whole map when the target lies outside it. Otherwise it is the
            // target point, widened to the box around target and user when the user is inside too.
            // The 600 or 220 value is handed to fit() together with that box.
            RectF focus = data.bounds;
            float meters = 1f;
            if (data.contains(targetLat, targetLng)) {
                float targetX = data.x(targetLng), targetY = data.y(targetLat);
                focus = new RectF(targetX, targetY, targetX, targetY);
                meters = 600f;
                if (location != null && data.contains(location.getLatitude(), location.getLongitude())) {
                    float userX = data.x(location.getLongitude()), userY = data.y(location.getLatitude());
                    focus = new RectF(Math.min(targetX, userX), Math.min(targetY, userY),
                            Math.max(targetX, userX), Math.max(targetY, userY));
                    meters = 220f;
                }
            }
            NavigationMath.MapViewport target = NavigationMath.MapViewport.fit(
                    focus.left, focus.top, focus.right, focus.bottom,
                    viewport.width(), viewport.height(), dp(36), meters, minScale, maxScale);
            move(target.centerX, target.centerY, target.scale, animate);
        }

        /**
         * A size change refits the camera, which also recomputes minScale for the new viewport.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (data != null) overview(false);
            else bounds();
        }

        /**
         * Moves instantly when not animating, when animations are off, or when scale is not yet a
         * positive finite number, as on the first fit. Otherwise it animates for 320 ms with a
         * linear pan and a geometric zoom, so going from 1 to 4 passes 2 at the halfway point.
         */
        void move(float targetX, float targetY, float targetScale, boolean animate) {
            stopCamera();
            final float limitedScale = limit(targetScale, minScale, maxScale);
            if (!animate || !RafiqDesign.animations(activity) || !Float.isFinite(scale) || scale <= 0f) {
                centerX = targetX;
                centerY = targetY;
                scale = limitedScale;
                clamp();
                invalidate();
                return;
            }
            final float startX = centerX;
            final float startY = centerY;
            final float startScale = scale;
            camera = ValueAnimator.ofFloat(0f, 1f);
            camera.setDuration(320L);
            camera.setInterpolator(new DecelerateInterpolator(1.8f));
            camera.addUpdateListener(animation -> {
                float progress = (Float) animation.getAnimatedValue();
                centerX = startX + (targetX - startX) * progress;
                centerY = startY + (targetY - startY) * progress;
                scale = (float) Math.exp(Math.log(startScale)
                        + (Math.log(limitedScale) - Math.log(startScale)) * progress);
                clamp();
                invalidate();
            });
            camera.start();
        }

        /**
         * Multiplies the scale, which move() clamps: at scale 6 with maxScale 8, zooming in gives
         * 9, which becomes 8.
         */
        void zoom(float factor) {
            if (data == null || !initialized) return;
            autoOverview = false;
            move(centerX, centerY, scale * factor, true);
        }

        /**
         * Centres on the user and selects that marker. It zooms in so that the shorter viewport
         * side spans about 650 m, but never zooms out; for example, a 650 px wide viewport needs
         * at least 1 px/m.
         */
        void centerLocation() {
            if (data == null || location == null
                    || !data.contains(location.getLatitude(), location.getLongitude())) return;
            selectMarker(1);
            autoOverview = false;
            float meters = Math.min(viewport.width(), viewport.height()) / 650f;
            move(data.x(location.getLongitude()), data.y(location.getLatitude()),
                    Math.max(scale, meters), true);
        }

        void centerTarget() {
            if (data == null || !data.contains(targetLat, targetLng)) return;
            selectMarker(2);
            autoOverview = false;
            float meters = Math.min(viewport.width(), viewport.height()) / 650f;
            move(data.x(targetLng), data.y(targetLat), Math.max(scale, meters), true);
        }

        float limit(float value, float minimum, float maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        /**
         * Keeps the centre point inside the map rectangle, so panning can bring an edge to
         * mid-view but never lose the map entirely.
         */
        void clamp() {
            if (data == null) return;
            centerX = limit(centerX, data.bounds.left, data.bounds.right);
            centerY = limit(centerY, data.bounds.top, data.bounds.bottom);
        }

        /**
         * World-to-screen conversion for overlays drawn outside the scaled canvas.
         */
        float sx(float x) { return viewport.centerX() + (x - centerX) * scale; }
        float sy(float y) { return viewport.centerY() + (y - centerY) * scale; }

        /**
         * Without data it draws only the loading or failure text. With data it draws in two
         * stages: roads in world units on a transformed canvas, then screen-space overlays.
         * marker() rebuilds the hit areas, which are cleared here first, and selectedLabel() reads
         * them after the markers have been drawn.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            ownHit.setEmpty();
            targetHit.setEmpty();
            if (data == null) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(muted());
                textPaint.setTextSize(dp(14));
                canvas.drawText(failed ? t("خريطة غير متاحة", "Carte indisponible")
                        : t("جارٍ فتح الخريطة…", "Ouverture de la carte…"),
                        getWidth() / 2f, getHeight() / 2f, textPaint);
                return;
            }
            if (!initialized) overview(false);
            if (!initialized) return;
            // visible is the world rectangle covered by the whole view, not just the viewport, and
            // is used to cull roads and street labels.
            RectF visible = new RectF(centerX - viewport.centerX() / scale,
                    centerY - viewport.centerY() / scale,
                    centerX + (getWidth() - viewport.centerX()) / scale,
                    centerY + (getHeight() - viewport.centerY()) / scale);

            canvas.save();
            canvas.translate(viewport.centerX(), viewport.centerY());
            canvas.scale(scale, scale);
            canvas.translate(-centerX, -centerY);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dark ? 0xff2c2a25 : 0xfff6f5ef);
            canvas.drawRect(data.bounds, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Dash lengths and stroke widths are divided by scale so they stay a fixed size on
            // screen at any zoom.
            float[] dash = {dp(5) / scale, dp(4) / scale};
            DashPathEffect lowDetail = new DashPathEffect(dash, 0);
            // Pass 0 draws minor roads and pass 1 draws major roads, so majors sit on top. Each
            // road gets a wide casing stroke and then a narrower inner stroke.
            for (int pass = 0; pass < 2; pass++) {
                for (Road road : data.roads) {
                    if (road.major() != (pass == 1)) continue;
                    // Roads whose bounds miss the visible area by more than 20 m are skipped.
                    if (road.bounds.right + 20 < visible.left || road.bounds.left - 20 > visible.right
                            || road.bounds.bottom + 20 < visible.top || road.bounds.top - 20 > visible.bottom)
                        continue;
                    // Near the overview scale only major roads and walking ways are drawn.
                    if (scale < minScale * 2f && !road.major() && !road.walking()) continue;
                    paint.setPathEffect(road.restricted ? lowDetail : null);
                    paint.setColor(road.restricted ? (dark ? 0xff744d53 : 0xffd4b6b6)
                            : road.walking() ? (dark ? 0xff354e45 : 0xffcdded0)
                            : road.major() ? (dark ? 0xff5c5546 : 0xffdfd4bb)
                            : (dark ? 0xff46433c : 0xffe3e2dc));
                    paint.setStrokeWidth(dp(road.major() ? 6 : road.walking() ? 3 : 4) / scale);
                    canvas.drawPath(road.path, paint);
                    paint.setColor(road.restricted ? (dark ? 0xff8e6468 : 0xffd0a6a6)
                            : road.walking() ? (dark ? 0xff5c796b : 0xffabc6b1)
                            : road.major() ? (dark ? 0xff766850 : 0xfffff1d4)
                            : (dark ? 0xff625e57 : 0xffffffff));
                    paint.setStrokeWidth(dp(road.major() ? 4 : road.walking() ? 1 : 2) / scale);
                    canvas.drawPath(road.path, paint);
                }
            }
            paint.setPathEffect(null);
            paint.setColor(dark ? 0xff696459 : 0xffcfdbd5);
            paint.setStrokeWidth(dp(1) / scale);
            canvas.drawRect(data.bounds, paint);
            canvas.restore();

            streetLabels(canvas, visible);
            direction(canvas);
            if (location != null && data.contains(location.getLatitude(), location.getLongitude())) {
                if (location.hasAccuracy() && Float.isFinite(location.getAccuracy()) && location.getAccuracy() > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    // The accuracy halo is capped at 90 dp on screen and switches to a muted
                    // colour once the fix is over 120 s old.
                    paint.setColor(ageMs() > 120_000 ? 0x209b907b : 0x206c5e41);
                    canvas.drawCircle(sx(data.x(location.getLongitude())), sy(data.y(location.getLatitude())),
                            Math.min(dp(90), location.getAccuracy() * scale), paint);
                }
                marker(canvas, data.x(location.getLongitude()), data.y(location.getLatitude()),
                        ageMs() > 120_000 ? 0xff9c9689 : accent(), true);
            }
            if (data.contains(targetLat, targetLng))
                marker(canvas, data.x(targetLng), data.y(targetLat), gold(), false);
            north(canvas);
            scaleBar(canvas);
            selectedLabel(canvas);
        }

        /**
         * Drawn only when zoomed past 3.5× the overview scale, and only for named major roads
         * whose midpoint is visible. The French UI prefers the English name and the Arabic UI the
         * Arabic one, each falling back to the other. At most five labels are placed greedily,
         * skipping any that would overlap, run too wide, or reach under the right-hand controls.
         */
        void streetLabels(Canvas canvas, RectF visible) {
            if (scale <= minScale * 3.5f) return;
            List<RectF> occupied = new ArrayList<>();
            textPaint.setTypeface(RafiqDesign.font(false));
            textPaint.setTextSize(dp(11));
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (Road road : data.roads) {
                String label = Localization.isFrench(activity) ? road.nameEn : road.nameAr;
                if (label.isEmpty()) label = Localization.isFrench(activity) ? road.nameAr : road.nameEn;
                if (label.isEmpty() || !road.major() || !visible.contains(road.labelX, road.labelY)) continue;
                if (occupied.size() >= 5) break;
                float screenX = sx(road.labelX), screenY = sy(road.labelY);
                float width = textPaint.measureText(label);
                if (width > getWidth() - dp(40) || screenY < viewport.top || screenY > viewport.bottom) continue;
                RectF box = new RectF(screenX - width / 2 - dp(8), screenY - dp(14),
                        screenX + width / 2 + dp(8), screenY + dp(6));
                if (box.left < dp(8) || box.right > getWidth() - dp(70)) continue;
                boolean overlaps = false;
                for (RectF used : occupied) if (RectF.intersects(box, used)) { overlaps = true; break; }
                if (overlaps) continue;
                occupied.add(box);
                // A halo stroke in the map background colour goes under the fill so labels stay
                // readable over road lines.
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(dp(3));
                textPaint.setColor(dark ? 0xff2c2a25 : 0xfff6f5ef);
                canvas.drawText(label, screenX, screenY, textPaint);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(dark ? 0xffb7bfbb : 0xff777d78);
                canvas.drawText(label, screenX, screenY, textPaint);
            }
        }

        /** Draws the remaining part of the walking route from the current segment on. */
        void direction(Canvas canvas) {
            if (walkingRoute == null || routeProgress == null || routeProgress.offRoute || !routeFix()) return;
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            Path ahead = new Path();
            // Route points are [latitude, longitude]. Drawing starts at the current segment index,
            // clamped into the array, so the part already walked is not shown.
            int first = Math.max(0, Math.min(routeProgress.segment, walkingRoute.points.length - 1));
            boolean started = true;
            for (int index = first; index < walkingRoute.points.length; index++) {
                double[] point = walkingRoute.points[index];
                float x = sx(data.x(point[1])), y = sy(data.y(point[0]));
                if (started) { ahead.moveTo(x, y); started = false; }
                else ahead.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(dp(9));
            paint.setColor(dark ? 0xff3c3424 : 0xfffdfcfa);
            canvas.drawPath(ahead, paint);
            paint.setStrokeWidth(dp(5));
            paint.setColor(accent());
            canvas.drawPath(ahead, paint);
            canvas.restore();
        }

        /**
         * A marker closer than 12 dp horizontally or 15 dp vertically to the view edge becomes an
         * edge indicator. Otherwise it is drawn as a card-coloured ring and coloured dot with a 48
         * dp touch area, plus an outer ring when selected.
         */
        void marker(Canvas canvas, float x, float y, int color, boolean own) {
            float screenX = sx(x), screenY = sy(y);
            if (screenX < dp(12) || screenY < dp(15)
                    || screenX > getWidth() - dp(12) || screenY > getHeight() - dp(15)) {
                edgeIndicator(canvas, screenX, screenY, color, own);
                return;
            }
            hitArea(own, screenX, screenY);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(card());
            canvas.drawCircle(screenX, screenY, dp(11), paint);
            paint.setColor(color);
            canvas.drawCircle(screenX, screenY, dp(7), paint);
            if (selectedMarker == (own ? 1 : 2)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(color);
                canvas.drawCircle(screenX, screenY, dp(15), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Records the 48 dp square used by selectAt(); the last drawn position wins.
         */
        void hitArea(boolean own, float x, float y) {
            (own ? ownHit : targetHit).set(
                    x - dp(24), y - dp(24), x + dp(24), y + dp(24));
        }

        /**
         * Marker 1 is the user and reads "last point" once the fix is over 120 s old. Any other
         * value names the target by title or by a generic word.
         */
        String markerName(int marker) {
            return marker == 1 ? (ageMs() > 120_000L ? t("آخر موقع", "Dernier point") : t("موقعي", "Ma position"))
                    : (targetTitle.isEmpty() ? t("الوجهة", "Destination") : targetTitle);
        }

        void selectMarker(int marker) {
            selectedMarker = marker;
            invalidate();
            if (marker != 0) announceForAccessibility(markerName(marker));
        }

        /**
         * When both touch areas contain the tap, the marker whose centre is closer wins, and a tie
         * goes to the target. A tap that hits neither clears the selection.
         */
        void selectAt(float x, float y) {
            boolean own = ownHit.contains(x, y), target = targetHit.contains(x, y);
            int marker = 0;
            if (own && target) {
                float userX = x - ownHit.centerX(), userY = y - ownHit.centerY();
                float targetX = x - targetHit.centerX(), targetY = y - targetHit.centerY();
                marker = userX * userX + userY * userY < targetX * targetX + targetY * targetY ? 1 : 2;
            } else if (own) marker = 1;
            else if (target) marker = 2;
            selectMarker(marker);
        }

        /**
         * Places a name card 27 dp above the selected marker, or 35 dp below it when the card
         * would come within 65 dp of the top. The card is clamped inside the view, and line breaks
         * in the name are flattened and long names ellipsized to fit.
         */
        void selectedLabel(Canvas canvas) {
            if (selectedMarker == 0) return;
            RectF hit = selectedMarker == 1 ? ownHit : targetHit;
            if (hit.isEmpty()) return;
            textPaint.setTypeface(RafiqDesign.font(true));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(dp(large ? 14 : 12));
            textPaint.setStyle(Paint.Style.FILL);
            String source = markerName(selectedMarker).replace('\n', ' ').replace('\r', ' ');
            String label = TextUtils.ellipsize(source, textPaint, Math.max(dp(32), getWidth() - dp(56)),
                    TextUtils.TruncateAt.END).toString();
            float width = textPaint.measureText(label) / 2f + dp(10);
            float centerX = Math.max(dp(8) + width, Math.min(getWidth() - width - dp(8), hit.centerX()));
            float y = hit.centerY() - dp(27);
            if (y < dp(65)) y = hit.centerY() + dp(35);
            y = Math.max(dp(30), Math.min(getHeight() - dp(28), y));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(card());
            canvas.drawRoundRect(centerX - width, y - dp(19), centerX + width, y + dp(8),
                    dp(10), dp(10), paint);
            textPaint.setColor(selectedMarker == 1 ? (ageMs() > 120_000L ? 0xff9c9689 : accent()) : gold());
            canvas.drawText(label, centerX, y, textPaint);
            // Resets the typeface because the same TextPaint later draws regular-weight street
            // labels.
            textPaint.setTypeface(RafiqDesign.font(false));
        }

        /**
         * Projects the off-screen point onto the viewport edge along the ray from the viewport
         * centre, using the smaller of the two axis ratios. For example, with a 400×600 viewport
         * and an offset of (800, 300), the ratios are 200/800 and 300/300, so 0.25 places the
         * badge at (200, 75). The chevron is rotated to point at the real position.
         */
        void edgeIndicator(Canvas canvas, float x, float y, int color, boolean own) {
            float cx = viewport.centerX(), cy = viewport.centerY();
            float dx = x - cx, dy = y - cy;
            float factor = Math.min(viewport.width() / 2f / Math.max(0.001f, Math.abs(dx)),
                    viewport.height() / 2f / Math.max(0.001f, Math.abs(dy)));
            if (!Float.isFinite(factor)) return;
            float edgeX = cx + dx * factor, edgeY = cy + dy * factor;
            hitArea(own, edgeX, edgeY);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(card());
            canvas.drawCircle(edgeX, edgeY, dp(15), paint);
            paint.setColor(color);
            canvas.drawCircle(edgeX, edgeY, dp(7), paint);
            float angle = (float) Math.atan2(dy, dx);
            canvas.save();
            canvas.translate(edgeX, edgeY);
            canvas.rotate((float) Math.toDegrees(angle));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            canvas.drawLine(dp(8), -dp(3), dp(11), 0, paint);
            canvas.drawLine(dp(11), 0, dp(8), dp(3), paint);
            canvas.restore();
        }

        /**
         * Fixed north badge; the map is never rotated, so north is always up.
         */
        void north(Canvas canvas) {
            float x = getWidth() - dp(36), y = dp(33);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(card());
            canvas.drawCircle(x, y, dp(20), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(RafiqDesign.stroke(dark));
            canvas.drawCircle(x, y, dp(20), paint);
            paint.setStyle(Paint.Style.FILL);
            Path arrow = new Path();
            arrow.moveTo(x, y - dp(11));
            arrow.lineTo(x - dp(5), y + dp(1));
            arrow.lineTo(x, y - dp(2));
            arrow.lineTo(x + dp(5), y + dp(1));
            arrow.close();
            paint.setColor(accent());
            canvas.drawPath(arrow, paint);
            textPaint.setTypeface(RafiqDesign.font(true));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(dp(9));
            textPaint.setColor(ink());
            canvas.drawText("N", x, y + dp(13), textPaint);
        }

        /**
         * Picks a round distance near 62 dp: a power of ten times its leading digit. For example,
         * at 163 px and scale 0.5 the span is 326 m, giving magnitude 100 and 3 blocks, so a 300 m
         * bar 150 px long. It is skipped on views under 90 dp tall.
         */
        void scaleBar(Canvas canvas) {
            if (scale <= 0||getHeight()<dp(90)) return;
            double targetWidth = dp(62) / scale;
            double magnitude = Math.pow(10, Math.floor(Math.log10(Math.max(0.01, targetWidth))));
            double blocks = Math.max(1, Math.floor(targetWidth / magnitude));
            float meters = (float) (blocks * magnitude);
            float barWidth = meters * scale;
            float startX = dp(16), startY = getHeight() - dp(17);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(card());
            canvas.drawRoundRect(startX - dp(6), startY - dp(25), startX + barWidth + dp(7),
                    startY + dp(7), dp(7), dp(7), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(ink());
            canvas.drawLine(startX, startY, startX + barWidth, startY, paint);
            canvas.drawLine(startX, startY - dp(4), startX, startY + dp(2), paint);
            canvas.drawLine(startX + barWidth, startY - dp(4), startX + barWidth, startY + dp(2), paint);
            textPaint.setTypeface(RafiqDesign.font(false));
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(dp(9));
            textPaint.setColor(ink());
            textPaint.setStyle(Paint.Style.FILL);
            String label = meters >= 1000 ? String.format(Locale.ROOT, "%.1f km", meters / 1000)
                    : Math.round(meters) + " m";
            canvas.drawText(label, startX, startY - dp(8), textPaint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // The pinch detector sees every event first, so pinch state is current before pan or
            // tap handling reads isInProgress().
            pinch.onTouchEvent(event);
            if (data == null || !initialized) return true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    moved = true;
                    selectedMarker = 0;
                    invalidate();
                    return true;
                // Re-anchors lastX/lastY to a finger that stays down so the next single-finger
                // move does not jump the map.
                case MotionEvent.ACTION_POINTER_UP:
                    moved = true;
                    if (event.getPointerCount() > 1) {
                        int remaining = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(remaining);
                        lastY = event.getY(remaining);
                    }
                    return true;
                case MotionEvent.ACTION_DOWN:
                    stopCamera();
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    moved = false;
                    panning = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The movement becomes a drag once it exceeds the touch slop or a second
                    // finger is present. Panning subtracts the finger delta converted to metres,
                    // so the map follows the finger.
                    float movedX = event.getX() - downX, movedY = event.getY() - downY;
                    if (movedX*movedX+movedY*movedY>touchSlop*touchSlop||event.getPointerCount()>1)
                        moved = true;
                    if (!pinch.isInProgress() && event.getPointerCount() == 1 && panning && moved) {
                        selectedMarker = 0;
                        autoOverview = false;
                        centerX -= (event.getX() - lastX) / scale;
                        centerY -= (event.getY() - lastY) / scale;
                        clamp();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    panning = false;
                    // A tap that never became a drag selects the marker under it, or clears the
                    // selection, and is reported through performClick() for accessibility.
                    if (!moved && !pinch.isInProgress()) {
                        selectAt(event.getX(), event.getY());
                        performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    panning = false;
                    moved = true;
                    return true;
            }
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * Draws the small icons on a 44-unit grid, scaled and centred into the view. "target" and any
     * other unmatched kind fall through to the pin shape, and only "target" is gold.
     */
    private final class MapGlyph extends View {
        private final String kind;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        MapGlyph(String kind) {
            super(activity);
            this.kind = kind;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float size = 44f;
            float scale = Math.min(width, height) / size;
            canvas.save();
            canvas.translate((width - size * scale) / 2f, (height - size * scale) / 2f);
            canvas.scale(scale, scale);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(kind.equals("target") ? gold() : accent());
            p.setStrokeWidth(2.5f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            if (kind.equals("plus")) { canvas.drawLine(11, 22, 33, 22, p); canvas.drawLine(22, 11, 22, 33, p); }
            else if (kind.equals("minus")) canvas.drawLine(11, 22, 33, 22, p);
            else if (kind.equals("close")) {
                canvas.drawLine(13, 13, 31, 31, p);
                canvas.drawLine(31, 13, 13, 31, p);
            } else if (kind.equals("info")) {
                canvas.drawCircle(22, 22, 13, p);
                canvas.drawLine(22, 21, 22, 29, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(22, 15.5f, 1.5f, p);
            } else if (kind.equals("location")) {
                canvas.drawCircle(22, 22, 8, p);
                canvas.drawCircle(22, 22, 2.5f, p);
                canvas.drawLine(22, 8, 22, 12, p);
                canvas.drawLine(22, 32, 22, 36, p);
                canvas.drawLine(8, 22, 12, 22, p);
                canvas.drawLine(32, 22, 36, 22, p);
            } else if (kind.equals("overview")) {
                path.reset();
                path.moveTo(9, 17); path.lineTo(9, 9); path.lineTo(17, 9);
                path.moveTo(27, 9); path.lineTo(35, 9); path.lineTo(35, 17);
                path.moveTo(35, 27); path.lineTo(35, 35); path.lineTo(27, 35);
                path.moveTo(17, 35); path.lineTo(9, 35); path.lineTo(9, 27);
                canvas.drawPath(path, p);
                canvas.drawCircle(18, 24, 3, p);
                canvas.drawCircle(27, 18, 3, p);
                canvas.drawLine(21, 22, 24, 20, p);
            } else {
                path.reset();
                path.moveTo(22, 36);
                path.cubicTo(16, 28, 10, 22, 12, 16);
                path.cubicTo(15, 5, 29, 5, 32, 16);
                path.cubicTo(34, 22, 28, 28, 22, 36);
                canvas.drawPath(path, p);
                canvas.drawCircle(22, 18, 4, p);
            }
            canvas.restore();
        }
    }

    /**
     * Parses one map file. It requires "schema" 1 and a "bounds" object with valid, ordered edges,
     * and otherwise throws so read() returns null. Positions use a flat projection in metres
     * around the centre: x is the longitude offset times 111320·cos(centre latitude), and y is
     * minus the latitude offset times 110574, so north is up.
     */
    private static final class MapData {
        final JSONObject raw;
        final double west, south, east, north, lat, lng, metersLon;
        final String city, cityAr, timestamp;
        final RectF bounds;
        final List<Road> roads = new ArrayList<>();

        MapData(JSONObject value) {
            raw = value;
            JSONObject area = value.optJSONObject("bounds");
            if (area == null || value.optInt("schema") != 1) throw new IllegalArgumentException();
            // A missing key gives NaN from optDouble, which valid() rejects.
            west = area.optDouble("west");
            south = area.optDouble("south");
            east = area.optDouble("east");
            north = area.optDouble("north");
            if (!valid(south, west) || !valid(north, east)
                    || west >= east || south >= north) throw new IllegalArgumentException();
            lat = (south + north) / 2;
            lng = (west + east) / 2;
            metersLon = 111_320 * Math.cos(Math.toRadians(lat));
            city = value.optString("city");
            cityAr = value.optString("city_ar");
            timestamp = value.optString("osm_timestamp");
            // Top uses north and bottom uses south because y is negative north of the centre. For
            // example, 0.01° north gives y = −1105.74.
            bounds = new RectF(x(west), y(north), x(east), y(south));
            JSONArray input = value.optJSONArray("roads");
            // At most 30 000 road entries are read; non-object entries are skipped.
            for (int index = 0; input != null && index < input.length() && index < 30_000; index++) {
                JSONObject road = input.optJSONObject(index);
                if (road != null) roads.add(new Road(road, this));
            }
        }
        float x(double lon) { return (float) ((lon - lng) * metersLon); }
        float y(double value) { return (float) (-(value - lat) * 110_574); }
        /**
         * Inclusive bounds check that also rejects invalid coordinates.
         */
        boolean contains(double latitude, double longitude) {
            return valid(latitude, longitude) && latitude >= south && latitude <= north && longitude >= west && longitude <= east;
        }
    }

    /**
     * One way from the file, stored as a path in map metres. Its points are [longitude, latitude],
     * unlike the walking route. bounds drives culling, and the label sits at the point with index
     * length/2; for example, index 3 of 7.
     */
    private static final class Road {
        final String kind, nameAr, nameEn;
        final boolean restricted;
        final Path path = new Path();
        final RectF bounds = new RectF();
        final float labelX, labelY;
        Road(JSONObject value, MapData map) {
            kind = value.optString("kind");
            nameAr = value.optString("name_ar");
            nameEn = value.optString("name_en");
            String access = value.optString("access"), foot = value.optString("foot");
            // Dashed red styling applies when access or foot is "no", access is "private", or the
            // way is under construction or proposed.
            restricted = access.equals("private") || access.equals("no")
                    || foot.equals("no")
                    || kind.equals("construction") || kind.equals("proposed");
            JSONArray input = value.optJSONArray("points");
            float midX = 0, midY = 0;
            for (int index = 0; input != null && index < input.length(); index++) {
                JSONArray point = input.optJSONArray(index);
                if (point == null || point.length() < 2) continue;
                float x = map.x(point.optDouble(0)), y = map.y(point.optDouble(1));
                if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
                if (index == input.length() / 2) { midX = x; midY = y; }
            }
            labelX = midX;
            labelY = midY;
            path.computeBounds(bounds, true);
        }
        /**
         * Major covers motorway, trunk, primary and secondary, plus any kind ending in "_link".
         * These are drawn on top and are the only ones that get street labels.
         */
        boolean major() {
            return kind.equals("motorway") || kind.equals("trunk") || kind.equals("primary")
                    || kind.equals("secondary") || kind.endsWith("_link");
        }
        /**
         * Walking kinds, cycleway included, remain drawn at the overview zoom where other minor
         * roads are skipped.
         */
        boolean walking() {
            return kind.equals("footway") || kind.equals("pedestrian") || kind.equals("path")
                    || kind.equals("steps") || kind.equals("cycleway");
        }
    }
}

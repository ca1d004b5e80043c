package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Guidance towards one destination: the straight-line distance and bearing from the starting fix,
 * with the map, offline map, compass, destination card, call, help and read-aloud actions.
 */
final class LiveNavigator {
    interface Actions {
        boolean allowVision();
        void improveLocation();
        void retryCamera();
        void compass();
        void destinationCard();
        void call();
        void aiHelp(String frame);
        void read(String instruction);
        void closed();
    }

    private final Activity activity;
    private final double destLat, destLng;
    private final String title;
    private final Location startFix;
    private final boolean cameraEnabled, canCall;
    private final Runnable openMap, offlineMap;
    private final Actions actions;
    private AlertDialog dialog;
    private boolean suspended;

    /** Only stores its arguments: nothing is opened or registered before show(). */
    LiveNavigator(Activity activity, double destLat, double destLng, String title, Location startFix,
                  boolean cameraEnabled, Runnable openMap, Runnable offlineMap, Actions actions, boolean canCall) {
        this.activity = activity; this.destLat = destLat; this.destLng = destLng; this.title = title;
        this.startFix = startFix; this.cameraEnabled = cameraEnabled; this.openMap = openMap;
        this.offlineMap = offlineMap; this.actions = actions; this.canCall = canCall;
    }

    /** A plain-text summary of the guidance: it is read aloud and handed to the help prompt. */
    private String guidance() {
        if (startFix == null) return Localization.text(activity, "لا يوجد موقع بعد. حسّن الموقع أو استعمل الخريطة.");
        double distance = PlatformFeatures.distanceMeters(startFix.getLatitude(), startFix.getLongitude(), destLat, destLng);
        float accuracy = startFix.hasAccuracy() ? startFix.getAccuracy() : Float.NaN;
        if (!NavigationMath.outsideUncertainty(distance, accuracy) && Float.isFinite(accuracy))
            return Localization.text(activity, "أنت قريب من الوجهة.");
        long bearing = Math.round(NavigationMath.degrees(PlatformFeatures.bearing(
                startFix.getLatitude(), startFix.getLongitude(), destLat, destLng)));
        return Localization.format(activity, "المسافة المباشرة نحو %d م، الاتجاه %d° من الشمال.",
                Math.round(distance), bearing);
    }

    void show() {
        boolean dark = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("dark", false);
        String frame = guidance();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = RafiqDesign.dp(activity, 18f);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        body.addView(RafiqDesign.label(activity, frame, 16, RafiqDesign.ink(dark), true));
        add(body, dark, "اقرأ الإرشاد", () -> actions.read(frame));
        add(body, dark, "افتح الخريطة", openMap);
        add(body, dark, "الخريطة المحفوظة", offlineMap);
        add(body, dark, "البوصلة فقط", actions::compass);
        if (!cameraEnabled) add(body, dark, "أعد تشغيل الكاميرا", actions::retryCamera);
        if (startFix == null) add(body, dark, "حسّن الموقع", actions::improveLocation);
        add(body, dark, "بطاقة الوجهة", actions::destinationCard);
        if (canCall) add(body, dark, "اتصل", actions::call);
        add(body, dark, "يا رفيق", () -> actions.aiHelp(frame));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setNegativeButton(Localization.text(activity, "غلق"), null).create();
        // Only a close by the user reports closed(); suspend() clears the flag first.
        dialog.setOnDismissListener(value -> { if (!suspended) actions.closed(); });
        dialog.show();
        RafiqDesign.polish(dialog, dark);
    }

    private void add(LinearLayout body, boolean dark, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(Localization.text(activity, text));
        RafiqDesign.button(button, dark, false);
        button.setOnClickListener(value -> action.run());
        body.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Quiet teardown for pause and relaunch; safe to call more than once. */
    void suspend() {
        suspended = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}

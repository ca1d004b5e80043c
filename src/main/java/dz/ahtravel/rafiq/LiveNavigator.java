package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Guidance towards one destination: the straight-line distance and direction from each fix, with
 * the map, offline map, compass, destination card, call, help and read-aloud actions. With the
 * camera on and vision allowed, NavigationVision adds what it reads of the street.
 */
final class LiveNavigator implements LocationListener {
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
    private final boolean cameraEnabled, canCall;
    private final Runnable openMap, offlineMap;
    private final Actions actions;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Location fix;
    private AlertDialog dialog;
    private TextView guidance;
    private Camera camera;
    private SurfaceTexture preview;
    private NavigationVision vision;
    private boolean suspended;

    /** Only stores its arguments: nothing is opened or registered before show(). */
    LiveNavigator(Activity activity, double destLat, double destLng, String title, Location startFix,
                  boolean cameraEnabled, Runnable openMap, Runnable offlineMap, Actions actions, boolean canCall) {
        this.activity = activity; this.destLat = destLat; this.destLng = destLng; this.title = title;
        this.fix = startFix; this.cameraEnabled = cameraEnabled; this.openMap = openMap;
        this.offlineMap = offlineMap; this.actions = actions; this.canCall = canCall;
    }

    /** A plain-text summary of the guidance: it is read aloud and handed to the help prompt. */
    private String frame() {
        if (fix == null) return Localization.text(activity, "لا يوجد موقع بعد. حسّن الموقع أو استعمل الخريطة.");
        float accuracy = fix.hasAccuracy() ? fix.getAccuracy() : Float.NaN;
        long age = (System.currentTimeMillis() - fix.getTime()) / 1000L;
        double distance = PlatformFeatures.distanceMeters(fix.getLatitude(), fix.getLongitude(), destLat, destLng);
        String text;
        if (!NavigationMath.usableFix(true, true, accuracy, age, fix.isFromMockProvider()))
            text = Localization.text(activity, "الموقع غير دقيق أو قديم. حسّن الموقع قبل اتباع الاتجاه.");
        else if (!NavigationMath.outsideUncertainty(distance, accuracy))
            text = Localization.text(activity, "أنت قريب من الوجهة.");
        else text = Localization.format(activity, "المسافة المباشرة نحو %d م، الاتجاه %d° من الشمال.",
                Math.round(distance), Math.round(NavigationMath.degrees(PlatformFeatures.bearing(
                        fix.getLatitude(), fix.getLongitude(), destLat, destLng))));
        String note = vision == null ? "" : vision.note();
        return note.isEmpty() ? text : text + "\n" + note;
    }

    private void refresh() {
        if (guidance != null) guidance.setText(frame());
    }

    /** Shows the guidance and starts listening for fixes, and the camera when it is on. */
    void show() {
        boolean dark = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("dark", false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = RafiqDesign.dp(activity, 18f);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        guidance = RafiqDesign.label(activity, "", 16, RafiqDesign.ink(dark), true);
        Localization.keepSource(guidance);
        body.addView(guidance);
        add(body, dark, "اقرأ الإرشاد", () -> actions.read(frame()));
        add(body, dark, "افتح الخريطة", openMap);
        add(body, dark, "الخريطة المحفوظة", offlineMap);
        add(body, dark, "البوصلة فقط", actions::compass);
        if (!cameraEnabled) add(body, dark, "أعد تشغيل الكاميرا", actions::retryCamera);
        add(body, dark, "حسّن الموقع", actions::improveLocation);
        add(body, dark, "بطاقة الوجهة", actions::destinationCard);
        if (canCall) add(body, dark, "اتصل", actions::call);
        add(body, dark, "يا رفيق", () -> actions.aiHelp(frame()));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setNegativeButton(Localization.text(activity, "غلق"), null).create();
        // Only a close by the user reports closed(); suspend() sets the flag first.
        dialog.setOnDismissListener(value -> {
            if (suspended) return;
            suspend();
            actions.closed();
        });
        dialog.show();
        RafiqDesign.polish(dialog, dark);
        listen();
        if (cameraEnabled) startCamera();
        refresh();
    }

    @SuppressWarnings("MissingPermission")
    private void listen() {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (manager == null || !fine && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            manager.requestLocationUpdates(fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                    1000L, 0f, this, Looper.getMainLooper());
        } catch (RuntimeException ignored) { }
    }

    /** The preview feeds NavigationVision, asked again on every tick while vision is allowed. */
    private void startCamera() {
        try {
            camera = Camera.open();
            preview = new SurfaceTexture(0);
            camera.setPreviewTexture(preview);
            camera.startPreview();
        } catch (Exception failure) {
            if (camera != null) camera.release();
            camera = null;
            return;
        }
        main.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (suspended || camera == null) return;
            if (actions.allowVision()) {
                if (vision == null) vision = new NavigationVision(activity, LiveNavigator.this::refresh);
                vision.tick(camera, activity.getWindowManager().getDefaultDisplay().getRotation(),
                        fix != null && fix.hasSpeed() && fix.getSpeed() < 0.3f);
            } else if (vision != null) {
                vision.close();
                vision = null;
            }
            refresh();
            main.postDelayed(this, 2000L);
        }
    };

    @Override public void onLocationChanged(Location location) {
        if (suspended || location == null) return;
        fix = location;
        refresh();
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    private void add(LinearLayout body, boolean dark, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(Localization.text(activity, text));
        RafiqDesign.button(button, dark, false);
        button.setOnClickListener(value -> action.run());
        body.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Quiet teardown for pause and relaunch; safe to call more than once and on a half-built navigator. */
    void suspend() {
        suspended = true;
        main.removeCallbacks(tick);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (manager != null) manager.removeUpdates(this);
        if (vision != null) vision.close();
        vision = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        camera = null;
        if (preview != null) preview.release();
        preview = null;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}

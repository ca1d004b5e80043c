/*
 * Guides the user towards one fixed destination in a dialog that is kept current from three
 * sources: location fixes, the rotation-vector heading and a two-second tick on the main looper.
 * Each source stores its value in shared fields (fix, heading, camera, vision) and then calls
 * refresh, which rebuilds the text through frame and moves the camera marker. show must run first.
 * It builds the views, registers the listeners and posts the tick, and the surface callback opens
 * the camera once the preview surface exists. suspend undoes all of it and sets a flag that every
 * callback checks, so late callbacks do nothing.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Guidance towards one destination: the straight-line distance and direction from each fix, and
 * the turn from the device heading, with the map, offline map, compass, destination card, call,
 * help and read-aloud actions. With the camera on, its preview shows a marker towards the
 * destination; with vision allowed, NavigationVision adds what it reads of the street.
 */
final class LiveNavigator implements LocationListener, SensorEventListener {
    /**
     * Callbacks supplied by the host screen. allowVision is polled on every tick, so vision can
     * start or stop while the dialog is open. closed is reported only when the user closes the
     * dialog.
     */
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
    /**
     * Every distance and bearing is measured from the current fix to these coordinates, which
     * never change for this navigator.
     */
    private final double destLat, destLng;
    private final String title;
    private final boolean cameraEnabled, canCall;
    private final Runnable openMap, offlineMap;
    private final Actions actions;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts as the fix passed in, which may be null, and is replaced by each non-null update. Its
     * age keeps growing between updates, and frame reads that age.
     */
    private Location fix;
    private AlertDialog dialog;
    private TextView guidance;
    /**
     * Non-null only between a successful startCamera and suspend. refresh and onSensorChanged take
     * it as the sign that the preview is live.
     */
    private Camera camera;
    /** The camera's horizontal view angle, read once when it opens. */
    private float viewAngle = Float.NaN;
    private FrameLayout preview;
    private View marker;
    /**
     * Created lazily by tick, and closed once the camera is gone or vision is no longer allowed.
     */
    private NavigationVision vision;
    /**
     * Nothing in this class sets this back to false, so a suspended navigator stays inert and a
     * new one must be built to guide again.
     */
    private boolean suspended;
    /** Degrees from north of the device's heading, and the turn towards the destination; NaN while unknown. */
    private double heading = Double.NaN, turn = Double.NaN;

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
        // Whole seconds, truncated by integer division: a fix 2.9 s old counts as 2.
        long age = (android.os.SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000_000L;
        double distance = PlatformFeatures.distanceMeters(fix.getLatitude(), fix.getLongitude(), destLat, destLng);
        double bearing = NavigationMath.degrees(PlatformFeatures.bearing(fix.getLatitude(), fix.getLongitude(), destLat, destLng));
        // turn is updated only here, as a side effect of frame. That is why refresh sets the text
        // before it positions the marker. turn stays NaN while the heading is unknown or the fix
        // is unusable.
        turn = NavigationMath.usableFix(true, !Double.isNaN(heading), accuracy, age, fix.isFromMockProvider())
                ? NavigationMath.difference(bearing, heading) : Double.NaN;
        String text;
        // This check passes true for the heading, so the distance line can show without a compass
        // and only the turn line needs a heading.
        if (!NavigationMath.usableFix(true, true, accuracy, age, fix.isFromMockProvider()))
            text = Localization.text(activity, "الموقع غير دقيق أو قديم. حسّن الموقع قبل اتباع الاتجاه.");
        else if (!NavigationMath.outsideUncertainty(distance, accuracy))
            text = Localization.text(activity, "أنت قريب من الوجهة.");
        else {
            // Example: a fix 412.6 m away at bearing 87.4° reads "412 m … 87°" in the shown units
            // once rounded, that is 413 m and 87°.
            text = Localization.format(activity, "المسافة المباشرة نحو %d م، الاتجاه %d° من الشمال.",
                    Math.round(distance), Math.round(bearing));
            // Under 10° either way counts as straight ahead, and a positive turn means right. For
            // example, a turn of -35.4 gives "turn left 35°".
            if (!Double.isNaN(turn)) text += "\n" + (Math.abs(turn) < 10 ? Localization.text(activity, "الوجهة أمامك مباشرة.")
                    : Localization.format(activity, turn > 0 ? "استدر يميناً %d°." : "استدر يساراً %d°.", Math.round(Math.abs(turn))));
        }
        String note = vision == null ? "" : vision.note();
        return note.isEmpty() ? text : text + "\n" + note;
    }

    /** The guidance text, and the marker over the preview at the turn's place in the camera's view. */
    private void refresh() {
        if (guidance != null) guidance.setText(frame());
        if (marker == null) return;
        // The marker shows only while the camera runs and a turn is known.
        marker.setVisibility(camera == null || Double.isNaN(turn) ? View.INVISIBLE : View.VISIBLE);
        // screenX gives the x position of the turn within the preview. Subtracting half the
        // marker's width centres the dot on it. Before the first layout both widths may still be
        // 0.
        if (camera != null) marker.setTranslationX(NavigationMath.screenX(turn, viewAngle, preview.getWidth()) - marker.getWidth() / 2f);
    }

    /** Shows the guidance and starts listening for fixes, and the camera when it is on. */
    void show() {
        // The dark flag comes from the activity's own preferences and styles the labels, buttons
        // and dialog.
        boolean dark = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("dark", false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = RafiqDesign.dp(activity, 18f);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        // Without the camera, preview and marker stay null, so refresh updates only the text.
        if (cameraEnabled) {
            preview = new FrameLayout(activity);
            SurfaceView surface = new SurfaceView(activity);
            surface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) { startCamera(holder); }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
                @Override public void surfaceDestroyed(SurfaceHolder holder) { }
            });
            preview.addView(surface, new FrameLayout.LayoutParams(-1, -1));
            marker = new View(activity);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFE0A526);
            dot.setStroke(RafiqDesign.dp(activity, 3f), 0xFFFFFFFF);
            marker.setBackground(dot);
            marker.setVisibility(View.INVISIBLE);
            int side = RafiqDesign.dp(activity, 28f);
            // Left gravity makes translationX count from the preview's left edge, which is the
            // origin the screenX result is measured from.
            preview.addView(marker, new FrameLayout.LayoutParams(side, side, Gravity.LEFT | Gravity.CENTER_VERTICAL));
            body.addView(preview, new LinearLayout.LayoutParams(-1, RafiqDesign.dp(activity, 220f)));
        }
        guidance = RafiqDesign.label(activity, "", 16, RafiqDesign.ink(dark), true);
        Localization.keepSource(guidance);
        body.addView(guidance);
        // The read and help actions call frame at tap time, so they use the newest fix and heading
        // rather than the text on screen.
        add(body, dark, "اقرأ الإرشاد", () -> actions.read(frame()));
        add(body, dark, "افتح الخريطة", openMap);
        add(body, dark, "الخريطة المحفوظة", offlineMap);
        add(body, dark, "البوصلة فقط", actions::compass);
        // The retry button appears only when the camera was not enabled.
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
        // The dialog is shown before polish, whose buttons exist only after show.
        dialog.show();
        RafiqDesign.polish(dialog, dark);
        listen();
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor rotation = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Delivered on the main handler, so onSensorChanged can update the views directly.
        if (rotation != null) sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI, main);
        // Posted rather than run, so the first tick comes after show has returned.
        main.post(tick);
    }

    @SuppressWarnings("MissingPermission")
    private void listen() {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Fine permission selects the GPS provider and coarse-only selects the network provider.
        // With neither, no updates arrive and the guidance relies on the starting fix.
        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (manager == null || !fine && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            // At most one update per second, with no minimum movement, so a user standing still
            // still gets fresh fixes.
            manager.requestLocationUpdates(fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                    1000L, 0f, this, Looper.getMainLooper());
        } catch (RuntimeException ignored) { }
    }

    /** The shown preview feeds NavigationVision, asked again on every tick while vision is allowed. */
    private void startCamera(SurfaceHolder holder) {
        // The surface may be created after suspend or be created again later. The guards keep a
        // camera from being opened then, or opened twice.
        if (suspended || camera != null) return;
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Read only after the preview starts. If any step fails, viewAngle keeps its earlier
            // value, NaN on a first attempt.
            viewAngle = camera.getParameters().getHorizontalViewAngle();
        } catch (Exception failure) {
            // A partly opened camera is released and the field cleared, so the marker stays hidden
            // and tick never feeds vision from it.
            if (camera != null) camera.release();
            camera = null;
        }
    }

    /** Every two seconds, camera or not, so that a fix that stops arriving reads as old. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (suspended) return;
            if (camera != null && actions.allowVision()) {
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
        // Null locations are ignored, so the last good fix is kept.
        if (suspended || location == null) return;
        fix = location;
        refresh();
    }
    /** The heading from the rotation-vector sensor, in degrees from north. */
    @Override public void onSensorChanged(SensorEvent event) {
        if (suspended) return;
        float[] rotation = new float[9], orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // With the preview on, the phone is upright: the heading is where the camera looks.
        if (camera != null) SensorManager.remapCoordinateSystem(rotation.clone(), SensorManager.AXIS_X, SensorManager.AXIS_Z, rotation);
        SensorManager.getOrientation(rotation, orientation);
        // The azimuth from getOrientation is in radians and is converted before going through the
        // same NavigationMath.degrees as the bearing.
        heading = NavigationMath.degrees(Math.toDegrees(orientation[0]));
        refresh();
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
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
        // Set first, so the dismiss below finds the flag and skips closed(). Any callback already
        // queued also returns at once.
        suspended = true;
        main.removeCallbacks(tick);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (manager != null) manager.removeUpdates(this);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        if (sensors != null) sensors.unregisterListener(this);
        if (vision != null) vision.close();
        vision = null;
        if (camera != null) {
            // The preview is stopped before the camera is released.
            camera.stopPreview();
            camera.release();
        }
        camera = null;
        // This dismiss fires the dismiss listener, which returns at once because suspended is
        // already true.
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}

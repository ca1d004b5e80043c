/*
 * Blocks the activity with a non-cancelable dialog while location is needed but is either switched
 * off or not permitted. After resume(), a main-thread tick re-checks every second, showing the
 * dialog when location is required and not enabled and dismissing it otherwise. pause() stops the
 * ticks and dismisses the dialog. The positive button leads to location settings, the permission
 * prompt, or the app's settings page, depending on what is missing. The other buttons run the help
 * callback or finish the activity.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

public final class GpsRequirement {
    private final Activity activity;
    private final BooleanSupplier required;
    private final Runnable help;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private boolean active;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The tick stops for good once paused or once the activity is ending, because it is
            // not re-posted.
            if (!active || activity.isFinishing() || activity.isDestroyed()) return;
            if (required.getAsBoolean() && !enabled(activity)) show(); else dismiss();
            handler.postDelayed(this, 1000);
        }
    };

    public GpsRequirement(Activity activity, BooleanSupplier required, Runnable help) {
        this.activity = activity; this.required = required; this.help = help;
    }

    public static boolean permitted(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Location counts as enabled only when the system setting is on and at least one location
     * permission is granted.
     */
    public static boolean enabled(Activity activity) { return settingEnabled(activity) && permitted(activity); }

    private static boolean settingEnabled(Activity activity) {
        try {
            LocationManager manager = activity.getSystemService(LocationManager.class);
            if (manager == null) return false;
            // Before API 28 the setting is inferred from whether either the GPS or the network
            // provider is on.
            return Build.VERSION.SDK_INT >= 28 ? manager.isLocationEnabled()
                    : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * The requirement applies only to online pilgrims, and not in the sos, help, hotel or
     * documents services.
     */
    public static boolean applies(String role, String service, boolean offline) {
        return "pilgrim".equals(role) && !offline && !"sos".equals(service) && !"help".equals(service)
                && !"hotel".equals(service) && !"documents".equals(service);
    }
    private String text(String arabic, String french) { return Localization.isFrench(activity) ? french : arabic; }

    /**
     * Removing callbacks first keeps repeated resume calls from running several ticks at once.
     */
    public void resume() { active = true; handler.removeCallbacks(tick); handler.post(tick); }
    public void pause() { active = false; handler.removeCallbacks(tick); dismiss(); }
    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    private void show() {
        // The tick calls this every second, so an already visible dialog is left as is.
        if (dialog != null && dialog.isShowing()) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(text("فعّل GPS لمتابعة رحلتك", "Activez le GPS pour continuer"))
                .setMessage(text(
                        "فعّل موقعك واسمح لرفيق باستعماله لمتابعة رحلتك. اضغط على الزر وفعّل الموقع ثم ارجع إلى رفيق.\n\n"
                                + "تشغيل GPS وحده لا يشارك موقعك مع الوكالة؛ مشاركة الموقع تحتاج موافقتك المنفصلة. "
                                + "تبقى المساعدة ووثائق الرحلة متاحة.",
                        "La localisation du téléphone est requise dans l’espace pèlerin. Ouvrez les réglages, activez-la puis revenez dans Rafiq.\n\n"
                                + "Activer le GPS ne partage pas votre position avec l’agence : le partage nécessite votre accord distinct. "
                                + "L’aide et les documents du voyage restent accessibles."))
                .setPositiveButton(text("تفعيل موقعي", "Activer ma position"), null)
                .setNeutralButton(text("مساعدة ووثائقي", "Aide et documents"), (dialog, result) -> help.run())
                .setNegativeButton(text("خروج من التطبيق", "Quitter l’application"), (dialog, result) -> activity.finish())
                .setCancelable(false).create();
        // The positive listener is attached after show() instead of in the builder, so tapping it
        // does not dismiss the dialog and the tick keeps it up until location works.
        dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            try {
                if (!settingEnabled(activity)) {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else if (!permitted(activity)) {
                    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                    // The flag records an earlier request. If the user was asked before and no
                    // rationale is offered, the system prompt will not appear again, so the app
                    // details page is opened instead.
                    if (preferences.getBoolean("gps-permission65", false) && !activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_FINE_LOCATION))
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                    else { preferences.edit().putBoolean("gps-permission65", true).apply();
                        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 6501); }
                }
            } catch (RuntimeException ignoredError) {
                // Shown when a settings screen can't be started or the request throws.
                Toast.makeText(activity, text("افتح إعدادات الهاتف وفعّل الموقع GPS.",
                        "Activez la localisation dans les réglages du téléphone."), Toast.LENGTH_LONG).show();
            }
        }); RafiqDesign.polish(dialog, false);
    }
}

/*
 * Runs a foreground service that feeds GPS and network location fixes to NearbyPlaces.check for as
 * long as location permission, the nearby-places setting and the user scope seen at start all stay
 * the same. An Activity calls startIfAllowed, which checks these gates before starting the
 * service. onStartCommand then shows an ongoing notification with a stop action, registers the
 * location listeners and records the served scope in activeOwner. The watch runnable and each
 * location fix check the gates again and call stopSelf once any of them fails. onDestroy clears
 * activeOwner, pending callbacks and location updates, so a later startIfAllowed can start the
 * service again.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyPlacesService extends Service implements LocationListener {
    private static final int ID = 7233;
    private static final String CHANNEL = "rafiq_nearby_local";
    private static final String STOP = "dz.ahtravel.rafiq.STOP_NEARBY";
    /**
     * Holds the scope of the running instance, or empty when none runs. It is set only after the
     * listeners are registered and cleared in onDestroy, so startIfAllowed skips a second start
     * for the same scope.
     */
    private static volatile String activeOwner = "";
    private LocationManager manager;
    /**
     * The scope captured at start. The watch runnable and onLocationChanged compare it with the
     * current scope, so a change of user stops the service.
     */
    private String owner = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (allowed() && NearbyPlaces.enabled(NearbyPlacesService.this)
                    && owner.equals(VoiceProfile.scope(NearbyPlacesService.this))) {
                // Re-posts itself every 60 000 ms while every gate holds, so the gates are checked
                // once a minute even when no location fix arrives.
                mainHandler.postDelayed(this, 60_000);
            } else stopSelf();
        }
    };
    static void startIfAllowed(Activity activity) {
        if (!NearbyPlaces.enabled(activity) || activeOwner.equals(VoiceProfile.scope(activity))) return;
        // Either fine or coarse location permission is enough to start. The choice between the two
        // is made per provider in onStartCommand.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            String lastUser = new SecureStore(activity).get("last-user");
            // The last stored user must have a mobile role. A record that fails to parse throws,
            // the exception is ignored below, and the service is not started.
            if (!AppContract.mobileRole(new JSONObject(lastUser).optString("role"))) return;
            activity.startForegroundService(new Intent(activity, NearbyPlacesService.class));
        } catch (RuntimeException | JSONException ignored) {}
    }
    static void stop(Context context) {
        context.stopService(new Intent(context, NearbyPlacesService.class));
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action persists place_alerts as false in the "device"
        // preferences before stopping, so the choice is stored and not just applied to this run.
        if (intent != null && STOP.equals(intent.getAction())) {
            SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
            preferences.edit().putBoolean("place_alerts", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!NearbyPlaces.enabled(this) || !allowed()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        owner = VoiceProfile.scope(this);
        // The guest scope never runs the service.
        if (owner.equals("guest")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                Localization.text(this, "تنبيهات الأماكن التلقائية"),
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, ID, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The request codes ID and ID + 1 keep the open and stop PendingIntents distinct.
        PendingIntent stop = PendingIntent.getService(this, ID + 1,
                new Intent(this, NearbyPlacesService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.rafiq_mark68)
                .setContentTitle(Localization.text(this, "تنبيهات الأماكن القريبة مفعّلة"))
                .setContentText(Localization.text(this, "فحص محلي للموقع، دون إرساله. يمكنك الإيقاف في أي وقت."))
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null,
                        Localization.text(this, "إيقاف"), stop).build())
                .build();
        try {
            // From API 29 the foreground start declares the location service type. If the system
            // rejects the start, the service stops itself instead of running without a
            // notification.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ID, notification);
        } catch (RuntimeException ignored) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (this.manager == null) this.manager = getSystemService(LocationManager.class);
        if (this.manager != null) try {
            boolean reporting = false;
            // Removing earlier updates first means a repeated onStartCommand does not register
            // this listener twice.
            this.manager.removeUpdates(this);
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                if (!this.manager.isProviderEnabled(provider)) continue;
                // GPS needs fine permission. With only coarse permission granted, only the network
                // provider is used.
                if (provider.equals(LocationManager.GPS_PROVIDER)
                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) continue;
                // Asks for updates at least 45 000 ms and 20 m apart, delivered on the main
                // looper, which is the same thread the watch runnable runs on.
                this.manager.requestLocationUpdates(provider, 45_000, 20, this, Looper.getMainLooper());
                reporting = true;
            }
            // If neither provider is enabled and permitted, nothing would ever deliver fixes, so
            // the service stops.
            if (!reporting) {
                stopSelf();
                return START_NOT_STICKY;
            }
        } catch (SecurityException ignored) {
            stopSelf();
            return START_NOT_STICKY;
        }
        activeOwner = owner;
        // Removing the runnable before posting it keeps a single watch cycle pending across
        // repeated starts.
        mainHandler.removeCallbacks(watch);
        mainHandler.postDelayed(watch, 60_000);
        // START_NOT_STICKY means the system does not recreate the service after it is killed. Only
        // startIfAllowed starts it again.
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    private boolean allowed() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    @Override public void onLocationChanged(Location location) {
        if (allowed() && owner.equals(VoiceProfile.scope(this))) NearbyPlaces.check(this, location);
        else stopSelf();
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onDestroy() {
        activeOwner = "";
        mainHandler.removeCallbacksAndMessages(null);
        if (manager != null) try { manager.removeUpdates(this); } catch (SecurityException ignored) {}
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}

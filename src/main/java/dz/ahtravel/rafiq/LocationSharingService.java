/*
 * A foreground Android service that shares the device location while the signed-in pilgrim or
 * guide has consented. It listens to the GPS and network providers, stores the latest valid fix
 * for the group in an account-scoped LocalStore, and uploads it to the "location" endpoint when
 * the device is online. onStartCommand checks the intent, permission, session, role and consent
 * before it takes the foreground slot, registers network and battery callbacks and starts the
 * 45-second polling loop. Fixes, network callbacks and polling all lead to flushPending, which
 * keeps at most one upload in flight. sameSharingAccount is checked again at each step so that an
 * account or session change ends sharing, and static helpers let other components resume, stop or
 * revoke sharing.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationSharingService extends Service implements LocationListener {
    /**
     * START launches or retargets sharing. STOP is sent both directly and through the
     * notification's broadcast to NotificationReceiver.
     */
    public static final String START = "dz.ahtravel.rafiq.START_SHARING";
    public static final String STOP = "dz.ahtravel.rafiq.STOP_SHARING";
    static final String CHANNEL = "rafiq_location";
    /**
     * One notification id is used by startForeground and by every later notify, so each status
     * message replaces the same ongoing notification.
     */
    private static final int ID = 7101;
    /**
     * Runs on the main looper, like the location updates requested below. Network callbacks post
     * here so that flushPending runs on the same thread as the fix handling and polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locations;
    private ApiClient serviceApi;
    private boolean batteryRegistered;
    private ConnectivityManager connectivity;
    private LocalStore locationStore;
    private boolean networkRegistered;
    /**
     * Any new default network or change in capabilities triggers a new attempt to upload the
     * stored sample.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { handler.post(LocationSharingService.this::flushPending); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            handler.post(LocationSharingService.this::flushPending);
        }
    };
    /**
     * True while a "location" POST is in flight. flushPending returns early while it is set, so
     * only one sample upload is outstanding at a time.
     */
    private boolean uploading;
    /**
     * groupId, sharingCookie and sharingAccount are captured in onStartCommand and reset to empty
     * by stopSharing. accountId holds the id returned by the "me" request.
     */
    private String groupId = "", accountId = "", sharingCookie = "", sharingAccount = "";
    private JSONArray nearbyPlaces;
    /**
     * enabled gates every callback. hasFix is set by the first accepted fix and read by the
     * 60-second watchdog.
     */
    private boolean enabled = false, hasFix = false;
    /**
     * Static and volatile so that other components can ask runningFor without an instance. It is
     * set only after a start passes its checks and is cleared on every stop path.
     */
    private static volatile String activeGroup = "";

    /**
     * Empty or null groups never match. For example, with activeGroup "" a call with "" returns
     * false because of the isEmpty check.
     */
    public static boolean runningFor(String expectedGroup) {
        return expectedGroup != null && !expectedGroup.isEmpty() && expectedGroup.equals(activeGroup);
    }

    /**
     * Records consent under the last saved user's id with a one-year expiry and keeps the
     * previously stored group_id. It returns silently when no user or id is saved, and any failure
     * is swallowed.
     */
    public static void rememberConsent(Context context, boolean enabled) {
        try {
            String saved = new SecureStore(context).get("last-user");
            if (saved == null) return;
            JSONObject user = new JSONObject(saved);
            if (user.optString("id").isEmpty()) return;
            LocalStore store = new LocalStore(context);
            store.scope(user.optString("id"));
            JSONObject previous = store.get("location-consent");
            // 365L forces long arithmetic. 365*24*60*60*1000 is 31,536,000,000 ms, which would
            // overflow an int.
            store.put("location-consent", new JSONObject().put("enabled", enabled)
                    .put("group_id", previous == null ? "" : previous.optString("group_id")),
                    365L * 24 * 60 * 60 * 1000);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only after it has asked the service to start. It returns false for a blank
     * group, a group already being shared, missing location permission, a role other than pilgrim
     * or guide, consent that is off, no LocationManager, or any exception while reading the saved
     * user.
     */
    public static boolean resumeConsented(Context context, String expectedGroup) {
        if (expectedGroup == null || expectedGroup.isEmpty() || runningFor(expectedGroup)) return false;
        // Either the fine or the coarse permission is enough here; onStartCommand decides later
        // which providers can be used.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) return false;
        try {
            JSONObject user = new JSONObject(new SecureStore(context).get("last-user"));
            if (!shareRole(user)) return false;
            LocalStore store = new LocalStore(context);
            store.scope(user.optString("id"));
            JSONObject consent = store.get("location-consent");
            if (consent == null || !consent.optBoolean("enabled")) return false;
            if (context.getSystemService(LocationManager.class) == null)
                return false;
            Intent service = new Intent(context, LocationSharingService.class).setAction(START)
                    .putExtra("group_id", expectedGroup);
            // onStartCommand repeats all of these checks, so this call only requests a start; it
            // does not commit to sharing.
            context.startForegroundService(service);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * The saved group is read first so that it is still known for the final revoke after consent
     * is turned off and pending data is cleared. activeGroup is cleared before stopService so that
     * runningFor reports false at once.
     */
    public static void stopAll(Context context) {
        String savedGroup = LocationContinuity.savedGroup(context);
        rememberConsent(context, false);
        LocationContinuity.clearPending(context, savedGroup);
        activeGroup = "";
        context.stopService(new Intent(context, LocationSharingService.class));
        if (!savedGroup.isEmpty()) revoke(context, savedGroup);
    }

    /**
     * Posts consent=false with a fresh client_id. If the request fails and the user id is known,
     * the same body is queued in that user's scope. The ApiClient is closed in the callback, or
     * immediately when there is no session.
     */
    public static void revoke(Context context, String targetGroupId) {
        if (targetGroupId == null || targetGroupId.isEmpty()) return;
        ApiClient api = new ApiClient(context);
        if (!api.hasSession()) { api.close(); return; }
        String uid = "";
        try {
            String saved = new SecureStore(context).get("last-user");
            if (saved != null) uid = new JSONObject(saved).optString("id");
        } catch (Exception ignored) {}
        JSONObject body = new JSONObject();
        try { body.put("group_id", targetGroupId).put("consent", false)
                .put("client_id", UUID.randomUUID().toString()); }
        catch (JSONException ignored) {}
        // An effectively final copy of uid, so the lambda can capture it.
        String accountForRevoke = uid;
        api.post("location", body, (response, error) -> {
            if (error != null && !accountForRevoke.isEmpty()) {
                LocalStore store = new LocalStore(context);
                store.scope(accountForRevoke);
                try { store.queue("location", body); } catch (Exception ignored) {}
            }
            api.close();
        });
    }

    /**
     * The channel is created at low importance before onStartCommand can call startForeground with
     * a notification built for CHANNEL.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                Localization.text(this, "مشاركة الموقع المفعّلة"), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(Localization.text(this,
                "خدمة ظاهرة عند موافقتك على مشاركة الموقع؛ زر للإيقاف الفوري."));
        nm.createNotificationChannel(ch);
    }

    /**
     * Returning START_STICKY on success lets the system restart the service with a null intent,
     * which the branch below handles.
     */
    @Override public int onStartCommand(Intent starter, int flags, int startId) {
        Intent intent = starter;
        // The notification's stop button arrives here and runs the full stopAll, including consent
        // and revoke.
        if (intent != null && STOP.equals(intent.getAction())) {
            stopAll(this);
            return START_NOT_STICKY;
        }
        // A null intent means a sticky restart. The START intent is rebuilt from the remembered
        // group only when one is saved and LocationContinuity.backgroundAllowed agrees;
        // otherwise a resume notice is shown.
        if (intent == null) {
            String saved = LocationContinuity.savedGroup(this);
            if (saved.isEmpty() || !LocationContinuity.backgroundAllowed(this)) {
                LocationContinuity.showResumeNotice(this);
                stopSelf(); return START_NOT_STICKY;
            }
            intent = new Intent(this, LocationSharingService.class).setAction(START)
                    .putExtra("group_id", saved);
        }
        // Any action other than START ends the service.
        if (!START.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        final String requestedGroup = intent.getStringExtra("group_id");
        if (requestedGroup == null || requestedGroup.trim().isEmpty() || !allowed()) {
            stopSelf(); return START_NOT_STICKY;
        }

        // Switching groups: drop the previous group's pending sample and revoke its sharing.
        if (enabled && !groupId.equals(requestedGroup) && sameSharingAccount()) {
            // pendingKey() still uses the old groupId because groupId is reassigned only further
            // down. Moving that assignment above this line would delete the new group's sample
            // instead.
            if (locationStore != null) locationStore.remove(pendingKey());
            revoke(this, groupId);
        }
        // The client is kept across repeated starts and closed only in onDestroy.
        if (serviceApi == null) serviceApi = new ApiClient(this);
        if (!serviceApi.hasSession()) { stopSelf(); return START_NOT_STICKY; }
        // Role and consent are read again for the current saved user, and that id becomes
        // sharingAccount for every later sameSharingAccount check.
        try {
            JSONObject user = new JSONObject(new SecureStore(this).get("last-user"));
            if (!shareRole(user) || user.optString("id").isEmpty()) {
                stopSelf(); return START_NOT_STICKY;
            }
            sharingAccount = user.optString("id");
            LocalStore consentStore = new LocalStore(this);
            consentStore.scope(sharingAccount);
            JSONObject consent = consentStore.get("location-consent");
            if (consent == null || !consent.optBoolean("enabled")) {
                stopSelf(); return START_NOT_STICKY;
            }
        } catch (Exception ignored) { stopSelf(); return START_NOT_STICKY; }
        // The captured session key ties sharing to this exact session. A re-login, even as the
        // same user id, makes sameSharingAccount false.
        sharingCookie = serviceApi.sessionKey();

        groupId = requestedGroup;
        // Remembered so that a null-intent restart can rebuild the START intent for this group.
        LocationContinuity.rememberGroup(this, groupId);
        locationStore = new LocalStore(this);
        locationStore.scope(sharingAccount);
        connectivity = getSystemService(ConnectivityManager.class);
        enabled = true;
        activeGroup = groupId;
        hasFix = false;
        // Resetting lastSent lets the first fix after a start bypass the 25-second throttle.
        lastSent = 0;
        Notification initial = notification("جاري تثبيت موقع GPS؛ الإيقاف متاح في أي وقت");
        // If startForeground throws, enabled and activeGroup are rolled back. The network and
        // battery callbacks are not registered yet at that point, so there is nothing to undo.
        try {
            // The typed startForeground overload exists from API 29.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ID, initial);
        }
        catch (SecurityException e) { enabled = false; activeGroup = ""; stopSelf();
            return START_NOT_STICKY; }
        // The registered flags stop a repeated START for another group from registering the
        // callback and receiver twice.
        if (!networkRegistered && connectivity != null) {
            try {
                connectivity.registerDefaultNetworkCallback(networkCallback);
                networkRegistered = true;
            } catch (RuntimeException ignored) {}
        }
        if (!batteryRegistered) {
            try {
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                batteryRegistered = true;
            } catch (RuntimeException ignored) {}
        }

        // A 401 ends sharing. The reply may hold the user under "user" or at top level, and a
        // different id or a non-sharing role also ends sharing.
        serviceApi.get("me", (data, error) -> {
            if (error != null && error.status == 401) { stopSharing(); return; }
            if (data != null) {
                JSONObject foreignUser = data.optJSONObject("user");
                accountId = foreignUser == null ? data.optString("id") : foreignUser.optString("id");
                boolean sameAccount = sharingAccount.equals(accountId) &&
                        (foreignUser == null || shareRole(foreignUser));
                if (!sameAccount) stopSharing();
            }
        });

        // GPS is used only with the fine permission, and the network provider whenever it exists.
        // Updates come at least 30 s apart with no distance filter, so with only coarse permission
        // just the network provider is registered.
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean provider = false;
        if (locations != null) {
            try {
                for (String name : new String[]{LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER}) {
                    if (locations.getAllProviders().contains(name) && (!name.equals(LocationManager.GPS_PROVIDER)
                            || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                        locations.requestLocationUpdates(name, 30000, 0, this, Looper.getMainLooper());
                        provider = true;
                    }
                }
            } catch (SecurityException ignored) {}
        }
        // When no provider could be registered, a notice is posted and stopSelf is called;
        // onDestroy then runs stopSharing to release the callbacks.
        if (!provider) {
            enabled = false;
            getSystemService(NotificationManager.class).notify(ID, notification(
                "الموقع معطّل؛ افتح التطبيق وفعّل GPS. لم نرسل إحداثيات."));
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing the callback first keeps a second START from running two polling chains.
        handler.removeCallbacks(polling);
        handler.post(polling);
        // After 60 s without an accepted fix, the notification warns that tracking cannot be
        // relied on.
        handler.postDelayed(() -> {
            if (enabled && !hasFix)
                getSystemService(NotificationManager.class).notify(ID, notification(
                        "لم تتوفر إحداثيات جديدة؛ لا تعتمد على التتبع، اتصل بالمرافق."));
        }, 60_000);
        return START_STICKY;
    }

    /**
     * Either the fine or the coarse location permission counts as allowed.
     */
    private boolean allowed() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the ongoing notification with fixed request codes 7100 and 7102, so every rebuild
     * updates the same two PendingIntents. Tapping it opens MainActivity, and the action
     * broadcasts STOP to NotificationReceiver.
     */
    private Notification notification(String rawMessage) {
        final String message = Localization.text(this, rawMessage);
        PendingIntent open = PendingIntent.getActivity(this, 7100,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getBroadcast(this, 7102,
                new Intent(this, NotificationReceiver.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.rafiq_mark68)
                .setContentTitle(Localization.text(this, "رفيق — مشاركة موقعي مفعّلة"))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(open).setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, Localization.text(this, "إيقاف مشاركة الموقع"), stop).build()).build();
    }

    /**
     * Both values are SystemClock.elapsedRealtime timestamps, so changes to the wall clock do not
     * affect the 25-second and 10-second throttles.
     */
    private long lastSent = 0, lastState = 0;
    private boolean stateUploading, lowBatteryShown;
    /**
     * The battery percentage is level*100/scale, clamped to 0..100. For example, level 19 with
     * scale 100 gives 19, which shows the notice once; level 45 with scale 200 gives 22, which
     * changes nothing.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!enabled || intent == null || !sameSharingAccount()) return;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (level < 0 || scale <= 0) return;
            int percent = Math.max(0, Math.min(100, level * 100 / scale));
            // Charging or reaching 30% re-arms the notice. Between 21% and 29% the flag is left as
            // it is, so the notice does not repeat around the threshold.
            if (plugged != 0 || percent >= 30) { lowBatteryShown = false; return; }
            if (percent <= 20 && !lowBatteryShown)
                lowBatteryShown = NotificationReceiver.showLowBattery(
                        LocationSharingService.this, percent);
        }
    };

    /**
     * Each accepted fix is first written to the store and then uploaded from there, so going
     * offline loses nothing beyond the newest sample per group.
     */
    @Override public void onLocationChanged(Location loc) {
        if (!enabled || !allowed()) return;
        if (!sameSharingAccount()) { stopSharing(); return; }
        if (serviceApi == null || !serviceApi.hasSession()) {
            stopSharing(); return;
        }
        // observedAt is the current wall-clock time and measuredAt is the time of the fix; a fix
        // is dropped when OfflineLocationPolicy.cacheable rejects the pair.
        long observedAt = System.currentTimeMillis(), measuredAt = loc.getTime();
        if (!OfflineLocationPolicy.cacheable(observedAt, measuredAt)) return;
        // Fixes that come less than 25,000 ms after the last accepted one are dropped. For
        // example, a fix at 20 s after one at 0 s is ignored, while one at 30 s passes.
        if (PlatformFeatures.valid(loc.getLatitude(), loc.getLongitude())
                && !(lastSent > 0 &&
                        SystemClock.elapsedRealtime() - lastSent < 25_000)) {
            lastSent = SystemClock.elapsedRealtime();
            hasFix = true;
            checkNearby(loc);
            MeetingAlerts.check(this, sharingAccount, groupId, loc);
            JSONObject location = PlatformFeatures.locationJson(this, loc,
                    PlatformFeatures.note(loc, "موقع مشترك"));
            // The random client_id identifies this sample, so clearPending and the follow-up in
            // flushPending can tell it apart from a newer one.
            try {
                location.put("group_id", groupId).put("consent", true)
                        .put("offline_cached", true)
                        .put("client_id", UUID.randomUUID().toString());
            } catch (JSONException ignored) {}
            // The sample is written under the single per-group key with a 24-hour expiry of
            // 86,400,000 ms. If storing fails, nothing is uploaded.
            if (locationStore == null ||
                    !locationStore.putChecked(pendingKey(), location, 24 * 60 * 60 * 1000)) {
                getSystemService(NotificationManager.class).notify(ID, notification(
                        "تعذر حفظ آخر موقع على الهاتف؛ أعد فتح التطبيق."));
                return;
            }
            // This only posts a notice. flushPending is still called and returns on its own while
            // offline.
            if (!online()) getSystemService(NotificationManager.class).notify(ID, notification(
                    "GPS يعمل بدون إنترنت؛ آخر موقع محفوظ على الهاتف، ويُرسل عند عودة الاتصال."));
            flushPending();
        }
    }

    /**
     * True only while the session key captured at start still matches, the saved user id equals
     * sharingAccount and that user may share. Because stopSharing empties sharingCookie, every
     * check after a stop fails.
     */
    private boolean sameSharingAccount() {
        if (serviceApi == null || !serviceApi.hasSession() ||
                sharingCookie.isEmpty() || !sharingCookie.equals(serviceApi.sessionKey()))
            return false;
        try {
            JSONObject user = new JSONObject(new SecureStore(this).get("last-user"));
            return sharingAccount.equals(user.optString("id")) && shareRole(user);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the "pilgrim" and "guide" roles may share; a null user or any other role returns false.
     */
    static boolean shareRole(JSONObject user) {
        return user != null && ("pilgrim".equals(user.optString("role"))
                || "guide".equals(user.optString("role")));
    }

    /**
     * Sends "waiting_fix" when either provider is on and "gps_off" otherwise, at most once per 10
     * s. stateUploading prevents overlapping posts, and a 401 reply ends sharing.
     */
    private void reportState() {
        if (!enabled || stateUploading || !online() || !sameSharingAccount() ||
                SystemClock.elapsedRealtime() - lastState < 10_000) return;
        boolean gpsOn = false;
        try {
            gpsOn = locations != null && (locations.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (RuntimeException ignored) {}
        JSONObject state = new JSONObject();
        try { state.put("group_id", groupId).put("state", gpsOn ? "waiting_fix" : "gps_off")
                .put("reported_at", java.time.Instant.now().toString()); }
        catch (JSONException ignored) {}
        lastState = SystemClock.elapsedRealtime();
        stateUploading = true;
        serviceApi.post("location/status", state, (response, error) -> {
            stateUploading = false;
            if (error != null && error.status == 401) stopSharing();
        });
    }

    private void checkNearby(Location location) { NearbyPlaces.check(this, location); }

    /**
     * The key depends on groupId, so it must be computed while groupId still names the intended
     * group.
     */
    private String pendingKey() { return "offline-location55:" + groupId; }
    /**
     * The stored sample is removed only if it carries the given client_id, so a newer fix saved
     * during an upload survives.
     */
    private void clearPending(String clientId) {
        if (locationStore == null || groupId.isEmpty()) return;
        JSONObject pending = locationStore.get(pendingKey());
        if (pending != null && OfflineLocationPolicy.sameSample(
                pending.optString("client_id"), clientId)) locationStore.remove(pendingKey());
    }
    /**
     * Returns true when there is no ConnectivityManager or when querying fails, so those cases do
     * not block uploads. It returns false without an active network or without INTERNET
     * capability.
     */
    private boolean online() {
        try {
            if (connectivity == null) return true;
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null
                    : connectivity.getNetworkCapabilities(network);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) { return true; }
    }
    private void flushPending() {
        if (!enabled || uploading || locationStore == null || !sameSharingAccount() || !online()) return;
        // Consent is read from the same account scope that rememberConsent writes, so turning
        // consent off halts uploads even before the service stops.
        JSONObject consent = locationStore.get("location-consent");
        if (consent == null || !consent.optBoolean("enabled")) return;
        JSONObject body = locationStore.get(pendingKey());
        if (body == null) return;
        body.remove("_cached_at");
        final String clientId = body.optString("client_id");
        long measuredAt;
        // A sample whose recorded_at cannot be parsed is discarded, not retried.
        try { measuredAt = java.time.Instant.parse(body.optString("recorded_at")).toEpochMilli(); }
        catch (Exception invalid) { clearPending(clientId); return; }
        // When OfflineLocationPolicy.uploadable rejects the sample, it is discarded instead of
        // being posted.
        if (!OfflineLocationPolicy.uploadable(System.currentTimeMillis(), measuredAt, true)) {
            clearPending(clientId);
            return;
        }
        uploading = true;
        serviceApi.post("location", body, (response, error) -> {
            uploading = false;
            // A reply arriving after sharing stopped or the account changed is ignored, and the
            // sample stays stored.
            if (!enabled || !sameSharingAccount()) return;
            if (error != null && error.status == 401) {
                stopSharing(); return;
            }
            // A 403 keeps the sample and asks the user to open the app to check sharing
            // permission.
            if (error != null && error.status == 403) {
                getSystemService(NotificationManager.class).notify(ID, notification(
                        "تعذر إرسال الموقع؛ افتح التطبيق لمراجعة صلاحية المشاركة."));
                return;
            }
            boolean accepted = error == null;
            // 400 and 409 are treated as final, so the sample is dropped. Any other error keeps it
            // for the next network callback or polling round.
            boolean permanentRejection = error != null && (error.status == 400 || error.status == 409);
            if (accepted || permanentRejection) clearPending(clientId);
            String status = accepted
                    ? Localization.format(this, "تمت مزامنة آخر موقع محفوظ؛ وقت القياس %s", body.optString("recorded_at"))
                    : (permanentRejection
                    ? "تعذر اعتماد العينة السابقة؛ ننتظر قياس GPS جديدًا."
                    : "آخر موقع محفوظ على الهاتف؛ يُرسل عند عودة الإنترنت. لا يوجد تتبع مباشر الآن.");
            getSystemService(NotificationManager.class).notify(ID, notification(status));
            // Upload a newer sample that was stored while this request was running.
            JSONObject pending = locationStore.get(pendingKey());
            // Comparing client_ids limits the recursion to a different, newer sample, so the chain
            // ends once the stored sample is the one just sent.
            if (pending != null && !OfflineLocationPolicy.sameSample(
                    pending.optString("client_id"), clientId)) flushPending();
        });
    }

    /**
     * Releases the callbacks, cancels every posted runnable (polling, watchdog and queued
     * flushes), clears the shared state and leaves the foreground. Unlike stopAll, it leaves
     * consent and the pending sample in place. It also runs from onDestroy, and the registered
     * flags keep that second pass from unregistering twice.
     */
    private void stopSharing() {
        if (networkRegistered && connectivity != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) {}
            networkRegistered = false;
        }
        uploading = false;
        activeGroup = "";
        enabled = false;
        handler.removeCallbacksAndMessages(null);
        if (batteryRegistered) {
            try { unregisterReceiver(batteryReceiver); } catch (RuntimeException ignored) {}
            batteryRegistered = false;
        }
        if (locations != null) try { locations.removeUpdates(this); } catch (Exception ignored) {}
        groupId = ""; sharingCookie = ""; sharingAccount = "";
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * stopSharing runs before the client is closed because it only needs local state.
     */
    @Override public void onDestroy() {
        stopSharing();
        if (serviceApi != null) {
            serviceApi.close();
            serviceApi = null;
        }
        super.onDestroy();
    }

    /**
     * lastSent and lastState are reset so that the single fresh fix passes the throttle and the
     * state report goes out at once.
     */
    @Override public void onProviderEnabled(String provider) {
        if (!enabled || !allowed() || locations == null) return;
        lastSent = 0;
        try { locations.requestSingleUpdate(provider, this, Looper.getMainLooper()); }
        catch (SecurityException | IllegalArgumentException ignored) {}
        lastState = 0; reportState(); flushPending();
    }
    /**
     * The new state is reported right away, and the notice marks the last shown position as not
     * live.
     */
    @Override public void onProviderDisabled(String provider) {
        if (!enabled) return;
        lastState = 0; reportState();
        getSystemService(NotificationManager.class).notify(ID, notification(
                "الموقع معطّل؛ آخر موقع في اللوحة ليس موقعًا مباشرًا. فعّل GPS لاستئناف التحديث."));
    }

    // Periodic retry of the pending sample, state report and notification poll.
    private final Runnable polling = new Runnable() {
        // Runs in this order on every cycle. An account or session mismatch stops only this
        // service, while lost permission runs stopAll and so also turns consent off and revokes.
        // The loop reschedules itself every 45 s only while all checks pass.
        @Override public void run() {
            if (!enabled) return;
            if (!sameSharingAccount()) { stopSharing(); return; }
            if (!allowed()) { stopAll(LocationSharingService.this); return; }
            flushPending();
            reportState();
            PlatformFeatures.pollNotifications(LocationSharingService.this);
            handler.postDelayed(this, 45_000);
        }
    };

    /**
     * Kept empty; reportState reads provider status through isProviderEnabled instead.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onTaskRemoved(Intent rootIntent) {}
}

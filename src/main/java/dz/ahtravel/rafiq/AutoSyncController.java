/*
 * Runs synchronization only while it is enabled, the screen is in the foreground and the API has a
 * session. start ties an AutoSyncState run to the session key, registers a default-network
 * callback and posts the first cycle on the main handler. A cycle drains the local outbox through
 * local.sync, fetches bootstrap, reports status and asks AutoSyncState for the next delay. Each
 * asynchronous step rechecks its generation, so replies arriving after stop, a session change or a
 * newer cycle are dropped.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Foreground-only automatic synchronization with bounded retry/reconnect. */
public final class AutoSyncController {
    public interface Listener {
        void onStatus(String message);
        void onBootstrap(JSONObject bootstrap);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ApiClient api;
    private final LocalStore local;
    private final Listener listener;
    private final ConnectivityManager connectivity;
    private final AutoSyncState state = new AutoSyncState();
    /**
     * Cancels the drain of the cycle in flight. suspend runs it once, and the cycle clears it
     * after its bootstrap reply.
     */
    private Runnable cancelDrain;
    private boolean enabled = true;
    private boolean foreground;
    private boolean registered;
    private boolean closed;

    public AutoSyncController(Activity activity, ApiClient api, LocalStore local, Listener listener) {
        this.api = api;
        this.local = local;
        this.listener = listener;
        this.connectivity = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Disabling suspends at once. Re-enabling restarts only while in the foreground.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) suspend();
        else if (foreground) start();
    }

    /**
     * Marks foreground even when it cannot run yet, so a later setEnabled(true) restarts. The same
     * active session is a no-op. A new session first suspends the old run, which bumps its
     * generation so its replies are ignored.
     */
    public void start() {
        foreground = true;
        if (closed || !enabled || !api.hasSession()) return;
        String session = api.sessionKey();
        if (state.current(session)) return;
        suspend();
        state.start(session);
        if (connectivity != null) {
            // If registration throws, registered stays false and suspend skips unregistering;
            // timed cycles still run.
            try { connectivity.registerDefaultNetworkCallback(networkCallback); registered = true; }
            catch (RuntimeException ignored) { }
        }
        main.post(scheduled);
    }

    public void stop() {
        foreground = false;
        suspend();
    }

    public void close() { closed = true; stop(); }

    /** Runs a synchronization cycle immediately while running. */
    public void requestSync() {
        // Replaces any delayed cycle with one on the next main-loop turn. If a cycle is in flight,
        // begin marks it pending, and when that cycle finishes the next one waits only the
        // recovery delay.
        if (!running()) return;
        main.removeCallbacks(scheduled);
        main.post(scheduled);
    }

    private void suspend() {
        // Stopping the state first makes in-flight replies fail valid before the drain is
        // cancelled.
        state.stop();
        main.removeCallbacks(scheduled);
        Runnable drain = cancelDrain;
        if (drain != null) { cancelDrain = null; drain.run(); }
        if (registered && connectivity != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) { }
        }
        registered = false;
    }

    private boolean running() {
        return !closed && enabled && foreground && api.hasSession()
                && state.current(api.sessionKey());
    }

    /**
     * True only for the cycle that began with this generation in the current session. start, stop
     * and begin all advance the counter, so older cycles fail.
     */
    private boolean valid(long generation) {
        return running() && state.accepts(generation, api.sessionKey());
    }

    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { networkChanged(); }
                @Override public void onCapabilitiesChanged(Network network,
                        NetworkCapabilities capabilities) { networkChanged(); }
                @Override public void onLost(Network network) {
                    main.post(() -> { if (running()) status("بدون إنترنت — تُحفظ العمليات وتُزامَن عند رجوع الاتصال"); });
                }
            };

    /**
     * Network callbacks arrive on ConnectivityManager's own thread. Posting keeps the checks and
     * requestSync on the main handler.
     */
    private void networkChanged() {
        main.post(() -> { if (running() && online()) requestSync(); });
    }

    /**
     * Needs a validated internet capability. With no connectivity service, or if the query throws,
     * it reports online so sync is tried rather than stalled.
     */
    private boolean online() {
        if (connectivity == null) return true;
        try {
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities cap = network == null ? null : connectivity.getNetworkCapabilities(network);
            return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException ignored) { return true; }
    }

    private void status(String message) {
        if (listener != null && running()) listener.onStatus(message);
    }

    private void schedule(long delayMs) {
        if (running() && delayMs >= 0) {
            main.removeCallbacks(scheduled);
            main.postDelayed(scheduled, delayMs);
        }
    }

    private final Runnable scheduled = this::cycle;

    private void cycle() {
        if (!running()) return;
        if (!online()) {
            status("بدون إنترنت — تُحفظ العمليات وتُزامَن عند رجوع الاتصال");
            schedule(AutoSyncState.PERIOD_MS);
            return;
        }
        // -1 means the session is not current or a cycle is in flight; that running cycle will
        // reschedule.
        long generation = state.begin(api.sessionKey());
        if (generation < 0) return;
        status("جارٍ تحديث رحلتك تلقائياً…");
        cancelDrain = local.sync(api, () -> valid(generation), () -> {
            if (!valid(generation)) return;
            api.get("bootstrap", (bootstrap, error) -> {
                if (!valid(generation)) return;
                boolean ok = error == null && bootstrap != null;
                if (ok) {
                    if (listener != null) listener.onBootstrap(bootstrap);
                    if (!valid(generation)) return;
                    // An outbox problem message takes priority over both success texts.
                    String outbox = local.outboxProblem();
                    status(outbox.isEmpty()
                            ? (local.pending().length() == 0
                                ? "رحلتك محدّثة تلقائياً" : "المعلومات محدّثة — بعض العمليات ما زالت تنتظر تأكيد الخادم")
                            : outbox);
                } else if (error != null && error.network) {
                    status("الاتصال متقطع — نعاود المزامنة تلقائياً");
                } else {
                    status("تعذر التحديث الآن — نعاود المحاولة تلقائياً");
                }
                cancelDrain = null;
                // A network error only changes the message; it still counts as a failure when
                // finish computes the next delay.
                schedule(state.finish(generation, api.sessionKey(), ok));
            });
        });
    }
}

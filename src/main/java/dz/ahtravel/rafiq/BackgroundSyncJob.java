/*
 * Runs a periodic background job. When the app is in the background and a stored mobile-role
 * account exists, the job checks that account with the "me" endpoint, drains LocalStore's sync
 * queue, then refreshes the cached bootstrap and notifications before it finishes. Each run takes
 * a new generation number, and every asynchronous callback checks valid(runGeneration) first, so
 * callbacks from a stopped or replaced run return without touching state. finish, onStopJob and
 * onDestroy each bump the generation and call cleanup, which cancels the timeout and the pending
 * drain, closes the ApiClient and clears the static running pointer.
 */
package dz.ahtravel.rafiq;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class BackgroundSyncJob extends JobService {
  private static final int JOB_ID = 7315;
  private static final long PERIOD_MS = 15 * 60 * 1000L;
  /**
   * Upper bound for one run. When it expires, the timeout runnable ends the run and asks for a
   * retry only if the run is still valid.
   */
  private static final long TIMEOUT_MS = 55_000L;
  private static final long CACHE_TTL = 24 * 60 * 60 * 1000L;
  /**
   * Written by the activity. While it is true, onStartJob declines work and valid() fails for
   * every run.
   */
  private static volatile boolean activityForeground = false;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * The instance whose run is in progress. cancel and setActivityForeground use it to end that
   * run, and cleanup clears it only while it still points at this instance.
   */
  private static BackgroundSyncJob running;

  public static void schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null) return;
    JobInfo existing = scheduler.getPendingJob(JOB_ID);
    // A persisted pending job is kept as it is. A non-persisted one is cancelled and replaced by
    // the persisted periodic job built below.
    if (existing != null && existing.isPersisted()) return;
    if (existing != null) scheduler.cancel(JOB_ID);
    JobInfo.Builder builder = new JobInfo.Builder(
        JOB_ID,
        new ComponentName(context, BackgroundSyncJob.class)
    )
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setRequiresBatteryNotLow(true)
        .setPeriodic(PERIOD_MS)
        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .setPersisted(true);
    // Scheduling errors are swallowed, which leaves the job unscheduled.
    try {
      scheduler.schedule(builder.build());
    } catch (RuntimeException ignored) {
    }
  }

  public static void cancel(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler != null) {
      try {
        scheduler.cancel(JOB_ID);
      } catch (RuntimeException ignored) {
      }
    }
    BackgroundSyncJob current = running;
    // Finishing is posted to the main looper. The identity check skips it if that run already
    // ended or a newer run replaced it in the meantime.
    if (current != null) MAIN.post(() -> {
      if (running == current) current.finish(false);
    });
  }

  public static void setActivityForeground(boolean foreground) {
    activityForeground = foreground;
    if (foreground) {
      BackgroundSyncJob current = running;
      if (current != null) MAIN.post(() -> {
        if (running == current) current.finish(false);
      });
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private JobParameters parameters;
  private ApiClient api;
  private LocalStore local;
  private Runnable timeout;
  private Runnable cancelDrain;
  private boolean active;
  /**
   * Bumped on every start and every end, so a callback holding an older value fails valid() and
   * returns.
   */
  private long generation;
  private String accountId = "";
  private String cookie = "";

  private void fetchNotifications(long runGeneration) {
    if (!valid(runGeneration)) return;
    api.get("notifications", (response, failure) -> {
      if (!valid(runGeneration)) return;
      if (failure != null) {
        finish(transientFailure(failure));
        return;
      }
      if (response != null) {
        local.put("notifications", response, CACHE_TTL);
        NotificationReceiver.showServerNotifications(this, response.optJSONArray("items"));
      }
      finish(false);
    });
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    // Returning false tells JobScheduler that this invocation has no work.
    if (activityForeground) return false;
    // Tears down leftovers from an earlier run before taking the new parameters. The extra
    // increment invalidates that run's callbacks, and runGeneration is then taken one higher.
    active = false;
    generation++;
    cleanup();
    parameters = params;
    active = true;
    long runGeneration = ++generation;
    running = this;
    api = new ApiClient(this);
    cookie = api.sessionKey();
    JSONObject identity = identity();
    accountId = identity == null ? "" : identity.optString("id");
    // A missing session key, a missing stored id or a non-mobile role leaves nothing to sync, so
    // state is torn down and the method returns false.
    if (
        cookie.isEmpty()
            || accountId.isEmpty()
            || identity == null
            || !AppContract.mobileRole(identity.optString("role"))
    ) {
      active = false;
      generation++;
      cleanup();
      return false;
    }
    local = new LocalStore(this);
    local.scope(accountId);
    // At 55 s this ends the run, with a retry if the run is still valid and without one if it was
    // invalidated meanwhile.
    timeout = () -> {
      if (active && generation == runGeneration) finish(valid(runGeneration));
    };
    handler.postDelayed(timeout, TIMEOUT_MS);
    api.get("me", (response, failure) -> {
      // Only this first callback ends an invalid but still-active run. Later steps just return and
      // rely on the timeout or on whichever caller invalidated the run.
      if (!valid(runGeneration)) {
        if (active && generation == runGeneration) finish(false);
        return;
      }
      if (failure != null) {
        finish(transientFailure(failure));
        return;
      }
      JSONObject user = response == null ? null : response.optJSONObject("user");
      // The server's user must match the stored id and still hold a mobile role, otherwise the run
      // ends without retry.
      if (
          user == null
              || !accountId.equals(user.optString("id"))
              || !AppContract.mobileRole(user.optString("role"))
      ) {
        finish(false);
        return;
      }
      // The handle that local.sync returns is kept so that cleanup can cancel a drain that is
      // still running.
      cancelDrain = local.sync(api, () -> valid(runGeneration), () -> {
        if (!valid(runGeneration)) return;
        api.get("bootstrap", (bootstrap, bootstrapFailure) -> {
          if (!valid(runGeneration)) return;
          if (bootstrapFailure != null) {
            // A 403 or 404 drops the cached bootstrap. transientFailure is false for both codes,
            // so the run also ends without retry.
            if (bootstrapFailure.status == 403 || bootstrapFailure.status == 404) {
              local.remove("bootstrap");
            }
            finish(transientFailure(bootstrapFailure));
            return;
          }
          if (bootstrap != null) {
            // Receives the previously cached bootstrap alongside the new one, so it has to run
            // before put overwrites the cache.
            ScheduleNotifications.updateFromVerifiedBootstrap(
                this,
                local.get("bootstrap"),
                bootstrap
            );
            local.put("bootstrap", bootstrap, CACHE_TTL);
          }
          fetchNotifications(runGeneration);
        });
      });
    });
    return true;
  }

  private JSONObject identity() {
    try {
      String stored = new SecureStore(this).get("last-user");
      return stored == null ? null : new JSONObject(stored);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * A run stays valid only while all of these hold: it is the active current generation, the app
   * is in the background, the session key still equals the one captured at start, and the stored
   * identity keeps the same id and a mobile role.
   */
  private boolean valid(long runGeneration) {
    if (!active || generation != runGeneration || activityForeground || api == null) return false;
    if (!api.hasSession() || !cookie.equals(api.sessionKey())) return false;
    JSONObject current = identity();
    return current != null
        && accountId.equals(current.optString("id"))
        && AppContract.mobileRole(current.optString("role"));
  }

  /**
   * Example: a network error, 408, 429 or 503 gives true and the run is retried; 401 or 404 gives
   * false.
   */
  private boolean transientFailure(ApiClient.Failure failure) {
    return failure != null
        && (failure.network || failure.status == 408 || failure.status == 429 || failure.status >= 500);
  }

  /**
   * Does nothing once inactive, so repeated finish calls are harmless. parameters is read before
   * cleanup nulls it.
   */
  private void finish(boolean retry) {
    if (!active) return;
    JobParameters current = parameters;
    active = false;
    generation++;
    cleanup();
    if (current != null) jobFinished(current, retry);
  }

  private void cleanup() {
    if (timeout != null) {
      handler.removeCallbacks(timeout);
      timeout = null;
    }
    // The field is cleared before the hook runs, so a re-entrant cleanup cannot run it twice.
    Runnable cancelSync = cancelDrain;
    if (cancelSync != null) {
      cancelDrain = null;
      cancelSync.run();
    }
    if (api != null) {
      api.close();
      api = null;
    }
    local = null;
    parameters = null;
    accountId = "";
    cookie = "";
    if (running == this) running = null;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Asks for a reschedule only when a still-valid run is stopped while the network lacks
    // validated internet.
    boolean retry = active && valid(generation) && !networkAvailable();
    active = false;
    generation++;
    cleanup();
    return retry;
  }

  private boolean networkAvailable() {
    try {
      ConnectivityManager manager = getSystemService(ConnectivityManager.class);
      // Connectivity that cannot be read counts as available, which makes onStopJob return false.
      if (manager == null) return true;
      Network network = manager.getActiveNetwork();
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      return capabilities != null
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (RuntimeException ignored) {
      return true;
    }
  }

  @Override
  public void onDestroy() {
    active = false;
    generation++;
    cleanup();
    super.onDestroy();
  }
}

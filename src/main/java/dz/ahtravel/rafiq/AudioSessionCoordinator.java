/*
 * Keeps at most one audio lease alive, tracked in the static current slot. acquire interrupts the
 * holder, then builds, records and starts a new lease. releaseForLive only interrupts the holder.
 * A started lease holds exclusive transient focus plus a noisy-route receiver and a device
 * callback. Focus loss or a route change interrupts the lease, which closes it and then reports a
 * reason once to its Interrupted callback.
 */
package dz.ahtravel.rafiq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** Process-wide audio ownership for sequential, never-overlapping sessions. */
final class AudioSessionCoordinator {
    /**
     * Focus and device callbacks run on the main looper, the same thread that acquire and
     * releaseForLive insist on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Owner of audio, or null. close clears it only while it still refers to the closing lease, so
     * a replaced lease cannot clear its successor.
     */
    private static Lease current;

    interface Interrupted {
        void stopped(String reason);
    }

    static final class Lease {
        private final Context context;
        private final AudioManager manager;
        private final AudioFocusRequest focus;
        private final Interrupted interrupted;
        private boolean closed;
        private boolean registered;
        private boolean devicesRegistered;
        /**
         * Registering a device callback at once reports the devices already present as added. This
         * flag swallows that first report, so only later additions count as a route change.
         */
        private boolean deviceSnapshot;
        private final BroadcastReceiver noisy = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    interrupt("route");
                }
            }
        };
        private final AudioDeviceCallback devices = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                if (!deviceSnapshot) { deviceSnapshot = true; return; }
                if (addedDevices != null && addedDevices.length > 0) interrupt("route");
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (removedDevices != null && removedDevices.length > 0) interrupt("route");
            }
        };

        Lease(Context context, AudioManager manager, boolean call, Interrupted interrupted) {
            this.context = context; this.manager = manager; this.interrupted = interrupted;
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(call ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                            : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // With no delayed gain, focus is granted now or refused. Pausing on duck makes a
            // can-duck loss reach the listener, where it ends the lease like any other loss.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attributes).setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(change -> {
                        if (change == AudioManager.AUDIOFOCUS_LOSS
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            interrupt("focus");
                        }
                    }, MAIN).build();
        }

        /**
         * Each flag is set only after its registration returns, so close undoes exactly what
         * succeeded. Refused focus or a runtime exception returns false, and acquire then closes
         * the lease.
         */
        boolean start() {
            try {
                if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;
                IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
                else context.registerReceiver(noisy, filter);
                registered = true;
                manager.registerAudioDeviceCallback(devices, MAIN);
                devicesRegistered = true;
                return true;
            } catch (RuntimeException ignored) { return false; }
        }

        /**
         * Closes before reporting, so the callback sees audio released and current already
         * cleared. The closed check delivers a reason at most once.
         */
        void interrupt(String reason) {
            if (closed) return;
            close();
            if (interrupted != null) interrupted.stopped(reason);
        }

        void close() {
            if (closed) return;
            closed = true;
            if (current == this) current = null;
            if (devicesRegistered) {
                try { manager.unregisterAudioDeviceCallback(devices); }
                catch (RuntimeException ignored) { }
                devicesRegistered = false;
            }
            if (registered) {
                try { context.unregisterReceiver(noisy); }
                catch (RuntimeException ignored) { }
                registered = false;
            }
            // Focus is abandoned even when start failed before any registration. Each swallowed
            // exception keeps one failed step from skipping the rest.
            try { manager.abandonAudioFocusRequest(focus); }
            catch (RuntimeException ignored) { }
        }
    }

    static void releaseForLive() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Audio handoff requires main thread");
        if (current != null) current.interrupt("live");
    }

    /**
     * Returns a started lease or null. The holder is interrupted with "replaced" before any check,
     * so even a refused acquire ends the previous session.
     */
    static Lease acquire(Context context, boolean call, Interrupted interrupted) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Audio ownership requires the main thread");
        if (current != null) current.interrupt("replaced");
        Context app = context.getApplicationContext();
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return null;
        // A call session is refused while the platform is already in a call or communication mode.
        if (call && (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                || manager.getMode() == AudioManager.MODE_IN_CALL)) return null;
        Lease lease = new Lease(app, manager, call, interrupted);
        // Recorded before start so that, on failure, close clears it again.
        current = lease;
        if (!lease.start()) { lease.close(); return null; }
        return lease;
    }

    private AudioSessionCoordinator() { }
}

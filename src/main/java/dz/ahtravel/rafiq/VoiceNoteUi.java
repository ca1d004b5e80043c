/*
 * Records a short voice note into a cache file and shows a review panel inside a caller-supplied
 * container, then hands the caller a JSON attachment with the audio in Base64. It also plays
 * existing audio bytes in a dialog. record() leads to startCapture(), then finish(), then
 * useRecording() or cancel(), and every outcome ends in complete(), which runs cleanup(). The
 * media, file, panel and callback fields are shared across these steps. A generation counter and a
 * playback counter stop stale handler ticks, and an audio lease from AudioSessionCoordinator is
 * held while recording or playing.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

final class VoiceNoteUi {
    /**
     * Receives the attachment JSON, or null when recording is refused, fails or is cancelled.
     * complete() clears the stored callback before calling it, so it runs at most once per
     * record().
     */
    interface Result { void done(JSONObject note); }

    private static final int MAX_SECONDS = 120;
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes. The same limit is passed to MediaRecorder and checked
     * again before encoding.
     */
    private static final int MAX_NOTE_BYTES = 2 * 1024 * 1024;
    private final Activity activity; private final boolean dark;
    private final boolean senior;
    private final int ink;
    private final int muted;
    /**
     * All ticks (recording clock, waveform, playback progress) are posted here, so
     * removeCallbacksAndMessages(null) on this handler stops every one of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ViewGroup mount; private LinearLayout panel; private Result callback;
    private MediaRecorder recorder; private MediaPlayer player; private AlertDialog dialog;
    private File file; private Button playbackButton; private boolean recording;
    /**
     * Set while this class removes views itself, so the panel's detach listener does not treat its
     * own rebuild or teardown as an outside removal and call cancel().
     */
    private boolean changingPanel;
    /**
     * Each new capture or cleanup increments generation, and each play toggle or player release
     * increments playbackGeneration. A posted runnable that captured an older value returns
     * without touching released objects.
     */
    private int generation; private int playbackGeneration; private int seconds;
    private AudioSessionCoordinator.Lease audioLease;
    /**
     * SystemClock.elapsedRealtime() at recorder start; elapsed seconds are measured from it.
     */
    private long started;

    VoiceNoteUi(Activity activity) {
        this.activity = activity;
        // Theme and senior sizing are read once here, so changing those preferences later does not
        // restyle an existing instance.
        dark = activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("dark", false);
        senior = activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("senior", false);
        ink = dark ? 0xfff3eee6 : 0xff2d2a23;
        muted = dark ? 0xffcdc8bd : 0xff79576e;
    }

    private int dp(float value) { return RafiqDesign.dp(activity, value); }
    /**
     * Square control size in pixels: 44dp normally, 56dp in senior mode.
     */
    private int control() { return dp(senior ? 56 : 44); }
    private String localize(String arabic, String french) {
        return Localization.isFrench(activity) ? french : arabic;
    }

    private TextView text(String label, int size, boolean bold) {
        // Senior mode adds 2 to every text size, so a 12 heading becomes 14.
        TextView v = RafiqDesign.rawLabel(activity, label, size + (senior ? 2 : 0), ink, bold);
        v.setIncludeFontPadding(false); v.setLineSpacing(0, 1);
        Localization.keepSource(v); return v;
    }
    private void toast(String arabic, String french) {
        Toast.makeText(activity, localize(arabic, french), Toast.LENGTH_LONG).show();
    }
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(activity); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setLayoutDirection(Localization.layoutDirection(activity));
        return r;
    }

    private final class NoteButton extends Button {
        private Glyph glyph;
        /**
         * The button shows no text. Its icon is a Glyph drawn over the background in onDraw, and
         * setGlyph swaps it in place for play/pause.
         */
        NoteButton(String type, int color) { super(activity); setGlyph(type, color); }
        void setGlyph(String type, int color) { glyph = new Glyph(type, color); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int size = dp(senior ? 22 : 18);
            // Centers the glyph, which is 18dp, or 22dp in senior mode, inside whatever size the
            // layout gives the button.
            int left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
            glyph.setBounds(left, top, left + size, top + size); glyph.draw(canvas);
        }
    }
    private Button icon(String glyph, String label, boolean primary, Runnable action) {
        NoteButton b = new NoteButton(glyph, primary ? 0xffffffff : RafiqDesign.iconInk(dark));
        b.setText("");
        b.setAllCaps(false);
        b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setIncludeFontPadding(false); b.setStateListAnimator(null); b.setElevation(0);
        b.setGravity(Gravity.CENTER); b.setPadding(0, 0, 0, 0);
        GradientDrawable bg = primary ? RafiqDesign.gradient(activity, 0xff75664d, 0xff6d5e41,
                senior ? 14 : 11) : RafiqDesign.shape(activity, dark ? 0xff3f3a31 : 0xfff1ede7,
                senior ? 14 : 11);
        RippleDrawable r = new RippleDrawable(ColorStateList.valueOf(primary
                ? 0x40d6bd89 : 0x22b88a40), new InsetDrawable(bg, dp(senior ? 0 : 6)), null);
        b.setBackground(r); b.setContentDescription(label); b.setTooltipText(label);
        // Clicks that arrive while the activity is finishing or destroyed are dropped, so no
        // action touches media or views after teardown.
        b.setOnClickListener(v -> { if (!activity.isFinishing() && !activity.isDestroyed()) action.run(); });
        return b;
    }
    private void addControl(LinearLayout r, Button b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(control(), control());
        p.setMarginEnd(dp(4)); r.addView(b, p);
    }

    /**
     * Clears the mount and builds a fresh empty vertical panel. Recording, review and redo all
     * start from this blank panel. It does nothing when there is no mount.
     */
    private void replacePanel() {
        if (mount == null) return;
        // The flag is raised only around removeAllViews, so the old panel's detach listener sees
        // changingPanel and skips cancel().
        changingPanel = true; mount.removeAllViews(); changingPanel = false;
        panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(Localization.layoutDirection(activity));
        panel.setPadding(dp(senior ? 8 : 6), dp(senior ? 9 : 6), dp(senior ? 8 : 6),
                dp(senior ? 8 : 6));
        panel.setBackground(RafiqDesign.border(activity, dark ? 0xff353027 : 0xfff6f2eb,
                dark ? 0xff625244 : 0xffddceb7, 23));
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) {
                // If something outside this class removes the live panel while a result is still
                // pending, the note is cancelled, so the recorder and temp file are not left
                // running.
                if (!changingPanel && panel == view && callback != null) cancel();
            }
        });
        mount.addView(panel, new ViewGroup.LayoutParams(-1, -2)); mount.setVisibility(View.VISIBLE);
    }

    private TextView heading(String title, String detail) {
        LinearLayout r = row(); View dot = new View(activity);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The status dot is red while recording and gold otherwise. It reads the recording flag at
        // build time, so it never changes after the heading is built.
        dot.setBackground(RafiqDesign.shape(activity, recording ? 0xffc85b4e : 0xffaa8242, 4));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(dp(6), dp(6));
        dp.setMarginEnd(dp(7)); r.addView(dot, dp);
        TextView t = text(title, 12, true); t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        t.setMaxLines(2);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        // Returns the time chip so the caller can update it. Forcing LTR keeps a text like "00:05
        // / 02:00" in order inside right-to-left Arabic layouts.
        TextView time = text(detail, 12, true); time.setTextDirection(View.TEXT_DIRECTION_LTR);
        time.setGravity(Gravity.CENTER);
        time.setTextColor(muted); time.setPadding(dp(senior ? 8 : 6), dp(senior ? 5 : 3),
                dp(senior ? 8 : 6), dp(senior ? 5 : 3));
        time.setBackground(RafiqDesign.shape(activity, dark ? 0xff3f3a31 : 0xffeae4da, 10));
        LinearLayout.LayoutParams timeP = new LinearLayout.LayoutParams(-2, -2);
        timeP.setMarginStart(dp(8)); r.addView(time, timeP);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(dp(4), 0, dp(4), dp(5)); panel.addView(r, p); return time;
    }

    void record(ViewGroup target, Result result) {
        // Any earlier session is closed first and its callback receives null. A null result starts
        // nothing at all.
        cancel(); if (result == null) return;
        if (target == null || activity.isFinishing() || activity.isDestroyed()) {
            result.done(null); return;
        }
        mount = target; callback = result;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // Only the system prompt is requested here. This call does not wait for the
                // answer: the toast asks the user to tap again, and the pending result is
                // completed with null right away.
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        6401);
            } catch (RuntimeException ignored) { }
            toast("اسمح بالميكروفون ثم اضغط رمزه مجدداً.",
                    "Autorisez le microphone puis touchez à nouveau son icône.");
            complete(null); return;
        }
        startCapture();
    }

    private void startCapture() {
        // Redo also enters here, so the previous recorder or player, the old file and any ticks
        // are dropped before a new capture. The old callback and mount are kept.
        releaseMedia(); deleteFile(); mainHandler.removeCallbacksAndMessages(null);
        final int epoch = ++generation; seconds = 0;
        try {
            // The lease is requested for recording. If another session takes the audio,
            // pauseAndKeepDraft stops the capture and attaches what was recorded so far.
            audioLease = AudioSessionCoordinator.acquire(activity, true, reason -> pauseAndKeepDraft());
            // A refused lease goes through the same catch as a recorder failure, so the toast
            // shows and the result gets null.
            if (audioLease == null) throw new IOException("AUDIO_BUSY");
            file = File.createTempFile("rafiq-note-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(48000);
            // Either limit fires the info listener below, which calls finish(). The 1-second tick
            // also calls finish() at 120 s, so whichever comes first ends the capture.
            recorder.setMaxFileSize(MAX_NOTE_BYTES); recorder.setMaxDuration(MAX_SECONDS * 1000);
            recorder.setOnInfoListener((r, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                        what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finish();
            });
            recorder.setOutputFile(file.getPath()); recorder.prepare(); recorder.start();
            // The panel is built only after start() succeeds. A prepare or start failure therefore
            // leaves no half-built recording UI behind.
            started = SystemClock.elapsedRealtime(); recording = true; replacePanel();
            TextView time = heading(localize("تسجيل رسالة صوتية", "Enregistrement vocal"),
                    "00:00 / 02:00");
            // The first close button cancels the whole note, which discards the recording and
            // returns null.
            LinearLayout live = row(); addControl(live, icon("close",
                    localize("إلغاء التسجيل", "Annuler l’enregistrement"), false, this::cancel));
            Wave wave = new Wave(activity);
            wave.setBackground(RafiqDesign.shape(activity, dark ? 0xff29261f : 0xffeee8df, 12));
            wave.setPadding(dp(7), dp(3), dp(7), dp(3));
            LinearLayout.LayoutParams waveP = new LinearLayout.LayoutParams(0,
                    dp(senior ? 36 : 28), 1); waveP.setMarginStart(dp(3)); waveP.setMarginEnd(dp(7));
            live.addView(wave, waveP);
            addControl(live, icon("stop", localize("إيقاف ومعاينة", "Arrêter et écouter"), true, this::finish));
            panel.addView(live, new LinearLayout.LayoutParams(-1, -2));
            ProgressBar bar = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.setMax(MAX_SECONDS); bar.setProgress(0); bar.setProgressTintList(ColorStateList.valueOf(0xffb88a40));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(dark
                    ? 0xff49443a : 0xffe0d6c7));
            bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(-1, dp(3));
            barP.setMargins(dp(7), dp(7), dp(7), 0); panel.addView(bar, barP);
            // The tick repeats every 120 ms. Besides the epoch check, it stops when recording ends
            // or the recorder or callback is cleared.
            mainHandler.post(new Runnable() { public void run() {
                if (epoch != generation || !recording || recorder == null || callback == null) return;
                // Elapsed time is floored to whole seconds and capped at 120. For example, 65,400
                // ms gives 65, which shows as "01:05 / 02:00".
                seconds = (int) Math.min(MAX_SECONDS, (SystemClock.elapsedRealtime() - started) / 1000);
                time.setText(clock(seconds) + " / 02:00"); bar.setProgress(seconds);
                // getMaxAmplitude can throw if the recorder is in the wrong state. A lost waveform
                // sample is ignored and the clock keeps running.
                try { wave.push(recorder.getMaxAmplitude()); } catch (RuntimeException ignored) { }
                if (seconds >= MAX_SECONDS) finish(); else mainHandler.postDelayed(this, 120);
            }});
        } catch (Exception e) {
            toast("تعذر فتح الميكروفون. راجع الإذن وأغلق أي تسجيل آخر.",
                    "Impossible d’ouvrir le microphone. Vérifiez l’autorisation et fermez tout autre enregistrement.");
            complete(null);
        }
    }

    private void finish() {
        // This can be reached from the stop button, the info listener, the tick and releaseHeld.
        // The guard makes every call after the first a no-op.
        if (!recording || recorder == null || callback == null) return;
        // Incrementing generation and clearing the handler stops the recording tick before the
        // recorder is stopped.
        recording = false; generation++; mainHandler.removeCallbacksAndMessages(null);
        seconds = (int) Math.min(MAX_SECONDS, (SystemClock.elapsedRealtime() - started) / 1000);
        // The field is nulled before stop(), so a releaseMedia() during or after this method
        // cannot release the same recorder twice.
        MediaRecorder current = recorder; recorder = null;
        try {
            current.stop();
            // After a good stop, the length is taken in whole seconds from
            // AudioClipInspector.durationMs for the file, with a minimum of 1. For example, 800 ms
            // becomes 1 and 65,900 ms becomes 65.
            seconds = (int) Math.max(1, AudioClipInspector.durationMs(file, true) / 1000);
        }
        catch (Exception e) {
            try { current.release(); } catch (RuntimeException ignored) { }
            releaseLease();
            toast("التسجيل قصير؛ حاول مجدداً.", "L’enregistrement est trop court. Réessayez.");
            complete(null); return;
        } catch (Throwable t) {
            try { current.release(); } catch (RuntimeException ignored) { }
            releaseLease();
            throw t;
        }
        try { current.release(); } catch (RuntimeException ignored) { }
        // The recording lease is released here. Preview playback asks for its own non-recording
        // lease in playFile().
        releaseLease();
        replacePanel(); heading(localize("راجع رسالتك الصوتية", "Écoutez votre message"), clock(seconds));
        // Child 0 of the new panel is the row built by heading(), so the close button lands at the
        // end of the title row.
        addControl((LinearLayout) panel.getChildAt(0), icon("close",
                localize("إلغاء التسجيل", "Annuler l’enregistrement"), false, this::cancel));
        LinearLayout actions = row();
        addControl(actions, playbackButton = icon("play",
                localize("تشغيل المعاينة", "Écouter l’aperçu"), false, () -> { }));
        SeekBar seek = new SeekBar(activity); seek.setProgressTintList(ColorStateList.valueOf(0xffa47c3e));
        seek.setThumbTintList(ColorStateList.valueOf(0xffa47c3e));
        seek.setContentDescription(localize("موضع تشغيل التسجيل", "Position dans l’enregistrement"));
        seek.setPadding(dp(4), 0, dp(4), 0);
        actions.addView(seek, new LinearLayout.LayoutParams(0, control(), 1));
        playbackButton.setOnClickListener(v -> playFile(file, seek));
        addControl(actions, icon("redo", localize("إعادة التسجيل", "Réenregistrer"),
                false, this::startCapture));
        addControl(actions, icon("check", localize("إرفاق التسجيل بالرسالة",
                "Joindre l’enregistrement"), true, this::useRecording));
        panel.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        TextView privacy = text(localize("اسمعها أولًا · علامة الصح ترفقها ولا ترسلها",
                "Écoutez d’abord · la coche joint le vocal sans l’envoyer"), 10, false);
        privacy.setTextColor(muted); privacy.setMaxLines(2);
        privacy.setPadding(dp(5), dp(5), dp(5), 0);
        panel.addView(privacy, new LinearLayout.LayoutParams(-1, -2));
    }

    private void useRecording() {
        // This is refused while still recording, after cleanup has dropped the file, or when no
        // result is pending.
        if (recording || file == null || callback == null) return;
        try {
            // Files under 200 bytes or over 2,097,152 bytes are rejected, and go through the same
            // error path as a read failure.
            long size = file.length(); if (size < 200 || size > MAX_NOTE_BYTES) throw new IOException();
            // The whole file is read into memory and encoded without line breaks. complete() then
            // runs cleanup(), which deletes the file after the bytes are already in the JSON.
            complete(new JSONObject().put("media_base64",
                    Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP))
                    .put("media_mime", "audio/mp4").put("media_name", "voice.m4a")
                    .put("media_seconds", seconds));
        } catch (Exception e) {
            toast("تعذر تجهيز التسجيل. حاول مجدداً.",
                    "Impossible de préparer l’enregistrement. Réessayez.");
            complete(null);
        }
    }
    private static String clock(int value) {
        // Minutes and seconds, zero-padded. Locale.ROOT keeps ASCII digits; for example 125
        // becomes "02:05".
        return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60);
    }

    void play(byte[] bytes, String label) {
        // Closes any recording session or earlier dialog first, and returns null to that session's
        // result. Empty input opens nothing.
        cancel(); if (bytes == null || bytes.length == 0) return;
        try {
            // MediaPlayer is given a file path, so the bytes are written to a temp file. cleanup()
            // deletes that file when the dialog closes.
            file = File.createTempFile("rafiq-note-", ".m4a", activity.getCacheDir());
            Files.write(file.toPath(), bytes);
            LinearLayout box = new LinearLayout(activity); box.setLayoutDirection(Localization.layoutDirection(activity)); box.setPadding(dp(16), dp(14), dp(16), dp(14)); box.setOrientation(LinearLayout.VERTICAL);
            box.addView(text(label == null ? localize("رسالة صوتية", "Message vocal") : label, 15,
                    true), new LinearLayout.LayoutParams(-1, -2));
            SeekBar seek = new SeekBar(activity); seek.setContentDescription(localize("موضع التشغيل", "Position de lecture"));
            box.addView(seek, new LinearLayout.LayoutParams(-1, dp(42)));
            playbackButton = icon("play", localize("تشغيل أو إيقاف", "Lire ou mettre en pause"),
                    true, () -> playFile(file, seek));
            LinearLayout row = row(); row.setGravity(Gravity.CENTER); addControl(row, playbackButton);
            box.addView(row);
            dialog = new AlertDialog.Builder(activity).setView(box)
                    .setNegativeButton(localize("إغلاق", "Fermer"), (d, w) -> cancel())
                    .setOnCancelListener(d -> cancel()).create();
            dialog.show();
            RafiqDesign.polish(dialog, dark);
            // Playback starts as soon as the dialog opens. The same button then toggles pause and
            // resume through playFile.
            playFile(file, seek);
        } catch (Exception e) {
            toast("تعذر تشغيل الصوت.", "Impossible de lire l’audio."); cancel();
        }
    }

    private void setPlaying(boolean value) {
        if (playbackButton == null) return;
        ((NoteButton) playbackButton).setGlyph(value ? "pause" : "play",
                dialog != null ? 0xffffffff : ink);
        String label = value ? localize("إيقاف المعاينة مؤقتاً", "Mettre l’aperçu en pause")
                : localize("تشغيل المعاينة", "Lire l’aperçu");
        playbackButton.setContentDescription(label);
        playbackButton.setTooltipText(label);
    }

    private void playFile(File source, SeekBar seek) {
        if (source == null) return;
        try {
            // Reuses a lease already held, or requests a playback lease. If the lease is taken
            // away, the player is released and the button returns to play.
            if (audioLease == null) audioLease = AudioSessionCoordinator.acquire(activity, false,
                    reason -> { releasePlayer(); setPlaying(false); });
            if (audioLease == null) throw new IOException("AUDIO_BUSY");
            // The player is created once per source and kept between toggles. The seek bar range
            // is the duration in milliseconds, so progress values are positions in milliseconds.
            if (player == null) {
                player = new MediaPlayer(); player.setDataSource(source.getPath());
                player.prepare(); seek.setMax(player.getDuration());
                player.setOnCompletionListener(completed -> {
                    // Completion events from a player that has already been replaced or released
                    // are ignored.
                    if (player != completed) return;
                    setPlaying(false); seek.setProgress(seek.getMax());
                });
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar b, int p, boolean u) {
                        // Only drags by the user seek. Progress set by the tick reports fromUser
                        // as false and does not feed back into seekTo.
                        if (u && player != null) {
                            try { player.seekTo(p); }
                            catch (RuntimeException ignored) { /* player destroyed */ }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar b) { }
                    public void onStopTrackingTouch(SeekBar b) { }
                });
            }
            final int epoch = generation;
            // Each toggle gets a new playback epoch, so a progress tick from an earlier start
            // exits instead of running twice.
            final int playEpoch = ++playbackGeneration;
            if (player.isPlaying()) { player.pause(); setPlaying(false); }
            else {
                // Playing from the end rewinds first: with a 5000 ms clip stopped at 4950 ms, 4950
                // ≥ 4900, so it restarts at 0.
                if (player.getCurrentPosition() >= player.getDuration() - 100) player.seekTo(0);
                player.start(); setPlaying(true);
                mainHandler.post(new Runnable() { public void run() {
                    if (epoch != generation || playEpoch != playbackGeneration || player == null) return;
                    try {
                        seek.setProgress(player.getCurrentPosition());
                        // The tick reschedules only while playing, so pausing or finishing ends it
                        // without any other signal.
                        if (player.isPlaying()) mainHandler.postDelayed(this, 120);
                    } catch (RuntimeException ignored) { /* player released */ }
                }});
            }
        } catch (Exception e) {
            // On any failure the player and its lease are freed and the button shows play, but the
            // dialog or review panel stays open.
            releasePlayer(); setPlaying(false);
            toast("تعذر تشغيل الصوت.", "Impossible de lire l’audio.");
        }
    }

    private void releaseLease() {
        if (audioLease != null) { audioLease.close(); audioLease = null; }
    }

    private void releasePlayer() {
        // The lease is shared by recording and playback, so releasing the player also gives up
        // whatever lease is held.
        releaseLease();
        // Incrementing the counter invalidates any running progress tick before the player it
        // reads is released.
        playbackGeneration++;
        if (player != null) {
            try { player.release(); } catch (RuntimeException ignored) { }
            player = null;
        }
    }

    private void releaseMedia() {
        recording = false;
        if (recorder != null) {
            // release() is called without stop(), so an unfinished capture is discarded rather
            // than finalized.
            try { recorder.release(); } catch (RuntimeException ignored) { }
            recorder = null;
        }
        releasePlayer(); playbackButton = null;
    }

    private void deleteFile() {
        if (file != null) {
            try { file.delete(); } catch (RuntimeException ignored) { }
            file = null;
        }
    }
    private void cleanup() {
        // Ticks are stopped first, then media, dialog and file, so no queued runnable touches a
        // released recorder, player or deleted file.
        generation++; mainHandler.removeCallbacksAndMessages(null); releaseMedia();
        // The field is cleared before dismiss(), so a callback fired during dismissal finds no
        // dialog to close again.
        if (dialog != null) { AlertDialog old = dialog; dialog = null; old.dismiss(); }
        deleteFile();
        changingPanel = true;
        // changingPanel is raised around this removal so the panel's detach listener does not call
        // cancel() again during cleanup.
        if (mount != null) { mount.removeAllViews(); mount.setVisibility(View.GONE); }
        panel = null; mount = null; changingPanel = false; seconds = 0;
    }

    private void complete(JSONObject note) {
        // The callback is taken and cleared before cleanup(), so a cancel() triggered by cleanup
        // or by the result itself cannot deliver a second result.
        Result r = callback; callback = null; cleanup();
        if (r != null) r.done(note);
    }

    void releaseHeld() {
        // Ends a live recording, then attaches the draft at once. If finish() failed, it already
        // completed with null, so the callback check skips the attach.
        if (recording) finish();
        if (callback != null && file != null) useRecording();
    }

    void pauseAndKeepDraft() {
        // With no pending result, for example during dialog playback from play(), this only stops
        // the media and leaves the dialog and file to cancel().
        if (callback == null) { releaseMedia(); return; }
        if (recording) finish();
        if (callback != null && file != null) useRecording();
    }
    void cancel() { complete(null); }

    private final class Wave extends View {
        /**
         * Holds the last 36 amplitude samples, oldest first, each scaled to the range 0 to 1.
         */
        private final float[] values = new float[36]; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Wave(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        void push(int amplitude) {
            // Shifts the samples one place left and appends the new one at the end, so the newest
            // bar is always on the right.
            System.arraycopy(values, 1, values, 0, values.length - 1);
            // Log scaling against 32768: amplitude 0 gives 0, 32767 gives 1, and 180 gives about
            // ln 181 / ln 32768 ≈ 5.20 / 10.40 ≈ 0.5. Negative input counts as 0.
            values[values.length - 1] = (float) Math.min(1,
            Math.log1p(Math.max(0, amplitude)) / Math.log(32768));
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            // The inner width is split into 36 equal slots, with at least 1 px in total, so a
            // zero-width view still gets a non-zero step.
            super.onDraw(canvas); float step = (float) Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight()) / values.length;
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Stroke width is 0.55 of a slot, kept between 2dp and 3dp.
            paint.setStrokeWidth(Math.max(dp(2),
                    Math.min(dp(3),
                    .55f * step)));
            float center = getHeight() / 2f;
            for (int i = 0; i < values.length; i++) {
                // Each bar extends above and below the center by the sample times 44% of the inner
                // height, and is never shorter than 1dp, so silence still shows a row of dots.
                float h = Math.max(dp(1),
                        values[i] * (Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom()) * .44f));
                // The six newest samples, indices 30 to 35, use the accent color.
                paint.setColor(i > values.length - 7 ? 0xffa47c3e : (dark ? 0xffa89f8d : 0xffcfc6b5));
                float x = getPaddingLeft() + (i + .5f) * step;
                canvas.drawLine(x, center - h, x, center + h, paint);
            }
        }
    }

    private static final class Glyph extends Drawable {
        private final String type; private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        Glyph(String type, int color) { this.type = type; this.color = color; }
        @Override public void draw(Canvas canvas) {
            canvas.save(); canvas.translate(getBounds().left, getBounds().top);
            // Shapes are drawn in a 24-unit square scaled to the bounds. On an 18dp icon, one unit
            // is 0.75dp.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); path.reset();
            if (type.equals("close")) {
                canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(18, 6, 6, 18, paint);
            } else if (type.equals("stop")) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(5, 5, 19, 19, 3, 3, paint);
            } else if (type.equals("pause")) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(5, 4, 10, 20, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 4, 19, 20, 1.5f, 1.5f, paint);
            } else if (type.equals("redo")) {
                canvas.drawArc(4, 4, 20, 20, -40, 290, false, paint);
                path.moveTo(19, 3); path.lineTo(19, 8); path.lineTo(14, 8);
                canvas.drawPath(path, paint);
            } else if (type.equals("check")) {
                path.moveTo(4, 12); path.lineTo(10, 18); path.lineTo(20, 6);
                canvas.drawPath(path, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(7, 3); path.lineTo(21, 12); path.lineTo(7, 21); path.close();
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
        @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}

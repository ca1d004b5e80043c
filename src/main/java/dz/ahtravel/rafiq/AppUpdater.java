/*
 * Checks a server for a newer release of this app, downloads it and hands it to the Android
 * installer. check fetches update metadata, throttled to once per six hours unless run in the
 * foreground, filters it through valid, and shows a prompt whose accept button starts download.
 * download streams the archive on the single worker thread into a partial file, verifies its
 * length, SHA-256, package, version and signer, renames it, then posts back to the main thread to
 * call install. install either sends the user to the unknown-sources setting, keeping pending so
 * resume can retry, or opens the system installer, while close stops the worker and drops queued
 * callbacks and dialogs.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * SHA-256 of the release signing certificate as lowercase hex; the metadata field and the
     * downloaded archive's single signer must both equal it.
     */
    private static final String CERT = "312721efe01e4aea8bafbacb6ba0eb0cace3ce46562684094fefc490d3c7daf3";
    private final Activity activity;
    private final ApiClient api;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ProgressDialog progress;
    private AlertDialog prompt;
    /**
     * Verified archive waiting for install permission; cleared when install starts, when the user
     * picks later, or on close.
     */
    private File pending;
    /**
     * Prevents overlapping checks or downloads; set before the asynchronous work and cleared on
     * the main thread when its result arrives.
     */
    private boolean busy;
    /**
     * Set only by close; alive() then reports false and the download loop aborts on its next
     * chunk.
     */
    private boolean closed;

    public AppUpdater(Activity activity, ApiClient api) {
        this.activity = activity;
        this.api = api;
    }

    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }

    private int installed() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception error) {
            // Falling back to the largest int makes every offered version look old, so nothing is
            // offered when the installed version can't be read.
            return Integer.MAX_VALUE;
        }
    }

    public void check(boolean foreground) {
        if (!alive() || busy || !api.hasSession()) return;
        SharedPreferences state = activity.getSharedPreferences("rafiq-updates", Activity.MODE_PRIVATE);
        // Background checks are skipped within 21_600_000 ms (six hours) of the stored timestamp;
        // foreground checks always go through.
        if (!foreground && System.currentTimeMillis() - state.getLong("checked", 0) < 21_600_000L) return;
        busy = true;
        api.get("updates", (response, error) -> {
            if (!alive()) return;
            busy = false;
            if (error != null) {
                if (foreground) message("التحقق من التحديث", error.message);
                return;
            }
            // The timestamp is stored only after an error-free response, so a failed request
            // doesn't delay the next background check.
            state.edit().putLong("checked", System.currentTimeMillis()).apply();
            if (response == null || !response.optBoolean("available") || response.optInt("version_code") <= installed()) {
                if (foreground) message("تحديث التطبيق", "أنت تستعمل آخر نسخة منشورة متاحة لهذا التطبيق.");
                return;
            }
            if (!valid(response)) {
                if (foreground) message("التحديث غير متاح", "لم تصل بيانات تحديث معتمدة. حاول لاحقاً.");
                return;
            }
            // The size shown is rounded to whole MiB with a floor of 1: 30,000,000 bytes gives
            // 28.6, shown as 29, and 300,000 bytes rounds to 0, shown as 1.
            prompt = new AlertDialog.Builder(activity)
                    .setTitle("تحديث رفيق المعتمر " + response.optString("version_name"))
                    .setMessage("تتوفر نسخة جديدة. ننزّل التحديث من سيرفر رفيق ونتحقق من بصمته وشهادته ثم يفتح Android تأكيد التثبيت. لا تحذف التطبيق الحالي. حجم التنزيل نحو "
                            + Math.max(1, Math.round(response.optLong("size_bytes") / 1_048_576.0)) + " ميغابايت.")
                    .setNegativeButton("لاحقاً", null)
                    .setPositiveButton("نزّل وحدّث", (d, w) -> download(response))
                    .create();
            prompt.show();
        });
    }

    /**
     * Metadata passes only if it names this package, the release certificate, the /download path,
     * a 64-character lowercase hex hash, a size from 1 byte to 64 MiB (67,108,864) and a version
     * newer than the installed one.
     */
    private boolean valid(JSONObject metadata) {
        return activity.getPackageName().equals(metadata.optString("package")) && CERT.equals(metadata.optString("signer_certificate_sha256"))
                && "/download".equals(metadata.optString("download_path")) && metadata.optString("sha256").matches("[a-f0-9]{64}")
                && metadata.optLong("size_bytes") > 0 && metadata.optLong("size_bytes") <= 64L * 1024 * 1024
                && metadata.optInt("version_code") > installed();
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes as two digits, so -1 becomes "ff" rather than a
        // sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private void download(JSONObject metadata) {
        // Validation runs again here since the installed version may have changed between the
        // prompt and the tap.
        if (!alive() || busy || !valid(metadata)) return;
        busy = true;
        progress = new ProgressDialog(activity);
        progress.setTitle("تنزيل تحديث رفيق");
        progress.setMessage("جارٍ التنزيل والتحقق…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        worker.execute(() -> {
            File temporary = null;
            HttpsURLConnection connection = null;
            try {
                File folder = new File(activity.getCacheDir(), "exports");
                if (!folder.exists() && !folder.mkdirs()) throw new IOException();
                // Data goes to a .part file and is renamed to the .apk name only after every check
                // below succeeds; any failure deletes the partial file.
                temporary = new File(folder, "rafiq-update.part");
                File apk = new File(folder, "rafiq-update.apk");
                connection = (HttpsURLConnection) new URL(System.getProperty("rafiq.update.url", "https://updates.example/download")).openConnection();
                // With redirects disabled, a redirect response isn't 200 and fails the download.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(25_000);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                if (connection.getResponseCode() != 200) throw new IOException("download response");
                long size = metadata.optLong("size_bytes");
                long reported = connection.getContentLengthLong();
                // An unknown length is reported as -1 and skips this check; the loop's byte limit
                // still applies.
                if (reported > 0 && reported != size) throw new IOException("size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0, shown = 0;
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32_768];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // close sets closed and shutdownNow interrupts this thread, so either ends
                        // the copy within one 32 KiB chunk.
                        if (closed || Thread.currentThread().isInterrupted()) throw new IOException("cancelled");
                        copied += count;
                        if (copied > size) throw new IOException("too large");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        // Progress is posted after each further 256,000 bytes or more: 5,242,880
                        // of 20,971,520 bytes posts 25. Division is safe because valid requires a
                        // positive size.
                        if (copied - shown > 256_000) {
                            int value = (int) (copied * 100 / size);
                            shown = copied;
                            main.post(() -> { if (alive() && progress != null) progress.setProgress(value); });
                        }
                    }
                }
                // A short body fails here before the hash is compared, since a truncated file must
                // never be renamed.
                if (copied != size) throw new IOException("hash");
                if (!hex(digest.digest()).equals(metadata.optString("sha256"))) throw new IOException("hash");
                // Android P and later expose signers through signingInfo; older releases use the
                // signatures field, so the flag follows the running version.
                PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(temporary.getAbsolutePath(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                // The archive's version must equal the advertised one exactly and still be newer
                // than the installed app.
                if (info == null || !activity.getPackageName().equals(info.packageName)
                        || info.versionCode != metadata.optInt("version_code") || info.versionCode <= installed()) throw new IOException("package/version");
                // The archive must be signed by exactly one signer whose certificate hash matches the release certificate.
                Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                        ? info.signingInfo.getApkContentsSigners() : info.signatures;
                if (signatures == null || signatures.length != 1
                        || !CERT.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())))) throw new IOException("release certificate");
                // Any older verified archive is removed so the rename can put the new one in its
                // place.
                if (apk.exists() && !apk.delete()) throw new IOException();
                if (!temporary.renameTo(apk)) throw new IOException();
                // State changes and install run on the main thread, and only while the activity is
                // still usable.
                main.post(() -> { if (alive()) { busy = false; dismissProgress(); pending = apk; install(); } });
            } catch (Exception error) {
                if (temporary != null) temporary.delete();
                main.post(() -> { if (alive()) { busy = false; dismissProgress(); message("تعذّر التحديث", "لم يكتمل التنزيل أو التحقق. بقي التطبيق الحالي كما هو؛ أعد المحاولة باتصال مستقر."); } });
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void install() {
        // resume may call this after the file was removed, so a missing file ends the attempt
        // quietly.
        if (!alive() || pending == null || !pending.isFile()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Without permission to install packages, the archive stays pending; picking later
            // clears it, and opening settings leads to resume retrying once permission is granted.
            prompt = new AlertDialog.Builder(activity)
                    .setTitle("السماح بتحديث رفيق")
                    .setMessage("اسمح لرفيق بتثبيت هذا التحديث من إعدادات Android، ثم ارجع إلى التطبيق. سيطلب Android تأكيد التثبيت.")
                    .setNegativeButton("لاحقاً", (d, w) -> pending = null)
                    .setPositiveButton("افتح الإعدادات", (d, w) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception error) {
                            message("إعداد التثبيت", "افتح إعدادات Android واسمح لرفيق بتثبيت التحديثات.");
                        }
                    })
                    .create();
            prompt.show();
            return;
        }
        File apk = pending;
        pending = null;
        try {
            // The installer receives a content URI built from the package-based authority and the
            // file name, not a file path.
            Uri apkUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(activity.getPackageName() + ".exports")
                    .appendPath(apk.getName())
                    .build();
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Attaching the URI as clip data carries the read grant along with the intent on newer
            // Android versions.
            install.setClipData(ClipData.newRawUri("تحديث رفيق", apkUri));
            activity.startActivity(install);
        } catch (Exception error) {
            message("تثبيت التحديث", "تعذّر فتح مثبت Android. استعمل رابط التحميل الرسمي لتثبيت النسخة فوق التطبيق الحالي.");
        }
    }

    public void resume() {
        // Called when the activity returns, so an archive held back for permission is installed
        // once the setting is on.
        if (alive() && pending != null && activity.getPackageManager().canRequestPackageInstalls()) install();
    }

    private void message(String title, String body) {
        if (alive()) new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton("حسناً", null).show();
    }

    public void close() {
        closed = true;
        busy = false;
        pending = null;
        // Interrupts the running download, and clearing the handler discards progress and result
        // posts already queued.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        dismissProgress();
        if (prompt != null) {
            prompt.dismiss();
            prompt = null;
        }
    }
}

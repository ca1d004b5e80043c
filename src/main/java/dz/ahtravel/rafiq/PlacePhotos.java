/*
 * Adds one vetted public photo to a place screen, with its attribution, source and license
 * buttons, and loads the image off the main thread. attach builds the views and starts load, which
 * runs on a two-thread pool. load reads a per-URL file from a no-backup cache directory under the
 * DISK lock, or else downloads over HTTPS, then decodes a downsampled bitmap. Downloaded bytes are
 * written back through a temporary file, and the cache is then trimmed by age. Results return to
 * the UI thread and apply only if the image view's tag still matches the load that produced them.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PlacePhotos {
    /**
     * MAX_CACHE (10 MiB) caps the total bytes of .img files that trim keeps. MAX_FILE (2 MiB) caps
     * one cached file and any stream read into memory.
     */
    private static final long MAX_CACHE = 10L * 1024 * 1024, MAX_FILE = 2L * 1024 * 1024;
    /**
     * With two threads, at most two photo loads run at once and further loads wait in the queue.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2);
    /**
     * Lock held around every cache read, write and trim, so concurrent loads never interleave file
     * operations on the directory.
     */
    private static final Object DISK = new Object();
    /**
     * Only these exact strings may be shown or fetched, and approved also checks the parsed form
     * of each one.
     */
    private static final Set<String> APPROVED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "https://thumb.wikimedia.org/wikipedia/commons/thumb/9/95/Jabal_Nur.JPG/960px-Jabal_Nur.JPG",
            "https://thumb.wikimedia.org/wikipedia/commons/thumb/8/8a/Masjid_Tan%27im_%28Umroh_Ramadhan_2023%29-2.jpg/960px-Masjid_Tan%27im_%28Umroh_Ramadhan_2023%29-2.jpg",
            "https://thumb.wikimedia.org/wikipedia/commons/thumb/5/58/Quba_Mosque_SA.jpg/960px-Quba_Mosque_SA.jpg",
            "https://thumb.wikimedia.org/wikipedia/commons/thumb/d/df/Mount_Uhud%2C_Medina%2C_20241002_091214_810.jpg/960px-Mount_Uhud%2C_Medina%2C_20241002_091214_810.jpg",
            "https://thumb.wikimedia.org/wikipedia/commons/thumb/c/c8/Mosque_of_Umar_ibn_al-Khattab_at_the_Seven_Mosques%2C_Madinah%2C_Saudi_Arabia_%282%29.jpg/960px-Mosque_of_Umar_ibn_al-Khattab_at_the_Seven_Mosques%2C_Madinah%2C_Saudi_Arabia_%282%29.jpg")));
    private PlacePhotos() {}

    /**
     * True only when value is exactly one of APPROVED and parses as HTTPS to the thumbnail host
     * with no user info, explicit port, query or fragment. Any parse failure, including null
     * input, yields false.
     */
    static boolean approved(String value) {
        try {
            URL url = new URL(value);
            return APPROVED.contains(value) && "https".equals(url.getProtocol())
                    && "thumb.wikimedia.org".equals(url.getHost()) && url.getUserInfo() == null
                    && url.getPort() == -1 && url.getQuery() == null && url.getRef() == null;
        } catch (Exception failure) { return false; }
    }

    /**
     * Unlike approved there is no allowlist: any HTTPS URL on either named host passes, and a
     * query is allowed, but user info, an explicit port or a fragment are not.
     */
    static boolean publicLink(String value) {
        try {
            URL url = new URL(value);
            return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                    && url.getPort() == -1 && url.getRef() == null
                    && ("commons.wikimedia.org".equals(url.getHost()) || "creativecommons.org".equals(url.getHost()));
        } catch (Exception failure) { return false; }
    }

    /**
     * Returns without adding any view if image_url is not approved. Otherwise it appends, in
     * order, a hidden image, a status notice, the attribution text, a row of two link buttons and
     * a reload button, then starts the first load at once; reload reruns the same task.
     */
    public static void attach(Activity activity, JSONObject photo, LinearLayout content, int color) {
        String url = photo.optString("image_url");
        if (!approved(url)) return;
        // density converts dp to pixels, so at density 2.0 the image slot is 440 px tall.
        float scale = activity.getResources().getDisplayMetrics().density;
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        // Falls back to title when image_caption is absent.
        image.setContentDescription(photo.optString("image_caption", photo.optString("title")));
        // Stays hidden until a bitmap arrives, so a failed load leaves no empty frame.
        image.setVisibility(View.GONE);
        content.addView(image, new LinearLayout.LayoutParams(-1, (int) (220 * scale)));
        TextView notice = new TextView(activity);
        notice.setTextColor(color); notice.setTextSize(13);
        notice.setText("صورة عامة من ويكيميديا؛ أول تحميل يحتاج الإنترنت، ثم تتوفر من الحفظ المحلي.");
        content.addView(notice);
        TextView attribution = new TextView(activity);
        attribution.setTextColor(color); attribution.setTextSize(12);
        attribution.setPadding(0, (int) (6 * scale), 0, (int) (6 * scale));
        // Built with optString, so missing fields show as empty text instead of throwing.
        attribution.setText(photo.optString("image_caption") + "\n"
                + photo.optString("image_title") + " — " + photo.optString("image_author") + "\n"
                + "الترخيص: " + photo.optString("image_license") + "\n" + photo.optString("image_changes"));
        content.addView(attribution);
        LinearLayout row = new LinearLayout(activity);
        Button source = new Button(activity); source.setText("مصدر الصورة");
        RafiqDesign.button(source, activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dark", false), false);
        source.setOnClickListener(ignored -> open(activity, photo.optString("image_source")));
        row.addView(source, linkParams(activity));
        Button licenseLink = new Button(activity); licenseLink.setText("الترخيص");
        RafiqDesign.button(licenseLink, activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dark", false), false);
        licenseLink.setOnClickListener(ignored -> open(activity, photo.optString("image_license_url")));
        row.addView(licenseLink, linkParams(activity));
        content.addView(row);
        Button reload = new Button(activity); reload.setText("إعادة تحميل الصورة");
        RafiqDesign.button(reload, activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("dark", false), false);
        content.addView(reload);
        Runnable task = () -> load(activity, url, image, notice, reload);
        reload.setOnClickListener(ignored -> task.run());
        task.run();
    }
    private static LinearLayout.LayoutParams linkParams(Activity activity) {
        // Zero width with weight 1 makes the two buttons split the row equally; -2 is WRAP_CONTENT
        // height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(RafiqDesign.dp(activity, 3), RafiqDesign.dp(activity, 4), RafiqDesign.dp(activity, 3), RafiqDesign.dp(activity, 4));
        return params;
    }
    /**
     * Links that fail publicLink are ignored without feedback; if no activity can handle the view
     * intent, a toast is shown instead.
     */
    private static void open(Activity activity, String value) {
        if (!publicLink(value)) return;
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (Exception ignored) { Toast.makeText(activity, "ما قدرناش نفتح المصدر. الرابط موجود في بيانات الصورة الموثقة.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Reload stays disabled until a result is applied, so the button cannot start overlapping
     * loads.
     */
    private static void load(Activity activity, String url, ImageView image, TextView notice, Button reload) {
        reload.setEnabled(false); notice.setText("تحميل صورة المكان…");
        // The tag lets a newer load supersede results from an older one.
        final String token = UUID.randomUUID().toString(); image.setTag(token);
        WORKER.execute(() -> {
            Bitmap bitmap = null; boolean cached = false, saved = false;
            try {
                // getNoBackupFilesDir keeps cached photos out of device backups.
                File directory = new File(activity.getNoBackupFilesDir(), "public-place-photos");
                // The name is the SHA-256 hex of the URL, so each approved URL maps to one stable
                // file.
                File target = new File(directory, digest(url) + ".img");
                byte[] bytes = null;
                synchronized (DISK) {
                    // Empty files and files above MAX_FILE are skipped and fetched again. Touching
                    // the modification time marks a hit as recently used, so trim removes it last.
                    if (target.isFile() && target.length() > 0 && target.length() <= MAX_FILE) {
                        try (FileInputStream input = new FileInputStream(target)) { bytes = read(input); }
                        target.setLastModified(System.currentTimeMillis()); cached = true;
                    }
                }
                if (bytes != null) {
                    bitmap = decode(bytes);
                    // A cached file that does not decode is deleted and treated as a miss, so
                    // control falls through to the download.
                    if (bitmap == null) { target.delete(); cached = false; bytes = null; }
                }
                if (bytes == null) {
                    bytes = download(url); bitmap = decode(bytes);
                    if (bitmap == null) throw new IOException("Unsupported image");
                    // A failed cache write still shows the downloaded image.
                    try {
                        synchronized (DISK) {
                            // A missing directory that cannot be created aborts only the cache
                            // write, not the display.
                            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cache unavailable");
                            File temporary = new File(directory, digest(url) + ".tmp");
                            // Writing to .tmp, syncing, then renaming means the target file never
                            // holds a partly written image.
                            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); output.getFD().sync(); }
                            if (!temporary.renameTo(target)) { temporary.delete(); throw new IOException("Cache write failed"); }
                            trim(directory); saved = target.isFile();
                        }
                    } catch (Exception ignored) { }
                }
            } catch (Exception failure) { bitmap = null; cached = false; saved = false; }
            // stored means the image came from the cache; ready without stored means it was
            // downloaded and saved; neither means it was downloaded but could not be saved.
            final Bitmap display = bitmap; final boolean stored = cached; final boolean ready = cached || saved;
            activity.runOnUiThread(() -> {
                // A newer load replaces the tag, and a finishing or destroyed activity cannot show
                // anything; in either case the bitmap is recycled and no view is changed.
                if (activity.isFinishing() || activity.isDestroyed() || !token.equals(image.getTag())) {
                    if (display != null) display.recycle(); return;
                }
                reload.setEnabled(true);
                if (display == null) {
                    image.setVisibility(View.GONE);
                    notice.setText("الصورة غير متوفرة الآن. أعد المحاولة بالإنترنت؛ دليل المكان والخريطة يبقيان متاحين. مصدر الصورة وترخيصها بالأسفل.");
                } else {
                    image.setImageBitmap(display); image.setVisibility(View.VISIBLE);
                    notice.setText(stored ? "صورة حقيقية محفوظة محلياً؛ لا تحتاج الإنترنت لهذا العرض."
                            : ready ? "صورة حقيقية من ويكيميديا؛ حُفظت محلياً للعرض بدون إنترنت."
                            : "صورة حقيقية من ويكيميديا؛ لم نتمكن من حفظها محلياً على هذا الهاتف.");
                }
            });
        });
    }

    /**
     * Approval is checked again here as well as in attach. Redirects are not followed, so any
     * reply other than 200, including a 3xx, fails.
     */
    private static byte[] download(String value) throws Exception {
        if (!approved(value)) throw new IOException("Image URL not approved");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
        try {
            connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "image/jpeg,image/png");
            connection.setRequestProperty("User-Agent", "RafiqPlacePhotos/1.0 (https://www.app-maker.example)");
            connection.setRequestProperty("Cookie", ""); connection.setRequestProperty("Authorization", "");
            if (connection.getResponseCode() != 200) throw new IOException("Image unavailable");
            // Rejects only a declared length above MAX_FILE; read enforces the same limit on the
            // bytes that actually arrive.
            if (connection.getContentLengthLong() > MAX_FILE) throw new IOException("Image too large");
            String type = connection.getContentType();
            // The content type is matched by prefix, so parameters after the media type are still
            // accepted.
            if (type == null || !(type.toLowerCase(Locale.ROOT).startsWith("image/jpeg") || type.toLowerCase(Locale.ROOT).startsWith("image/png"))) throw new IOException("Unsupported media");
            try (InputStream input = connection.getInputStream()) { return read(input); }
        } finally { connection.disconnect(); }
    }

    /**
     * Reads the whole stream into memory and throws as soon as the total would pass MAX_FILE. An
     * empty stream returns an empty array.
     */
    private static byte[] read(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > MAX_FILE) throw new IOException("Image exceeds bound");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static Bitmap decode(byte[] bytes) {
        // This first pass reads only the dimensions, so an oversized or undecodable image is
        // rejected before any pixels are allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Rejects sides over 8192 or more than 40 million pixels. A failed bounds decode leaves a
        // non-positive size, which is rejected too.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192
                || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until both sides fit within 1280. For a 4000×3000 image, 1 gives
        // 4000 and 2 gives 2000, both too wide, so it stops at 4 and yields 1000×750.
        while (bounds.outWidth / options.inSampleSize > 1280 || bounds.outHeight / options.inSampleSize > 1280)
            options.inSampleSize *= 2;
        // RGB_565 takes two bytes per pixel, half of ARGB_8888, and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static String digest(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        // Masking with 255 maps each signed byte to 0..255, so every byte gives exactly two hex
        // digits and the name is 64 characters long.
        for (byte item : hash) output.append(String.format(Locale.US, "%02x", item & 255));
        return output.toString();
    }

    /**
     * Only .img files count toward the total; .tmp files are ignored. Files are deleted oldest
     * first until the total is at most MAX_CACHE.
     */
    private static void trim(File directory) {
        File[] files = directory.listFiles((folder, name) -> name.endsWith(".img"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0; for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= MAX_CACHE) return;
            // A file that fails to delete keeps its size in the total, and the loop moves on to
            // the next file.
            long size = file.length(); if (file.delete()) total -= size;
        }
    }
}

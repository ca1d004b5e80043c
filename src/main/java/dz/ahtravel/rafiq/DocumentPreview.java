/*
 * Shows a full-screen dialog that previews a PDF or image held in memory, with page buttons for
 * PDFs and a share or save button. Heavy work runs on a single-thread worker. PDFs are written to
 * a cache file and opened with PdfRenderer, and images are decoded with subsampling. Each result
 * comes back to the UI thread through publish or fail. A generation counter tags every request, so
 * results from superseded pages or from after close are dropped. Dismissing the dialog calls
 * close, which queues renderer and file cleanup behind any pending work and then shuts the worker
 * down.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DocumentPreview {
    private final Activity activity;
    private final Dialog dialog;
    private final FrameLayout stage;
    private final ProgressBar progress;
    private final TextView status;
    private final Button previous;
    private final Button next;
    private final boolean dark;
    /**
     * One thread means setup, page rendering and cleanup run one at a time in submission order.
     * PdfRenderer is only touched from this thread, and it allows only one open page at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private File temporary;
    private Runnable export;
    /**
     * Starts at 1 so busy() keeps the next button disabled until a PDF's real page count arrives.
     */
    private int count = 1;
    private int current;
    /**
     * Volatile because worker tasks read it while the UI thread sets it.
     */
    private volatile boolean closed;
    /**
     * Bumped on the UI thread for every new request and on close. A callback whose token no longer
     * matches is stale and is ignored.
     */
    private int generation;

    DocumentPreview(Activity owner, boolean darkMode, boolean large, String title, String mime, byte[] data, Runnable share) {
        // Rejects missing, empty or larger-than-8-MiB documents before any UI is built.
        if (data == null || data.length == 0 || data.length > 8 * 1024 * 1024)
            throw new IllegalArgumentException("Invalid document size");
        activity = owner;
        dark = darkMode;
        export = share;
        dialog = new Dialog(owner, darkMode ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(Localization.layoutDirection(owner));
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.setBackgroundColor(darkMode ? 0xFF231E15 : 0xFFF8F7F4);
        LinearLayout head = new LinearLayout(owner); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = RafiqDesign.rawLabel(owner, title == null ? tr("معاينة الوثيقة") : title, large ? 21 : 17,
                darkMode ? 0xFFFFFFFF : 0xFF2D2A23, true);
        label.setMaxLines(2);
        head.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button("إغلاق", dialog::dismiss), new LinearLayout.LayoutParams(-2, -2));
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));
        TextView note = RafiqDesign.label(owner, "كبّر بإصبعين واسحب للتصفح", 13,
                darkMode ? 0xFFD6CDBC : 0xFF79756E, false); note.setPadding(dp(4), dp(8), dp(4), dp(8));
        root.addView(note);
        stage = new FrameLayout(owner);
        stage.setBackground(RafiqDesign.border(owner, darkMode ? 0xFF352E20 : 0xFFFFFFFF,
                darkMode ? 0xFF61543A : 0xFFEFEADF, 20));
        LinearLayout.LayoutParams stageLayout = new LinearLayout.LayoutParams(-1, 0, 1);
        stageLayout.topMargin = dp(6); stageLayout.bottomMargin = dp(8); root.addView(stage, stageLayout);
        progress = new ProgressBar(owner); stage.addView(progress, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        status = RafiqDesign.label(owner, "جارٍ عرض الوثيقة…", 14, darkMode ? 0xFFE9E1D0 : 0xFF79756E, false);
        status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout nav = new LinearLayout(owner);
        previous = button("الصفحة السابقة", () -> render(current - 1));
        next = button("الصفحة التالية", () -> render(current + 1));
        nav.addView(previous, new LinearLayout.LayoutParams(0, -2, 1)); nav.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(nav);
        root.addView(button("مشاركة أو حفظ نسخة", () -> { if (export != null) export.run(); }),
                new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        // Any dismissal, including the close button, goes through close(). The closed flag stops
        // close() from recursing when it dismisses the dialog itself.
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // From API 30 the window draws behind the system bars, so the listener re-adds their
        // insets to the 12dp base padding.
        if (Build.VERSION.SDK_INT >= 30) {
            dialog.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                root.setPadding(dp(12) + bars.left, dp(12) + bars.top, dp(12) + bars.right, dp(12) + bars.bottom);
                return insets;
            });
            root.requestApplyInsets();
        }
        // The format is decided by the %PDF- header bytes. Anything else is treated as an image.
        boolean pdf = isPdf(data);
        previous.setVisibility(pdf ? View.VISIBLE : View.GONE); next.setVisibility(pdf ? View.VISIBLE : View.GONE);
        // Both navigation buttons stay disabled until the first page or image is published.
        busy(true); int token = ++generation;
        worker.execute(() -> {
            try {
                if (closed) return;
                if (pdf) {
                    File directory = new File(activity.getCacheDir(), "document-previews");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("Private cache unavailable");
                    // A random name keeps concurrent previews from overwriting each other's files.
                    temporary = new File(directory, UUID.randomUUID() + ".pdf");
                    try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(data); }
                    descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                    // PdfRenderer needs a seekable file descriptor, which is why the bytes are
                    // first written to a file.
                    renderer = new PdfRenderer(descriptor); int pages = renderer.getPageCount();
                    // Throws on a zero-page document, which sends it to fail().
                    DocumentPagePolicy.page(0, pages);
                    activity.runOnUiThread(() -> {
                        // count is set on the UI thread before render(0), so clamping and button
                        // states use the real page count.
                        if (closed || token != generation) return;
                        count = pages; render(0);
                    });
                } else {
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // A bounds-only decode of unreadable bytes leaves non-positive dimensions, so
                    // this throws and the error message is shown.
                    DocumentPagePolicy.size(bounds.outWidth, bounds.outHeight);
                    // Double the sample size until the decoded image fits the preview limits.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                    // For example, a 6000 by 4000 image is too large at sample size 1 and at 2
                    // (3000 px wide). At 4 it is 1500 by 1000, which is 1.5 million pixels, so 4
                    // is used.
                    while (bounds.outWidth / options.inSampleSize > 2200 || bounds.outHeight / options.inSampleSize > 2200
                            || (double) bounds.outWidth / options.inSampleSize
                            * (bounds.outHeight / (double) options.inSampleSize) > 3_000_000d) options.inSampleSize *= 2;
                    Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (decoded == null) throw new IllegalArgumentException("Unreadable image");
                    publish(token, decoded, tr("صورة الوثيقة"));
                }
            } catch (Exception ignored) { fail(token); }
        });
    }

    /**
     * Accepts PDFs by header regardless of mime, or anything whose mime starts with image/.
     */
    static boolean supports(String mime, byte[] data) { return isPdf(data) || mime != null && mime.startsWith("image/"); }
    private static boolean isPdf(byte[] data) {
        return data != null && data.length >= 5 && data[0] == '%' && data[1] == 'P' && data[2] == 'D'
                && data[3] == 'F' && data[4] == '-';
    }
    private int dp(float value) { return RafiqDesign.dp(activity, value); }
    private String tr(String value) { return Localization.text(activity, value); }

    private Button button(String label, Runnable action) {
        Button button = new Button(activity); button.setText(tr(label));
        RafiqDesign.button(button, dark, false);
        // Taps after close() do nothing.
        button.setOnClickListener(ignored -> { if (!closed) action.run(); }); return button;
    }

    private void busy(boolean value) {
        // Navigation is disabled while loading, and otherwise at the first or last page.
        progress.setVisibility(value ? View.VISIBLE : View.GONE); previous.setEnabled(!value && current > 0);
        next.setEnabled(!value && current < count - 1);
    }

    private void render(int index) {
        if (closed) return;
        // Clamping makes taps past either end re-render the edge page instead of failing.
        current = DocumentPagePolicy.page(index, count); busy(true);
        // The page and token are captured so later changes to current or generation don't affect
        // this task.
        int page = current; int token = ++generation;
        worker.execute(() -> {
            if (closed) return;
            // try-with-resources closes the page, which must happen before another page can be
            // opened.
            try (PdfRenderer.Page target = renderer.openPage(page)) {
                int[] size = DocumentPagePolicy.size(target.getWidth(), target.getHeight());
                // Filled white first because the PDF renders onto a transparent bitmap.
                Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.WHITE);
                target.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Shown one-based, for example index 0 of 3 pages displays "1 / 3".
                String label = page + 1 + " / " + count; publish(token, bitmap, label);
            } catch (Exception ignored) { fail(token); }
        });
    }

    private void publish(int token, Bitmap bitmap, String label) {
        activity.runOnUiThread(() -> {
            // Stale or post-close bitmaps are recycled instead of shown.
            if (closed || token != generation) { bitmap.recycle(); return; }
            // removeAllViews also removes the spinner, so it is added back above the new image.
            stage.removeAllViews(); PhotoZoomView view = new PhotoZoomView(activity, bitmap);
            view.setContentDescription(tr("كبّر بإصبعين واسحب للتصفح")); stage.addView(view,
                    new FrameLayout.LayoutParams(-1, -1)); stage.addView(progress,
                    new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
            status.setText(label); busy(false); RafiqDesign.enter(view, 0, RafiqDesign.animations(activity));
        });
    }

    private void fail(int token) {
        activity.runOnUiThread(() -> {
            if (closed || token != generation) return;
            busy(false); status.setText(tr("تعذر عرض الوثيقة هنا. يمكنك مشاركة أو حفظ نسخة لفتحها بقارئ آخر."));
        });
    }

    void close() {
        // Bumping generation drops any callbacks still in flight. Clearing export makes the share
        // button do nothing.
        if (closed) return; closed = true; generation++; export = null; stage.removeAllViews();
        if (dialog.isShowing()) dialog.dismiss();
        // Queued behind any pending setup or render task, so a renderer or file created after
        // close began is still released. shutdown lets the queued tasks finish.
        worker.execute(() -> {
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) { }
            try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) { }
            if (temporary != null) temporary.delete(); renderer = null; descriptor = null; temporary = null;
        });
        worker.shutdown();
    }
}

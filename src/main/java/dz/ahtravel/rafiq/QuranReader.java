/*
 * Runs a paged Quran reader inside a host LinearLayout. show() reads chapter metadata, the verse
 * text, a page map and a font on a background thread into locals, then assigns them to fields on
 * the UI thread, restores the last page and builds the screen. renderPage() rebuilds the whole
 * view tree under a fresh shell, while openPage() either rerenders directly or slides a new
 * MushafPageView over the old one. The alive flag, the shell identity checked by valid() and the
 * turnGeneration counter let late callbacks from the loader, posted runnables and animations do
 * nothing once the reader has been rebuilt or closed. The reader's own preferences file keeps
 * night mode, font size, last position and page bookmarks.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Madani mushaf reader.
 *
 * Page boundaries and Juz groupings come from the bundled Madani page map
 * instead of from heuristics over plain text; the Uthmani text comes from the
 * local corpus.
 */
final class QuranReader {
    private final Activity activity;
    private final LinearLayout host;
    /**
     * When true, text, buttons, inputs and the bookmark button are sized larger throughout.
     */
    private final boolean senior;
    private final SharedPreferences preferences;

    /**
     * Cleared only by close(); once false, show, openPage, renderPage, display and every button
     * click return without effect.
     */
    private boolean alive = true;
    private boolean dark;
    /**
     * Kept within 18..36: clamped in the constructor and derived from a 0..18 seek bar in
     * chooseFont.
     */
    private int fontSize;
    /**
     * Current 1-based page in 1..604; during an animated turn it changes only when the turn
     * finishes.
     */
    private int page = 1;
    /**
     * These data fields stay null until the loader's UI callback assigns them, and are nulled
     * again by close().
     */
    private QuranCorpus corpus;
    private MushafPageMap pages;
    private String[] names;
    private JSONArray surahs = new JSONArray();
    private AlertDialog dialog;
    /**
     * Column currently attached to host; frame() replaces it, and valid() compares a captured view
     * against it to spot stale callbacks.
     */
    private LinearLayout shell;
    /**
     * Holds the current page view and, during a turn, the incoming one as well.
     */
    private FrameLayout pageStage;
    private MushafPageView paper;
    private Button previousButton;
    private Button nextButton;
    private Button bookmarkButton;
    private Button pageBadge;
    /**
     * Last index search text, kept so reopening the index shows the same filter.
     */
    private String query = "";
    /**
     * Plain serif until the loader supplies the bundled font.
     */
    private Typeface quranFont = Typeface.create("serif", Typeface.NORMAL);
    /**
     * Incremented by each animated turn, each render and by close(); an animation end action acts
     * only if the value still equals the one it captured.
     */
    private int turnGeneration;
    /**
     * True while a page-turn animation runs; openPage drops requests until it is cleared.
     */
    private boolean turning;

    /**
     * Host padding captured at construction so close() can undo the padding frame() applies.
     */
    private final int originalLeft;
    private final int originalTop;
    private final int originalRight;
    private final int originalBottom;

    QuranReader(Activity activity, LinearLayout host, boolean initialDark,
                boolean senior) {
        this.activity = activity;
        this.host = host;
        this.senior = senior;
        // Reader settings live in their own private file, separate from the activity preferences
        // that openPage reads for reduced motion.
        preferences = activity.getSharedPreferences("quran-reader", Context.MODE_PRIVATE);
        dark = preferences.getBoolean("night", initialDark);
        // Clamps a stored size into 18..36; with nothing stored, senior mode gets 28 and others
        // 23.
        fontSize = Math.max(18, Math.min(36,
                preferences.getInt("font_size", senior ? 28 : 23)));
        originalLeft = host.getPaddingLeft();
        originalTop = host.getPaddingTop();
        originalRight = host.getPaddingRight();
        originalBottom = host.getPaddingBottom();
    }

    /** Opens the local mushaf. Heavy JSON parsing and Typeface creation stay off the UI thread. */
    void show() {
        // Calling it again, as the retry button does, swaps in a new loading shell through frame()
        // and starts another load.
        if (!alive) return;
        frame();
        label(shell,
                "المصحف الشريف", senior ? 25 : 18, true);
        label(shell,
                "٦٠٤ صفحات · النص الكامل دون إنترنت", 15, false);
        shell.addView(new ProgressBar(activity));
        label(shell,
                "جارٍ فتح المصحف من الهاتف…", 15, false);

        // Captured so both posted callbacks can check through valid() that this loading shell is
        // still the one on screen.
        View view = shell;
        new Thread(() -> {
            QuranCorpus loadedCorpus;
            MushafPageMap loadedPages;
            JSONArray loadedSurahs;
            String[] loadedNames;
            Typeface loadedFont;
            try {
                // Every asset read is capped; 128 << 10 is 131072 bytes for the chapter metadata.
                byte[] chapterBytes = asset("quran/surahs.json", 128 << 10);
                loadedSurahs = new JSONObject(
                        new String(chapterBytes, StandardCharsets.UTF_8))
                        .getJSONArray("surahs");
                // Requires exactly 114 entries numbered in order with non-empty names; any
                // mismatch throws and leads to the error screen instead of showing partial data.
                if (loadedSurahs.length() != 114) {
                    throw new IllegalStateException("Incomplete chapter metadata");
                }
                int[] ayahCounts = new int[114];
                loadedNames = new String[114];
                for (int i = 0; i < 114; i++) {
                    JSONObject surah = loadedSurahs.getJSONObject(i);
                    if (surah.getInt("number") != i + 1
                            || surah.getString("name").isEmpty()) {
                        throw new IllegalStateException("Invalid chapter metadata");
                    }
                    // Per-chapter verse counts feed both the corpus load and the page map.
                    ayahCounts[i] = surah.getInt("ayahs");
                    loadedNames[i] = surah.getString("name");
                }
                loadedCorpus = QuranCorpus.load(
                        asset("quran/quran-uthmani.txt", 3 << 20), ayahCounts);
                byte[] pageBytes = asset("quran/madani-pages.json", 64 << 10);
                // Verification runs on the raw bytes first, so if it throws the map is never
                // parsed.
                MushafPageMap.verify(pageBytes);
                JSONObject pageMap = new JSONObject(
                        new String(pageBytes, StandardCharsets.UTF_8));
                loadedPages = new MushafPageMap(ayahCounts,
                        references(pageMap.getJSONArray("pages")),
                        references(pageMap.getJSONArray("juz")));
                // A failed font load falls back to plain serif without failing the whole load.
                Typeface resolved = Typeface.create("serif", Typeface.NORMAL);
                try {
                    resolved = Typeface.createFromAsset(
                            activity.getAssets(), "quran/fonts/AmiriQuran.ttf");
                } catch (RuntimeException ignored) { }
                loadedFont = resolved;
            } catch (Exception quranUnavailable) {
                activity.runOnUiThread(() -> {
                    if (!valid(view)) return;
                    frame();
                    label(shell,
                            "تعذّر التحقق من المصحف", 23, true);
                    label(shell,
                            "لم نعرض نصاً ناقصاً أو بيانات صفحات غير مطابقة. أعد تثبيت النسخة الأصلية للتطبيق.",
                            17, false);
                    add(shell, "إعادة المحاولة", this::show, true);
                    add(shell,
                            "المصدر: مشروع تنزيل", () -> open("https://tanzil.net"), false);
                });
                return;
            }

            // Fields are assigned only on the UI thread and only if the reader was not closed or
            // rebuilt while loading.
            activity.runOnUiThread(() -> {
                if (!valid(view)) return;
                corpus = loadedCorpus;
                surahs = loadedSurahs;
                names = loadedNames;
                pages = loadedPages;
                quranFont = loadedFont;
                // Must follow the assignments above, because migration turns verse references into
                // page numbers through corpus and pages.
                migrateBookmarks();
                // The default 0 is out of range, so a missing page falls back to the stored surah
                // and verse, and an invalid pair of those falls back to page 1; for example
                // last_surah 2 with last_ayah 255 opens pages.pageFor(2, 255).
                int restored = preferences.getInt("last_page", 0);
                if (restored < 1 || restored > 604) {
                    int surah = preferences.getInt("last_surah", 1);
                    int ayah = preferences.getInt("last_ayah", 1);
                    restored = validReference(surah, ayah)
                            ? pages.pageFor(surah, ayah) : 1;
                }
                openPage(restored);
            });
        }, "rafiq-mushaf-load").start();
    }

    /**
     * Returns true only when a reader dialog was showing and has now been dismissed, so the caller
     * knows the back press was consumed.
     */
    boolean handleBack() {
        if (dialog == null || !dialog.isShowing()) return false;
        dialog.dismiss();
        return true;
    }

    void close() {
        if (!alive) return;
        alive = false;
        // Bumping the generation makes a running turn's end action return without touching views.
        turnGeneration++;
        turning = false;
        if (pageStage != null) {
            for (int i = 0; i < pageStage.getChildCount(); i++) {
                pageStage.getChildAt(i).animate().cancel();
            }
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        host.setPadding(originalLeft, originalTop, originalRight, originalBottom);
        // With the data gone, openPage, renderPage and showMenu return early.
        corpus = null;
        pages = null;
        names = null;
    }

    /**
     * Converts a JSON array of two-number arrays into int pairs, e.g. [[3,7],[4,1]] becomes
     * {{3,7},{4,1}}; an entry with any other length throws and fails the whole load.
     */
    private static int[][] references(JSONArray source) throws Exception {
        int[][] out = new int[source.length()][2];
        for (int i = 0; i < source.length(); i++) {
            JSONArray pair = source.getJSONArray(i);
            if (pair.length() != 2) {
                throw new IllegalArgumentException("Invalid page reference");
            }
            out[i][0] = pair.getInt(0);
            out[i][1] = pair.getInt(1);
        }
        return out;
    }

    /**
     * Reads a whole asset into memory, checking the running total before each write; with a
     * 16384-byte limit and full 8192-byte reads, the third chunk throws, while a file of exactly
     * 16384 bytes passes.
     */
    private byte[] asset(String name, int maximumBytes) throws Exception {
        try (InputStream input = activity.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > maximumBytes) {
                    throw new IllegalStateException("Oversize Quran asset");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * True only while the reader is open, the activity is neither finishing nor destroyed, the
     * given view is still the current shell, and that shell sits directly under an attached host.
     */
    private boolean valid(View view) {
        return alive
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && view == shell
                && view.getParent() == host
                && host.isAttachedToWindow();
    }

    /**
     * Starts a fresh screen: the old shell is removed first so a single reader shell sits under
     * host, and host gets reader padding that close() later undoes.
     */
    private void frame() {
        if (shell != null) host.removeView(shell);
        host.setPadding(dp(7), dp(4), dp(7), dp(12));
        shell = column();
        shell.setPadding(dp(1), dp(3), dp(1), dp(10));
        shell.setLayoutDirection(Localization.layoutDirection(activity));
        host.addView(shell, new LinearLayout.LayoutParams(-1, -2));
        // If another frame() replaces this shell before the post runs, valid() fails and the
        // scroll is skipped.
        View scrollTarget = shell;
        // Scroll the enclosing ScrollView back to the start of the new reader.
        host.post(() -> {
            if (!valid(scrollTarget)) return;
            ViewParent parent = host.getParent();
            // Climbs to the nearest ScrollView ancestor, if any, and jumps to the top instantly;
            // top() does the same with a smooth scroll.
            while (parent != null) {
                if (parent instanceof ScrollView) {
                    ((ScrollView) parent).scrollTo(0, 0);
                    break;
                }
                parent = parent.getParent();
            }
        });
    }

    /**
     * Checks surah 1..114 and the verse against that surah's count in the corpus; false while the
     * corpus is not loaded.
     */
    private boolean validReference(int surah, int ayah) {
        return corpus != null && surah >= 1 && surah <= 114
                && ayah >= 1 && ayah <= corpus.ayahs(surah);
    }

    /**
     * Saves the page plus the surah and verse of its first verse, so show() can still locate the
     * reader if the stored page is ever out of range. Requires pages to be loaded.
     */
    private void rememberPage() {
        int start = pages.start(page);
        int[] location = pages.reference(start);
        preferences.edit()
                .putInt("last_page", page)
                .putInt("last_surah", location[0])
                .putInt("last_ayah", location[1])
                .apply();
    }

    /**
     * The two paging callbacks read page when invoked, so they step from whatever page is current
     * at that moment.
     */
    private MushafPageView makePaper(int newPage) {
        return new MushafPageView(activity, corpus, pages, names, newPage,
                fontSize, quranFont, dark,
                () -> openPage(page + 1), () -> openPage(page - 1));
    }

    /**
     * Syncs the badge, bookmark star and previous/next enablement with page, skipping any widget
     * not yet created; page 1 disables previous and page 604 disables next.
     */
    private void pageControls() {
        if (pageBadge != null) {
            pageBadge.setText(ui("صفحة") + " " + digits(page)
                    + " / " + digits(604));
        }
        if (bookmarkButton != null) {
            boolean saved = bookmarks().contains(String.valueOf(page));
            bookmarkButton.setText(saved ? "★" : "☆");
            bookmarkButton.setContentDescription(ui(saved
                    ? "إزالة علامة هذه الصفحة" : "حفظ علامة هذه الصفحة"));
        }
        if (previousButton != null) previousButton.setEnabled(page > 1);
        if (nextButton != null) {
            nextButton.setEnabled(page < 604);
        }
    }

    /**
     * Smoothly scrolls the nearest ScrollView ancestor to the top as a turn begins.
     */
    private void top() {
        ViewParent parent = host.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) {
                ((ScrollView) parent).smoothScrollTo(0, 0);
                break;
            }
            parent = parent.getParent();
        }
    }

    private void openPage(int requested) {
        // Requests during a running turn are dropped, not queued.
        if (!alive || pages == null || corpus == null || turning) return;
        // Out-of-range requests clamp, so openPage(0) targets page 1 and openPage(605) targets
        // page 604.
        int target = Math.max(1, Math.min(604, requested));
        // No page view exists yet, as on first load, so render directly without animation.
        if (paper == null || pageStage == null) {
            page = target;
            rememberPage();
            renderPage();
            return;
        }
        // When the clamped target equals the current page, for example a forward swipe on page
        // 604, the current view eases back to rest instead of rebuilding.
        if (target == page) {
            paper.animate().translationX(0f).alpha(1f).setDuration(120).start();
            return;
        }
        // Reduced motion comes from the activity's own preferences or from animators being
        // disabled system-wide; a stage with no width yet has nothing to slide across, so these
        // cases also render directly.
        boolean reducedMotion = activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("reduced_motion", false)
                || !android.animation.ValueAnimator.areAnimatorsEnabled();
        if (reducedMotion || pageStage.getWidth() <= 0) {
            page = target;
            rememberPage();
            renderPage();
            return;
        }

        // Generation captured for this turn; a later render, close or turn changes turnGeneration
        // and makes the end action below return.
        int generation = ++turnGeneration;
        // direction is 1 toward a higher page: with a stage width of 1080 the incoming page starts
        // at -1080 and the outgoing one slides to +1080, mirrored when going back.
        int direction = target > page ? 1 : -1;
        turning = true;
        MushafPageView outgoing = paper;
        MushafPageView incoming = makePaper(target);
        // Both views ignore paging gestures while the turn runs.
        outgoing.setPagingBlocked(true);
        incoming.setPagingBlocked(true);
        int width = pageStage.getWidth();
        // Measures the incoming page at the stage width with unbounded height, then pins the stage
        // to the taller of the two pages so neither is cut off while both overlap.
        incoming.measure(View.MeasureSpec.makeMeasureSpec(width,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        int stageHeight = Math.max(pageStage.getHeight(),
                incoming.getMeasuredHeight());
        android.view.ViewGroup.LayoutParams stageParameters =
                pageStage.getLayoutParams();
        stageParameters.height = stageHeight;
        pageStage.setLayoutParams(stageParameters);
        incoming.setTranslationX(-direction * width);
        incoming.setAlpha(.55f);
        pageStage.addView(incoming, new FrameLayout.LayoutParams(-1, -2));
        top();
        outgoing.animate().translationX(direction * width).alpha(.45f)
                .setDuration(260)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        incoming.animate().translationX(0f).alpha(1f)
                .setDuration(260)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // Returns if the reader closed or a render or newer turn replaced this one;
                    // those paths reset turning themselves.
                    if (!alive || turnGeneration != generation) return;
                    pageStage.removeView(outgoing);
                    paper = incoming;
                    paper.setPagingBlocked(false);
                    // Only now does page advance and get saved, after the incoming view has taken
                    // over.
                    page = target;
                    rememberPage();
                    pageControls();
                    // Once the turn is over, let the stage wrap its content again.
                    android.view.ViewGroup.LayoutParams settled =
                            pageStage.getLayoutParams();
                    settled.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    pageStage.setLayoutParams(settled);
                    turning = false;
                })
                .start();
    }

    /**
     * Rebuilds the entire screen from current state; bumping the generation and cancelling child
     * animations first means an interrupted turn's end action does nothing.
     */
    private void renderPage() {
        if (!alive || pages == null || corpus == null) return;
        turnGeneration++;
        turning = false;
        if (pageStage != null) {
            for (int i = 0; i < pageStage.getChildCount(); i++) {
                pageStage.getChildAt(i).animate().cancel();
            }
        }
        // frame() replaces the shell, so every control below is recreated and the fields pointing
        // at them are reassigned.
        frame();

        TextView reverence = RafiqDesign.rawLabel(activity,
                "صدقة جارية عن والدي ادعوا له بالرحمة", 12,
                dark ? 0xffd7c28c : 0xff877242, false);
        reverence.setGravity(Gravity.CENTER);
        reverence.setPadding(dp(5), dp(3), dp(5), dp(6));
        Localization.keepSource(reverence);
        shell.addView(reverence, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(button("الفهرس والخيارات",
                this::showMenu, false), weighted());
        // Tapping the page badge opens the go-to-page dialog.
        controls.addView(pageBadge = button(
                ui("صفحة") + " " + digits(page)
                        + " / " + digits(604),
                this::choosePage, false), weighted());
        // Shows an empty star for now; pageControls() below sets it to match the bookmark state.
        bookmarkButton = button("☆", this::toggleBookmark, false);
        bookmarkButton.setTextSize(senior ? 27f : 21f);
        LinearLayout.LayoutParams bookmarkParams =
                new LinearLayout.LayoutParams(dp(senior ? 52 : 40),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        bookmarkParams.setMargins(dp(2), dp(4), dp(2), dp(4));
        controls.addView(bookmarkButton, bookmarkParams);
        shell.addView(controls, new LinearLayout.LayoutParams(-1, -2));

        pageStage = new FrameLayout(activity);
        pageStage.setClipChildren(true);
        // Outside a turn, this view is the stage's only child.
        paper = makePaper(page);
        pageStage.addView(paper, new FrameLayout.LayoutParams(-1, -2));
        shell.addView(pageStage, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout navigation = new LinearLayout(activity);
        // Both navigation buttons read page at click time, and openPage clamps the result.
        previousButton = button("الصفحة السابقة",
                () -> openPage(page - 1), false);
        navigation.addView(previousButton, weighted());
        nextButton = button("الصفحة التالية",
                () -> openPage(page + 1), true);
        navigation.addView(nextButton, weighted());
        shell.addView(navigation);
        // Runs after all controls exist so the star and button states match page.
        pageControls();
        TextView swipeHint = label(shell,
                "اسحب يميناً للصفحة التالية، ويساراً للسابقة", 12, false);
        swipeHint.setGravity(Gravity.CENTER);
        swipeHint.setTextColor(muted());
        TextView sourceHint = label(shell,
                "حدود صفحات مصحف المدينة · عرض نصي يتكيّف مع حجم الخط", 12, false);
        sourceHint.setGravity(Gravity.CENTER);
        sourceHint.setTextColor(muted());
    }

    /**
     * The item index selects the action in the switch below, so the order of choices and cases
     * must stay aligned.
     */
    private void showMenu() {
        if (!alive || pages == null) return;
        String[] choices = {
                "فهرس السور والبحث",
                "الأجزاء الثلاثون",
                "انتقل إلى صفحة",
                "انتقل إلى آية",
                "علامات صفحاتي",
                "حجم خط المصحف",
                dark ? "الوضع النهاري" : "الوضع الليلي",
                "المصدر وطريقة العرض"
        };
        display(new AlertDialog.Builder(activity)
                .setTitle(ui("خيارات المصحف"))
                .setItems(Localization.strings(activity, choices),
                        (dialogInterface, which) -> {
                            switch (which) {
                                case 0: showIndex(); break;
                                case 1: showJuz(); break;
                                case 2: choosePage(); break;
                                case 3: chooseAyah(); break;
                                case 4: showBookmarks(); break;
                                case 5: chooseFont(); break;
                                // Night mode is saved and applied by rebuilding the page in the
                                // new colors.
                                case 6:
                                    dark = !dark;
                                    preferences.edit().putBoolean("night", dark).apply();
                                    renderPage();
                                    break;
                                case 7: showAttribution(); break;
                                default: break;
                            }
                        })
                .setNegativeButton(ui("رجوع"), null)
                .create());
    }

    /**
     * Surah index dialog whose list is filtered live as the user types.
     */
    private void showIndex() {
        LinearLayout body = dialogBody();
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(ui("ابحث باسم السورة أو رقمها"));
        search.setMinHeight(0);
        search.setMinimumHeight(dp(senior ? 56 : 40));
        search.setTextSize(senior ? 20f : 14f);
        search.setTypeface(RafiqDesign.font(false));
        search.setIncludeFontPadding(false);
        body.addView(search, new LinearLayout.LayoutParams(-1, -2));

        ListView results = new ListView(activity);
        body.addView(results, new LinearLayout.LayoutParams(-1, dp(360)));
        // Holds surah numbers in the same order as the adapter labels, so a clicked position maps
        // back to its surah.
        List<Integer> filtered = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<>());
        results.setAdapter(adapter);

        // Passes the query with each surah's name, transliteration and number to
        // JourneyLogic.matches; each accepted surah is listed with its number, name and the page
        // of its first verse.
        Runnable filter = () -> {
            filtered.clear();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < 114; i++) {
                JSONObject surah = surahs.optJSONObject(i);
                // Entries absent from the metadata array are skipped rather than failing.
                if (surah == null) continue;
                if (!JourneyLogic.matches(query, new String[] {
                        names[i], surah.optString("transliteration"),
                        String.valueOf(i + 1)})) continue;
                filtered.add(i + 1);
                labels.add(digits(i + 1) + " · " + names[i]
                        + "   · " + ui("صفحة") + " "
                        + digits(pages.pageFor(i + 1, 1)));
            }
            adapter.clear();
            adapter.addAll(labels);
            adapter.notifyDataSetChanged();
        };
        // The saved query is set before the watcher is attached, so setting it triggers no filter
        // pass; the explicit run fills the list once.
        search.setText(query);
        filter.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Storing the text in query lets the next index dialog open with the same filter.
                query = s.toString();
                filter.run();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        AlertDialog indexDialog = new AlertDialog.Builder(activity)
                .setTitle(ui("فهرس السور والبحث"))
                .setView(body)
                .setNegativeButton(ui("رجوع إلى المصحف"), null)
                .create();
        results.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against positions outside the current filtered list.
            if (position < 0 || position >= filtered.size()) return;
            int surah = filtered.get(position);
            indexDialog.dismiss();
            openPage(pages.pageFor(surah, 1));
        });
        display(indexDialog);
    }

    private void showJuz() {
        String[] labels = new String[30];
        for (int juz = 1; juz <= 30; juz++) {
            labels[juz - 1] = ui("الجزء") + " " + digits(juz)
                    + " · " + ui("صفحة") + " "
                    + digits(pages.pageForJuz(juz));
        }
        // which is 0-based, so row 0 opens juz 1 at pages.pageForJuz(1).
        display(new AlertDialog.Builder(activity)
                .setTitle(ui("الأجزاء الثلاثون"))
                .setItems(labels, (dialog, which) ->
                        openPage(pages.pageForJuz(which + 1)))
                .setNegativeButton(ui("رجوع إلى المصحف"), null)
                .create());
    }

    /**
     * Go-to-page dialog prefilled and selected with the current page number.
     */
    private void choosePage() {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(page));
        input.selectAll();
        input.setHint("1–604");
        input.setTextSize(senior ? 20f : 14f);
        input.setPadding(dp(20), dp(senior ? 14 : 8), dp(20),
                dp(senior ? 14 : 8));
        AlertDialog pageDialog = new AlertDialog.Builder(activity)
                .setTitle(ui("انتقل إلى صفحة"))
                .setView(input)
                .setNegativeButton(ui("إلغاء"), null)
                .setPositiveButton(ui("انتقال"), null)
                .create();
        // The positive listener is set after show, replacing the default that would dismiss, so
        // invalid input keeps the dialog open with an error.
        pageDialog.setOnShowListener(dialog -> pageDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        // Empty or non-numeric text throws NumberFormatException; that and the
                        // range check both end in the error below.
                        int requested = Integer.parseInt(input.getText().toString().trim());
                        if (requested < 1 || requested > 604) {
                            throw new IllegalArgumentException();
                        }
                        pageDialog.dismiss();
                        openPage(requested);
                    } catch (Exception invalid) {
                        input.setError(ui("أدخل رقم صفحة من 1 إلى 604"));
                    }
                }));
        display(pageDialog);
    }

    private void chooseAyah() {
        LinearLayout body = dialogBody();
        Spinner surahSpinner = new Spinner(activity);
        List<String> surahLabels = new ArrayList<>();
        for (int i = 0; i < 114; i++) {
            surahLabels.add(digits(i + 1) + " · " + names[i]);
        }
        ArrayAdapter<String> surahAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, surahLabels);
        surahAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        surahSpinner.setAdapter(surahAdapter);
        // Preselects the surah of the current page's first verse; spinner positions are 0-based,
        // surah numbers 1-based.
        int[] current = pages.reference(pages.start(page));
        surahSpinner.setSelection(current[0] - 1);
        body.addView(surahSpinner, new LinearLayout.LayoutParams(-1,
                dp(senior ? 56 : 40)));

        EditText ayahInput = new EditText(activity);
        ayahInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ayahInput.setTextSize(senior ? 20f : 14f);
        ayahInput.setHint(ui("رقم الآية"));
        ayahInput.setText("1");
        body.addView(ayahInput, new LinearLayout.LayoutParams(-1,
                dp(senior ? 56 : 40)));

        AlertDialog ayahDialog = new AlertDialog.Builder(activity)
                .setTitle(ui("انتقل إلى آية"))
                .setView(body)
                .setNegativeButton(ui("إلغاء"), null)
                .setPositiveButton(ui("انتقال"), null)
                .create();
        ayahDialog.setOnShowListener(dialog -> ayahDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        int selectedSurah = surahSpinner.getSelectedItemPosition() + 1;
                        int selectedAyah = Integer.parseInt(ayahInput.getText().toString().trim());
                        // Rejects verse 0 and any number above the chosen surah's verse count in
                        // the corpus.
                        if (!validReference(selectedSurah, selectedAyah)) {
                            throw new IllegalArgumentException();
                        }
                        ayahDialog.dismiss();
                        openPage(pages.pageFor(selectedSurah, selectedAyah));
                    } catch (Exception invalid) {
                        ayahInput.setError(ui("أدخل رقم آية صحيحاً"));
                    }
                }));
        display(ayahDialog);
    }

    private void chooseFont() {
        LinearLayout body = dialogBody();
        TextView preview = new TextView(activity);
        preview.setTextSize(fontSize);
        preview.setText(ui("حجم خط المصحف") + " · " + fontSize);
        body.addView(preview);
        SeekBar seek = new SeekBar(activity);
        // A range of 0..18 plus 18 spans the same 18..36 the constructor clamps to; progress 5
        // means size 23.
        seek.setMax(18);
        seek.setProgress(fontSize - 18);
        seek.setContentDescription(ui("حجم خط المصحف"));
        body.addView(seek, new LinearLayout.LayoutParams(-1, dp(64)));
        TextView note = new TextView(activity);
        note.setText(ui("تظل حدود الصفحة ثابتة، ويتكيّف ترتيب السطور مع حجم الخط."));
        note.setTextSize(senior ? 18f : 14f);
        body.addView(note);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only the preview changes while dragging; nothing is saved unless the positive
                // button is pressed.
                preview.setTextSize(value + 18);
                preview.setText(ui("حجم خط المصحف") + " · " + (value + 18));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        display(new AlertDialog.Builder(activity)
                .setTitle(ui("حجم خط المصحف"))
                .setView(body)
                .setNegativeButton(ui("إلغاء"), null)
                .setPositiveButton(ui("حفظ"), (dialog, which) -> {
                    // Saves the new size and rebuilds the page so it takes effect.
                    fontSize = seek.getProgress() + 18;
                    preferences.edit().putInt("font_size", fontSize).apply();
                    renderPage();
                }).create());
    }

    /**
     * Returns a new set of normalized page strings: each value is parsed and kept only within
     * 1..604, rewritten in canonical form, so "007" becomes "7" while "700" and "x" are dropped.
     * As a fresh copy, callers can change it and write it back.
     */
    private Set<String> bookmarks() {
        Set<String> stored = preferences.getStringSet("page_bookmarks",
                Collections.emptySet());
        Set<String> normalized = new HashSet<>();
        if (stored == null) return normalized;
        for (String value : stored) {
            try {
                int saved = Integer.parseInt(value);
                if (saved >= 1 && saved <= 604) {
                    normalized.add(String.valueOf(saved));
                }
            } catch (NumberFormatException ignored) { }
        }
        return normalized;
    }

    /**
     * One-time conversion of surah:verse bookmarks into page bookmarks, merged with the page
     * bookmarks already stored; the flag keeps it from running again.
     */
    private void migrateBookmarks() {
        if (preferences.getBoolean("madani_bookmarks_migrated", false)) return;
        Set<String> migrated = bookmarks();
        Set<String> legacyBookmarks = preferences.getStringSet("bookmarks", Collections.emptySet());
        if (legacyBookmarks != null) {
            for (String legacy : legacyBookmarks) {
                try {
                    // Expects exactly one colon, e.g. "2:255" becomes pages.pageFor(2, 255);
                    // malformed or invalid references are skipped.
                    String[] parts = legacy.split(":");
                    if (parts.length != 2) continue;
                    int surah = Integer.parseInt(parts[0]);
                    int ayah = Integer.parseInt(parts[1]);
                    if (validReference(surah, ayah)) {
                        migrated.add(String.valueOf(pages.pageFor(surah, ayah)));
                    }
                } catch (NumberFormatException ignored) { }
            }
        }
        // The older set is left as is; only the page set and the flag are written.
        preferences.edit().putStringSet("page_bookmarks", migrated)
                .putBoolean("madani_bookmarks_migrated", true).apply();
    }

    private void toggleBookmark() {
        Set<String> saved = bookmarks();
        String key = String.valueOf(page);
        // remove returns true when the page was bookmarked, so added is true only when it was
        // absent and is now inserted.
        boolean added = !saved.remove(key);
        if (added) saved.add(key);
        preferences.edit().putStringSet("page_bookmarks", saved).apply();
        Toast.makeText(activity, ui(added
                        ? "تم حفظ علامة الصفحة" : "تمت إزالة علامة الصفحة"),
                Toast.LENGTH_SHORT).show();
        // A full rebuild refreshes the star and its description.
        renderPage();
    }

    private void showBookmarks() {
        List<Integer> saved = new ArrayList<>();
        // parseInt cannot throw here, because bookmarks() returns only normalized numbers.
        for (String value : bookmarks()) saved.add(Integer.parseInt(value));
        // Sorted ascending so the list reads in page order.
        Collections.sort(saved);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ui("علامات صفحاتي"));
        if (saved.isEmpty()) {
            builder.setMessage(ui("لا توجد علامات محفوظة بعد"))
                    .setPositiveButton(ui("رجوع إلى المصحف"), null);
        } else {
            String[] labels = new String[saved.size()];
            for (int i = 0; i < saved.size(); i++) {
                int targetPage = saved.get(i);
                // Each page is labeled with the surah of its first verse.
                labels[i] = ui("صفحة") + " " + digits(targetPage)
                        + " · " + names[pages.reference(pages.start(targetPage))[0] - 1];
            }
            // which indexes saved, which is in the same order as labels.
            builder.setItems(labels,
                    (dialog, which) -> openPage(saved.get(which)))
                    .setNegativeButton(ui("رجوع إلى المصحف"), null);
        }
        display(builder.create());
    }

    private void showAttribution() {
        String terms = "Tanzil Quran Text · Creative Commons Attribution 3.0";
        // The bundled license text is read with a 16 KiB cap, 16 << 10 bytes.
        try {
            terms = new String(asset("quran/TANZIL-LICENSE.txt", 16 << 10),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Keep the short attribution line when the licence asset cannot be read.
        }
        // Mixes translated explanation lines with untranslated links and license text; the view
        // below is selectable so the text can be copied.
        String text = ui("عرض نصي للمصحف بحدود صفحات المدينة المعتمدة في بيانات تنزيل: "
                        + "604 صفحات و30 جزءاً. ترتيب السطور وشكل الخط يتكيّفان مع "
                        + "الهاتف؛ هذا ليس تصويراً مطابقاً لصفحات المصحف المطبوع.")
                + "\n\n"
                + ui("النص القرآني الأصلي محفوظ دون تعديل، ولا تُستخدم صور مولدة للآيات.")
                + "\n\nhttps://tanzil.net/docs/Quran_Metadata"
                + "\nhttps://tanzil.net/res/text/metadata/quran-data.xml"
                + "\nhttps://tanzil.net/docs/Text_License"
                + "\n\n" + terms
                + "\n\nAmiri Quran · aliftype/amiri · SIL Open Font License 1.1"
                + "\nhttps://github.com/aliftype/amiri\n";
        TextView legal = new TextView(activity);
        legal.setText(text);
        legal.setTextIsSelectable(true);
        legal.setPadding(dp(18), dp(14), dp(18), dp(14));
        legal.setTextSize(14f);
        Localization.keepSource(legal);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(legal);
        display(new AlertDialog.Builder(activity)
                .setTitle(ui("المصدر وطريقة العرض"))
                .setView(scroll)
                .setNegativeButton(ui("رجوع إلى المصحف"), null)
                .setPositiveButton(ui("زيارة المصدر"),
                        (dialog, which) -> open("https://tanzil.net/docs/Quran_Metadata"))
                .create());
    }

    /**
     * Keeps at most one reader dialog open: a showing one is dismissed before the new one replaces
     * it.
     */
    private void display(AlertDialog value) {
        if (!alive) return;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = value;
        dialog.setOnDismissListener(current -> {
            // Clears the field only if it still refers to this dialog, so the old dialog's
            // dismissal cannot clear a newer reference.
            if (dialog == value) dialog = null;
        });
        value.show();
        RafiqDesign.polish(value, dark);
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, shows a toast instead.
     */
    private void open(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception unavailable) {
            Toast.makeText(activity, ui("تعذّر فتح الرابط"),
                    Toast.LENGTH_LONG).show();
        }
    }

    private LinearLayout dialogBody() {
        LinearLayout body = column();
        body.setPadding(dp(18), dp(10), dp(18), dp(10));
        body.setLayoutDirection(Localization.layoutDirection(activity));
        return body;
    }

    private String ui(String value) {
        return Localization.text(activity, value);
    }

    private static String digits(int value) {
        return MushafPageView.digits(value);
    }

    private int dp(int value) {
        return RafiqDesign.dp(activity, value);
    }

    /**
     * Main text color for the current theme; muted() gives the secondary one.
     */
    private int ink() {
        return dark ? 0xfff2efdf : 0xff362f21;
    }

    private int muted() {
        return dark ? 0xffbdc7c0 : 0xff68756c;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Adds a translated label with 5dp vertical margins and returns it so callers can restyle it.
     */
    private TextView label(LinearLayout parent, String text, int sizeSp,
                           boolean bold) {
        TextView view = RafiqDesign.label(activity, ui(text),
                sizeSp + (senior && sizeSp < 20 ? 2 : 0), ink(), bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(5);
        params.bottomMargin = dp(5);
        parent.addView(view, params);
        return view;
    }

    /**
     * Builds a translated button; its click does nothing after close(), so buttons left on screen
     * stay inert.
     */
    private Button button(String text, Runnable action, boolean primary) {
        Button value = new Button(activity);
        value.setAllCaps(false);
        value.setText(ui(text));
        value.setTypeface(RafiqDesign.font(true));
        value.setTextSize(senior ? 17f : 13f);
        value.setTextColor(primary ? 0xffffffff : ink());
        value.setMinHeight(0);
        value.setMinimumHeight(dp(senior ? 64 : 40));
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setIncludeFontPadding(false);
        value.setPadding(dp(5), dp(senior ? 9 : 5), dp(5),
                dp(senior ? 9 : 5));
        // Primary buttons get the dark fill with white text; the others follow the theme.
        value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2261543a),
                RafiqDesign.shape(activity,
                        primary ? 0xff574b34 : dark ? 0xff4a402d : 0xffedf4ed,
                        12f), null));
        value.setOnClickListener(view -> {
            if (!alive) return;
            action.run();
        });
        return value;
    }

    /**
     * Full-width button with a 7dp top margin, used on the error screen.
     */
    private void add(LinearLayout parent, String text, Runnable action,
                     boolean primary) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(7);
        parent.addView(button(text, action, primary), params);
    }

    /**
     * Zero width with weight 1 splits a row's width equally among its buttons.
     */
    private LinearLayout.LayoutParams weighted() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -2, 1f);
        params.setMargins(dp(2), dp(4), dp(2), dp(4));
        return params;
    }
}

/*
 * Builds and runs an offline pilgrim guide inside a host LinearLayout. The constructor loads three
 * bundled JSON assets and the saved progress object. showSection then rebuilds the header, the
 * section tabs and the search box, and render fills the items column for the current section.
 * Rituals, ihram and the daily seerah story each have their own visual renderer; the other
 * sections are filtered lists whose entries open in dialogs. All progress lives in one JSONObject
 * that save writes through LocalStore, and the host's resume, pause, handleBack and close calls
 * keep the daily timer, open dialogs and attached views in step with the activity.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are created and changed directly here, so every call belongs on the main thread, which is
 * also the Looper that dailyHandler posts its tick to.
 */
final class PilgrimGuide {
    /**
     * Host callbacks for features outside the guide. Every call site checks actions for null
     * first, so a null Actions makes those buttons do nothing.
     */
    interface Actions {
        void prayers();
        void translation();
        void speak(String text);
        void map(double latitude, double longitude, String name);
    }

    /**
     * Key under which the whole progress object is stored in LocalStore. The constructor reads it
     * and save writes it.
     */
    private static final String STATE = "pilgrim-guide-progress";
    /**
     * One year in milliseconds (365 × 86,400,000), passed as the lifetime of the stored progress.
     */
    private static final long STATE_TTL = 365L * 86_400_000L;
    /**
     * SECTIONS and LABELS are parallel arrays: LABELS[i] is the tab text for SECTIONS[i]. The tab
     * loop and label() both rely on this, so the two arrays must change together.
     */
    private static final String[] SECTIONS = {"rituals", "ihram", "duas", "seerah", "places", "guides"};
    private static final String[] LABELS = {"خريطة مناسكي", "لباس الإحرام", "أدعية وأذكار", "سيرة النبي ﷺ", "الأماكن الدينية", "إرشادات الرحلة"};

    private final Activity activity;
    private final LinearLayout host;
    /**
     * Tab buttons of the current shell; showSection clears this list and refills it on each
     * rebuild.
     */
    private final List<Button> tabs = new ArrayList<>();
    /**
     * shell is the whole guide view attached to host, and items is the column that render empties
     * and refills. items stays null when the corpus failed to load, which turns render into a
     * no-op.
     */
    private LinearLayout shell, items;
    /**
     * Header ring showing stations read out of five; renderStation updates it after every change
     * to readMask.
     */
    private RafiqDesign.ReadingRing readingRing;
    private LinearLayout journeyDetail;
    /**
     * journeyMap and journeyDetail only exist while the rituals visual guide is on screen; render
     * sets them to null before drawing anything else.
     */
    private RitualJourneyView journeyMap;
    private android.widget.TextView resultCount;
    private EditText search;
    /**
     * The asset data start as empty containers, so a failed load still leaves a working guide: an
     * empty corpus shows an error line, and an empty ihram list or story list shows its own
     * message.
     */
    private JSONObject corpus = new JSONObject();
    private JSONObject ihramGuide = new JSONObject();
    /**
     * The single progress object: station, read mask, ihram audience and steps, tawaf and sai
     * counters, and the seerah read marks.
     */
    private JSONObject state = new JSONObject();
    private JSONArray seerahStories = new JSONArray();
    /**
     * seerahDay holds the day key of the story last rendered, so the timer and resume can tell
     * when the local day has changed.
     */
    private String section = "rituals", audience = "men", seerahDay = "";
    /**
     * step is the selected ritual station (0 to 4 in the labels below); readMask is a bit set of
     * stations marked read, counted and tested through RitualJourney.
     */
    private int step, readMask;
    /**
     * closed is set once by close and stops later calls and clicks; foreground follows pause and
     * resume so the daily timer runs only while the guide is visible.
     */
    private boolean closed, foreground = true;
    private final boolean dark, senior;
    private final Actions actions;
    private final LocalStore local;
    private final Handler dailyHandler = new Handler(Looper.getMainLooper());
    /**
     * Does nothing once closed, paused or off the seerah section. If the local day key differs
     * from the one last rendered, it re-renders to switch the story, then reschedules itself, so
     * polling continues until one of the guards fails.
     */
    private final Runnable dailyTick = () -> {
        if (closed || !foreground || !"seerah".equals(section)) return;
        String current = DailySeerah.dayKey(System.currentTimeMillis(), ZoneId.systemDefault());
        if (!current.equals(seerahDay)) render();
        scheduleDaily();
    };
    /**
     * Every dialog shown through dialogBuilder, kept so close can dismiss them all; openedDialog
     * is the one handleBack dismisses first.
     */
    private final java.util.List<AlertDialog> dialogs = new ArrayList<>();
    private AlertDialog openedDialog;

    PilgrimGuide(Activity activity, LinearLayout host, LocalStore local, boolean dark, boolean senior, Actions actions) {
        this.activity = activity; this.host = host; this.local = local; this.dark = dark; this.senior = senior; this.actions = actions;
        // Each asset is copied in 4 KiB chunks, with a size cap checked after every write. Going
        // over the cap throws into the ignored catch and keeps the empty default. This cap is
        // 2,097,152 bytes (2 MiB).
        try (InputStream input = activity.getAssets().open("content.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n); if (out.size() > 2_097_152) throw new IllegalStateException("Content too large");
            }
            corpus = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        // Same copy pattern with a 262,144-byte (256 KiB) cap. The result is indexed by audience
        // ("men" or "women") and also supplies "intention" and "note".
        try (InputStream input = activity.getAssets().open("ihram-guide.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n); if (out.size() > 262_144) throw new IllegalStateException("Content too large");
            }
            ihramGuide = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        try (InputStream input = activity.getAssets().open("seerah47.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                if (out.size() > 262_144) throw new IllegalStateException("Content too large");
            }
            // Only the "stories" array is kept. If it is missing, the empty default stays, so
            // DailySeerah.index is given a length of 0.
            JSONArray stories = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).optJSONArray("stories");
            if (stories != null) seerahStories = stories;
        } catch (Exception ignored) {}
        // Stored progress replaces the empty state only when present; a null store or a failed
        // read keeps the empty object.
        try { JSONObject saved = local == null ? null : local.get(STATE); if (saved != null) state = saved; } catch (Exception ignored) {}
        // Any stored audience other than "women" falls back to "men".
        audience = "women".equals(state.optString("ihram_audience")) ? "women" : "men";
        step = RitualJourney.stage(state.optInt("step"));
        // A stored mask takes priority. Without one, a true "read" flag becomes 31 (binary 11111),
        // one bit for each of the five stations counted elsewhere; otherwise nothing counts as
        // read.
        readMask = state.has("journey_read_mask") ? RitualJourney.mask(state.optInt("journey_read_mask"))
                : state.optBoolean("read") ? 31 : 0;
    }

    /**
     * Reopens whichever section was last selected, "rituals" at first.
     */
    void show() { showSection(section); }

    /**
     * Rebuilds the whole guide for a section. The old shell is removed and a fresh header, tab
     * rows, search box and items column are created, so no view survives a section change.
     */
    void showSection(String requested) {
        if (closed) return;
        String nextSection = "rituals";
        // A null or unknown id falls back to "rituals", so section is always one of the six known
        // ids.
        for (String candidate : SECTIONS) if (candidate.equals(requested)) nextSection = candidate;
        section = nextSection;
        if (shell != null) host.removeView(shell);
        shell = column(); shell.setLayoutDirection(Localization.layoutDirection(activity)); host.addView(shell, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), dp(17), dp(16), dp(17));
        head.setBackground(RafiqDesign.gradient(activity, 0xff443e32, 0xff302b22, 24));
        LinearLayout titles = column(); head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        addLabel(titles, t("دليل رحلتك", "LE GUIDE DE VOTRE VOYAGE"), 11, true, 0xffdfbf89, 0);
        addLabel(titles, "مناسكك، خطوة بخطوة", senior ? 20 : 18, true, 0xffffffff, 6);
        addLabel(titles, "دليلك المصوّر محفوظ في هاتفك", 12, false, 0xffd3cdc0, 5);
        readingRing = new RafiqDesign.ReadingRing(activity, RitualJourney.readCount(readMask),
                5);
        LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(
                dp(senior ? 60 : 54), dp(senior ? 60 : 54));
        ringParams.setMarginStart(dp(12));
        head.addView(readingRing, ringParams);
        shell.addView(head, new LinearLayout.LayoutParams(-1, -2));
        // Without a corpus, only the header and an error line are shown. Returning before items is
        // created leaves items null, so render does nothing and no timer is scheduled.
        if (corpus.length() == 0) { addLabel(shell, "تعذّر فتح الدليل المحلي. أعد تثبيت الحزمة الأصلية أو تواصل مع الوكالة.", 17, false, ink(), 12); return; }

        LinearLayout tabWrap = column(); shell.addView(tabWrap, new LinearLayout.LayoutParams(-1, -2)); tabs.clear();
        // Tabs are laid out three per row, so the six sections make two rows of equal-width
        // buttons. The selected tab gets inverted colours and an extra phrase in its accessibility
        // description.
        for (int row = 0; row < SECTIONS.length; row += 3) {
            LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL); line.setBaselineAligned(false); tabWrap.addView(line, new LinearLayout.LayoutParams(-1, -2));
            for (int i = row; i < Math.min(row + 3, SECTIONS.length); i++) {
                final String id = SECTIONS[i]; Button b = button(LABELS[i], () -> showSection(id), false); boolean selected = id.equals(section);
                b.setSelected(selected);
                b.setTextSize(senior ? 16 : 12); b.setPadding(dp(4), dp(5), dp(4), dp(5));
                b.setTextColor(selected ? (dark ? 0xff363b30 : 0xffffffff) : ink());
                b.setBackground(RafiqDesign.border(activity, selected ? (dark ? 0xffe4c58e : 0xff363b30) : card(),
                        selected ? 0 : RafiqDesign.stroke(dark), 14));
                b.setContentDescription(Localization.text(activity, LABELS[i]) + (selected
                        ? Localization.text(activity, "، القسم المحدد") : ""));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(dp(3), dp(4), dp(3), dp(4));
                line.addView(b, params); tabs.add(b);
            }
        }
        search = new EditText(activity); search.setSingleLine(true);
        search.setHint(Localization.text(activity, "ابحث داخل ") + Localization.text(activity, label(section)));
        search.setTextColor(ink()); search.setHintTextColor(muted()); search.setTextSize(senior ? 18 : 14);
        search.setTypeface(RafiqDesign.font(false));
        search.setMinHeight(0); search.setMinimumHeight(dp(senior ? 52 : 40)); search.setMinWidth(0);
        search.setMinimumWidth(0); search.setIncludeFontPadding(false);
        search.setPadding(dp(12), dp(senior ? 9 : 6), dp(12), dp(senior ? 9 : 6));
        search.setTextDirection(Localization.textDirection(activity));
        search.setBackground(RafiqDesign.border(activity, card(), RafiqDesign.stroke(dark), 14));
        search.setContentDescription(Localization.text(activity, "البحث في ") + Localization.text(activity, label(section)));
        // Rituals, ihram and seerah have their own layouts. The search box is hidden there, so the
        // query stays empty and render routes to the visual renderer.
        boolean hasVisualGuide =
                "rituals".equals(section) || "ihram".equals(section) || "seerah".equals(section);
        search.setVisibility(hasVisualGuide ? View.GONE : View.VISIBLE);
        shell.addView(search, new LinearLayout.LayoutParams(-1, -2));

        resultCount = addLabel(shell, "", 13, false, muted(), 7);
        items = column(); shell.addView(items, new LinearLayout.LayoutParams(-1, -2));
        // Every keystroke re-renders the list. The watcher is added only after resultCount and
        // items exist, because render writes to both.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { render(); }
            public void afterTextChanged(Editable s) {}
        });
        // First fill of the section, then the daily timer, which only starts when the section is
        // seerah.
        render();
        scheduleDaily();
        // Shortcuts to prayer times and translation appear only under the list sections.
        if (!hasVisualGuide) { LinearLayout navigate = new LinearLayout(activity); navigate.addView(button("الصلاة والقبلة", () -> { if (actions != null) actions.prayers(); }, false), weighted()); navigate.addView(button("العبارات والترجمة", () -> { if (actions != null) actions.translation(); }, false), weighted()); shell.addView(navigate); }
    }

    /**
     * Returns the list for a section: ihram reads ihramGuide under the current audience, and every
     * other section reads the corpus under its id. Non-object items and any item whose id is
     * "family" are dropped; a missing array gives an empty result.
     */
    private JSONArray entries(String area) {
        JSONArray source = "ihram".equals(area) ? ihramGuide.optJSONArray(audience) : corpus.optJSONArray(area);
        JSONArray output = new JSONArray();
        if (source == null) return output;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && !"family".equals(item.optString("id"))) output.put(item);
        }
        return output;
    }

    /**
     * Seerah always shows the daily story. Ihram and rituals show their visual guides when the
     * query is empty. Any other case becomes a filtered list of the section's entries.
     */
    private void render() {
        if (closed || items == null) return;
        // Clearing journeyMap and journeyDetail first makes renderStation return early until
        // renderRitual builds new ones, so it never draws into detached views.
        items.removeAllViews(); journeyMap = null; journeyDetail = null;
        String query = search.getText().toString().trim(); JSONArray source = entries(section);
        if ("seerah".equals(section)) {
            renderSeerah();
            return;
        }
        if ("ihram".equals(section) && query.isEmpty()) {
            resultCount.setText(Localization.text(activity, "تعلّم ترتيب اللباس خطوة بخطوة، واستمع للشرح."));
            renderIhram(source);
            return;
        }
        if ("rituals".equals(section) && query.isEmpty()) {
            resultCount.setText(Localization.text(activity, "اختر محطة من الرحلة لفتح شرحها"));
            renderRitual(source);
            return;
        }
        // Each entry's title and text go to JourneyLogic.matches. In list sections an empty query
        // goes through the same check.
        java.util.List<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.optJSONObject(i);
            if (JourneyLogic.matches(query, new String[]{entry.optString("title"), entry.optString("text")})) matches.add(entry);
        }
        resultCount.setText(Localization.text(activity, matches.size() + " عناصر في " + label(section)));
        if (matches.isEmpty()) { addLabel(items, "ما لقيناش نتيجة. جرّب كلمة أخرى أو امسح البحث.", 17, false, ink(), 12); return; }
        for (final JSONObject entry : matches) {
            LinearLayout item = panel(items); addRawLabel(item, entry.optString("title"), 17, true, ink(), 0);
            // Previews keep the first 100 characters plus an ellipsis; a 140-character text shows
            // 100 characters and then "…".
            String text = entry.optString("text"); if (text.length() > 100) text = text.substring(0, 100) + "…";
            addRawLabel(item, text, 14, false, muted(), 6);
            appendButton(item, "فتح وقراءة", () -> showEntry(entry), false);
        }
    }

    /**
     * Picks today's story with DailySeerah.index over the loaded stories and records the day key
     * in seerahDay for the timer. It then builds a card with the date, title, selectable body,
     * source, a listen button and a read button. A negative index or a missing story shows an
     * error line instead.
     */
    private void renderSeerah() {
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        seerahDay = DailySeerah.dayKey(now, zone);
        resultCount.setText(t("من سيرته وشمائله ﷺ · قصة اليوم", "Sa vie et ses qualités ﷺ · Le récit du jour"));
        int index = DailySeerah.index(now, zone, seerahStories.length());
        JSONObject story = index < 0 ? null : seerahStories.optJSONObject(index);
        if (story == null) {
            addLabel(items, t("تعذّر فتح قصة اليوم. أعد فتح الصفحة.",
                    "Le récit du jour est indisponible. Rouvrez cette page."),
                    14, false, muted(), 12);
            return;
        }
        // Title, text and source are read from the "_fr" fields when the app is in French, and
        // from the plain fields otherwise.
        boolean french = Localization.isFrench(activity);
        String title = story.optString(french ? "title_fr" : "title");
        String text = story.optString(french ? "text_fr" : "text");
        String source = story.optString(french ? "source_fr" : "source");
        LinearLayout panel = panel(items);
        // The header is the local date formatted as weekday name, day number and month name in the
        // app's locale.
        addRawLabel(panel, DailySeerah.date(now, zone)
                .format(DateTimeFormatter.ofPattern("EEEE d MMMM", Localization.locale(activity))),
                11, false, muted(), 0);
        addRawLabel(panel, title, 17, true, ink(), 7);
        TextView body = addRawLabel(panel, text, 14, false, ink(), 11);
        body.setTextIsSelectable(true); body.setLineSpacing(dp(2), 1.08f);
        addRawLabel(panel, source, 11, false, muted(), 10);
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setBaselineAligned(false);
        actionRow.addView(button(t("استمع للقصة", "Écouter"),
                () -> { if (actions != null) actions.speak(title + ". " + text + ". " + source); },
                false), weighted());
        // The story counts as read only when both the stored day key and the stored story id match
        // today's, so a new day or a different story brings the button back.
        boolean read = seerahDay.equals(state.optString("seerah_read_day"))
                && story.optString("id").equals(state.optString("seerah_read_id"));
        // The click stores today's day key and story id, saves, and re-renders, so the button then
        // shows the read label and is disabled.
        Button mark = button(t(read ? "تمّت القراءة" : "قرأت القصة", read ? "Lu" : "J’ai lu"),
                () -> {
                    set("seerah_read_day", seerahDay);
                    set("seerah_read_id", story.optString("id"));
                    save();
                    render();
                },
                !read);
        mark.setEnabled(!read);
        actionRow.addView(mark, weighted());
        panel.addView(actionRow, new LinearLayout.LayoutParams(-1, -2));
        // The footnote counts the loaded stories, so it follows the size of the stories array.
        addLabel(items, t("تتبدّل القصة يوميًا بين " + seerahStories.length()
                        + " قصة محفوظة، حتى بدون إنترنت.",
                "Le récit change chaque jour parmi " + seerahStories.length()
                        + " récits enregistrés, même hors ligne."),
                12, false, muted(), 9);
        addLabel(items, t("رواية مختصرة بالمعنى.",
                "Résumé du récit, sans citation littérale."),
                11, false, muted(), 4);
    }

    /**
     * Marks the guide visible. If it is on seerah and the day changed while paused, it re-renders
     * to show the new story, then restarts the timer.
     */
    void resume() {
        if (closed) return;
        foreground = true;
        if ("seerah".equals(section) && items != null) {
            String current = DailySeerah.dayKey(System.currentTimeMillis(), ZoneId.systemDefault());
            if (!current.equals(seerahDay)) render();
        }
        scheduleDaily();
    }

    /**
     * Cancels any pending daily tick, so nothing renders while the activity is in the background.
     */
    void pause() {
        foreground = false; dailyHandler.removeCallbacks(dailyTick);
    }

    /**
     * Always cancels a pending tick first, so at most one is queued. The delay is the time left
     * until the next local day, capped at 60 seconds: with 5 minutes left it waits 60 s, with 20 s
     * left it waits 20 s and lands at the day boundary.
     */
    private void scheduleDaily() {
        dailyHandler.removeCallbacks(dailyTick);
        if (!closed && foreground && "seerah".equals(section)) {
            long delay = Math.min(60_000, DailySeerah.untilNextDay(System.currentTimeMillis(), ZoneId.systemDefault()));
            dailyHandler.postDelayed(dailyTick, delay);
        }
    }

    /**
     * Shows the men/women toggle, then one ihram step at a time for the chosen audience. Each step
     * has a numbered picker, the step text, previous and next buttons, and an optional intention
     * dialog. The step index is stored per audience under "ihram_step_men" or "ihram_step_women",
     * so switching audience keeps each one's place.
     */
    private void renderIhram(JSONArray source) {
        LinearLayout choice = new LinearLayout(activity);
        Button men = button("إحرام الرجل", () -> chooseAudience("men"), "men".equals(audience));
        Button women = button("إحرام المرأة", () -> chooseAudience("women"), "women".equals(audience));
        men.setSelected("men".equals(audience)); women.setSelected("women".equals(audience));
        men.setContentDescription(Localization.text(activity, "شرح لباس الرجل")
                + ("men".equals(audience) ? Localization.text(activity, "، محدد") : ""));
        women.setContentDescription(Localization.text(activity, "شرح لباس المرأة")
                + ("women".equals(audience) ? Localization.text(activity, "، محدد") : ""));
        choice.addView(men, weighted()); choice.addView(women, weighted());
        items.addView(choice, new LinearLayout.LayoutParams(-1, -2));
        // The toggle is already added, so even with no steps for this audience the user can still
        // switch to the other one.
        if (source.length() == 0) {
            addLabel(items, "شرح اللباس غير متاح في هذه الحزمة. دليل المناسك متاح من القسم المجاور.",
                    17, false, ink(), 12);
            return;
        }
        String key = "ihram_step_" + audience;
        // RitualProgress.step turns the stored value into the index used both for the picker
        // highlight and for source.optJSONObject.
        int item = RitualProgress.step(state.optInt(key), source.length());
        JSONObject guide = source.optJSONObject(item);
        LinearLayout panel = panel(items);
        addLabel(panel, t(
                "women".equals(audience) ? "لباس المرأة" : "لباس الرجل",
                "women".equals(audience) ? "Tenue de la femme" : "Tenue de l’homme")
                + " · " + t("الخطوة", "Étape") + " " + (item + 1) + " / " + source.length(),
                16, true, ink(), 0);
        HorizontalScrollView picker = new HorizontalScrollView(activity);
        picker.setHorizontalScrollBarEnabled(false);
        LinearLayout choices = new LinearLayout(activity);
        choices.setGravity(Gravity.CENTER_VERTICAL);
        picker.addView(choices);
        for (int index = 0; index < source.length(); index++) {
            int chosen = index;
            Button indexed = button(String.valueOf(chosen + 1), () -> {
                set(key, chosen);
                save();
                render();
            }, chosen == item);
            indexed.setContentDescription(Localization.text(activity,
                    "الانتقال إلى خطوة اللباس ") + (chosen + 1));
            LinearLayout.LayoutParams indexParams =
                    new LinearLayout.LayoutParams(dp(senior ? 52 : 44), dp(senior ? 52 : 44));
            indexParams.setMargins(dp(3), dp(8), dp(3), 0); choices.addView(indexed, indexParams);
            // Scrolls the selected number into view. This is posted because the button has no
            // width or height until it has been measured.
            if (chosen == item) {
                indexed.post(() -> indexed.requestRectangleOnScreen(
                        new Rect(0, 0, indexed.getWidth(), indexed.getHeight()), false));
            }
        }
        panel.addView(picker, new LinearLayout.LayoutParams(-1, -2));
        // embeddedGuide is true here, so entryText skips the places-only photos and map button.
        entryText(panel(items), guide, true);
        LinearLayout nav = new LinearLayout(activity);
        // Previous is enabled only above step 0. On the last step the primary button leaves for
        // the rituals section instead of advancing; with 6 steps, item 5 shows that label.
        Button previous = button("السابقة", () -> { set(key, item - 1); save(); render(); }, false);
        previous.setEnabled(item > 0); nav.addView(previous, weighted());
        nav.addView(button(item == source.length() - 1 ? "إلى المناسك" : "الخطوة التالية",
                () -> {
                    if (item < source.length() - 1) { set(key, item + 1); save(); render(); }
                    else showSection("rituals");
                }, true), weighted());
        items.addView(nav, new LinearLayout.LayoutParams(-1, -2));
        // The intention dialog appears only when ihramGuide has an "intention" object, and its
        // second source button only when "additional_url" is non-empty.
        JSONObject intention = ihramGuide.optJSONObject("intention");
        if (intention != null) {
            appendButton(items, "النية والتلبية", () -> {
                LinearLayout body = column();
                body.setPadding(dp(18), dp(12), dp(18), dp(16));
                addRawLabel(body, intention.optString("title"), 20, true, ink(), 0);
                addRawLabel(body, intention.optString("text"), senior ? 23 : 19, false, ink(), 9);
                appendButton(body, "استمع للتذكير", () -> { if (actions != null) actions.speak(intention.optString("text")); }, false);
                appendButton(body, "المصدر: نسك", () -> openSource(intention.optString("url")), false);
                if (!intention.optString("additional_url").isEmpty())
                    appendButton(body, "مصدر المواقيت", () -> openSource(intention.optString("additional_url")), false);
                addRawLabel(body, ihramGuide.optString("note"), 13, false, muted(), 10);
                ScrollView scroll = new ScrollView(activity); scroll.addView(body);
                openedDialog = dialogBuilder().setTitle(Localization.text(activity, "النية والتلبية")).setView(scroll)
                        .setPositiveButton(Localization.text(activity, "رجوع"), null).show();
            }, false);
        }
    }

    /**
     * Any value other than "women" becomes "men". The choice is saved and the view re-rendered,
     * which switches both the step list and the stored step key.
     */
    private void chooseAudience(String value) {
        audience = "women".equals(value) ? "women" : "men";
        set("ihram_audience", audience);
        save();
        render();
    }

    /**
     * Builds the station map and a detail panel below it. The map's callback changes step, saves,
     * updates the map and redraws only the detail panel, so the map view itself is reused.
     */
    private void renderRitual(JSONArray source) {
        if (source.length() == 0) {
            addLabel(items, "لا توجد خطوات متاحة في هذه الحزمة.", 17, false, ink(), 12);
            return;
        }
        // The stored step is passed through RitualJourney.stage again before the map and
        // renderStation index with it.
        step = RitualJourney.stage(step);
        journeyMap = new RitualJourneyView(activity, dark, senior, step, readMask, value -> {
            if (closed) return;
            step = RitualJourney.stage(value);
            save();
            journeyMap.setState(step, readMask);
            renderStation(source);
        });
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(-1, -2);
        mapParams.topMargin = dp(8); mapParams.bottomMargin = dp(6); items.addView(journeyMap, mapParams);
        addLabel(items, "ترتيب تعليمي للمناسك، وليس خريطة مكانية أو تتبعاً لأدائها.",
                12, false, muted(), 2);
        journeyDetail = panel(items);
        renderStation(source);
    }

    /**
     * Returns an empty object rather than null when no id matches. Callers can then read fields
     * with optString and test length() to see whether anything was found.
     */
    private JSONObject byId(JSONArray source, String id) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return new JSONObject();
    }

    /**
     * Redraws the detail panel for the current step: header ring, station title, picture and text,
     * full-entry and listen buttons, then the extras for that station, the read button and the
     * reset option. It uses journeyMap, so it runs only while the rituals view exists.
     */
    private void renderStation(JSONArray source) {
        if (closed || journeyDetail == null) return;
        if (readingRing != null) readingRing.setCount(RitualJourney.readCount(readMask),
                5);
        journeyDetail.removeAllViews();
        JSONObject content = byId(source, RitualJourney.contentId(step));
        addLabel(journeyDetail, Localization.format(activity, "المحطة %d من %d", step + 1, 5), 12, true, RafiqDesign.accent(dark), 0);
        addLabel(journeyDetail, RitualJourney.TITLES[step], senior ? 23 : 18, true, ink(), 5);
        LinearLayout visualRow = new LinearLayout(activity);
        // A vertical layout is used for senior mode, a font scale above 1.15, or a screen narrower
        // than 340 dp. The picture then spans the full width above the text instead of sitting 88
        // dp wide beside it.
        boolean compact = senior || activity.getResources().getConfiguration().fontScale > 1.15f
                || activity.getResources().getDisplayMetrics().widthPixels < dp(340);
        visualRow.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        visualRow.setGravity(Gravity.TOP);
        visualRow.setLayoutDirection(Localization.layoutDirection(activity));
        LinearLayout.LayoutParams visualRowParams = new LinearLayout.LayoutParams(-1, -2);
        visualRowParams.topMargin = dp(11);
        journeyDetail.addView(visualRow, visualRowParams);
        // Station 0 shows the ihram drawing for the current audience, station 1 "umrah-hero", and
        // every later station "rites-scene".
        String artName = step == 0 ? ("women".equals(audience) ? "ihram-women" : "ihram-men")
                : step == 1 ? "umrah-hero" : "rites-scene";
        ImageView art = RafiqDesign.illustration(activity, artName, senior ? 116 : 100);
        art.setScaleType(step == 0 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        art.setContentDescription(Localization.text(activity, "رسم توضيحي للمحطة المختارة"));
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(
                compact ? -1 : dp(88), dp(compact ? 132 : 108));
        artParams.setMarginEnd(dp(compact ? 0 : 12)); artParams.bottomMargin = dp(compact ? 10 : 0);
        visualRow.addView(art, artParams);
        TextView visualText = RafiqDesign.rawLabel(activity, content.optString("text"),
                senior ? 20 : 16, ink(), false);
        visualText.setMaxLines(senior ? 6 : 5); visualText.setEllipsize(TextUtils.TruncateAt.END);
        visualRow.addView(visualText, compact ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout actionsRow = new LinearLayout(activity);
        Button full = button("الشرح الكامل", () -> showEntry(content), false);
        Button speak = button("استمع للشرح", () -> {
            if (actions != null) actions.speak(content.optString("title") + ". " + content.optString("text"));
        }, false);
        actionsRow.addView(full, weighted()); actionsRow.addView(speak, weighted());
        journeyDetail.addView(actionsRow);
        RafiqDesign.enter(journeyDetail, 0, RafiqDesign.animations(activity));
        if (step == 0) appendButton(journeyDetail, "كيف ألبس الإحرام؟", () ->
                showSection("ihram"), true);
        // Station 1 gets the tawaf counter and station 2 the sai counter, each stored under its
        // own key.
        if (step == 1 || step == 2) counter(journeyDetail, step == 1 ? "tawaf" : "sai");
        // The dua button appears only when the id from RitualJourney.duaId matches an entry in the
        // duas section.
        JSONObject dua = byId(entries("duas"), RitualJourney.duaId(step));
        if (dua.length() > 0) {
            appendButton(journeyDetail, step == 0 ? "التلبية عند الإحرام" : "دعاء للتذكير",
                    () -> showDua(dua), false);
        }
        // The last station summarises how many of the five stations are read, and adds a note once
        // all are read.
        if (step == 4) {
            addLabel(journeyDetail, Localization.format(activity, "قرأت %d من %d محطات",
                    RitualJourney.readCount(readMask), 5),
                    14, true, ink(), 8);
            if (RitualJourney.allRead(readMask)) {
                addLabel(journeyDetail, "قرأت الدليل كاملاً. تقدر ترجع لأي خطوة في أي وقت.",
                        14, false, muted(), 4);
            }
        }
        // Four labels: on the last station, "back to start" when all are read or "save end of
        // reading" otherwise; elsewhere, a "continue" wording if this station is already read.
        Button hasRead = button(step == 4
                ? (RitualJourney.allRead(readMask) ? "العودة إلى أول محطة"
                : "حفظ ختام القراءة")
                : RitualJourney.read(readMask, step) ? "قرأت هذه المحطة — تابع"
                : "قرأت هذه المحطة",
                () -> {
            // On the last station with everything read, the button only jumps back to station 0
            // and leaves the mask as it is. Otherwise it marks the current station read, copies
            // the mask and the all-read flag into state, and advances: from station 2 it moves to
            // 3, while on station 4 it stays and shows a toast.
            if (step == 4 && RitualJourney.allRead(readMask)) {
                step = 0;
            } else {
                readMask = RitualJourney.markRead(readMask, step);
                set("journey_read_mask", readMask);
                set("read", RitualJourney.allRead(readMask));
                if (step < 4) step++;
                else Toast.makeText(activity, Localization.text(activity, "تم حفظ موضع قراءتك"), Toast.LENGTH_SHORT).show();
            }
            // Saves, updates the map, and redraws only the detail panel.
            save(); journeyMap.setState(step, readMask); renderStation(source);
        }, true);
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(-1, -2);
        doneParams.topMargin = dp(10);
        journeyDetail.addView(hasRead, doneParams);
        addLabel(journeyDetail, "هذا يحفظ قراءة الدليل فقط، ولا يؤكد أداء النسك.", 12, false, muted(), 7);
        // Without a LocalStore, save persists nothing, so the user is told that progress and
        // counters are not kept.
        if (local == null) addLabel(journeyDetail, "ادخل لحسابك لحفظ موضع القراءة والعدادات.", 12, false, muted(), 4);
        // Shown once anything is read. The reset clears step, mask and the "read" flag, but leaves
        // the "tawaf" and "sai" keys untouched.
        if (readMask != 0) appendButton(journeyDetail, "إعادة قراءة الدليل", () -> openedDialog = dialogBuilder()
                .setTitle(Localization.text(activity, "إعادة موضع القراءة؟"))
                .setMessage(Localization.text(activity, "تعود قراءة المحطات إلى البداية. عدّادا الطواف والسعي يبقيان كما هما."))
                .setNegativeButton(Localization.text(activity, "إلغاء"), null)
                .setPositiveButton(Localization.text(activity, "من الأول"), (d, w) -> {
                    step = 0; readMask = 0; set("journey_read_mask", 0); set("read", false);
                    save(); journeyMap.setState(step, readMask); renderStation(source);
                }).show(), false);
    }

    /**
     * The "general reminder" note is added only away from station 0, and the original-source
     * button only when the entry has a "url".
     */
    private void showDua(JSONObject dua) {
        LinearLayout body = column(); body.setPadding(dp(20), dp(12), dp(20), dp(16));
        addRawLabel(body, dua.optString("title"), 22, true, ink(), 0);
        addRawLabel(body, dua.optString("text"), senior ? 26 : 23, false, ink(), 12).setTextIsSelectable(true);
        if (step != 0) addLabel(body, "دعاء عام للتذكير؛ ليس دعاءً مخصصاً لكل شوط.",
                13, false, muted(), 10);
        addRawLabel(body, Localization.text(activity, "المصدر: ") + dua.optString("source"), 12, false, muted(), 10);
        appendButton(body, "استمع للدعاء", () -> {
            if (actions != null) actions.speak(dua.optString("text"));
        }, true);
        if (!dua.optString("url").isEmpty()) {
            appendButton(body, "المصدر الأصلي", () -> openSource(dua.optString("url")), false);
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(body);
        openedDialog = dialogBuilder().setTitle(Localization.text(activity, "ذكر ودعاء")).setView(scroll)
                .setPositiveButton(Localization.text(activity, "رجوع"), null).show();
    }

    /**
     * Adds a manual 0–7 counter stored in state under key ("tawaf" or "sai"). Each change applies
     * RitualProgress.add to the stored value and saves at once. refresh then redraws the number
     * and enables minus only above 0 and plus only below 7, so at 7 plus is disabled.
     */
    private void counter(LinearLayout parent, String key) {
        LinearLayout panel = column(); panel.setPadding(dp(11), dp(10), dp(11), dp(8));
        panel.setBackground(RafiqDesign.shape(activity, RafiqDesign.soft(dark), 15));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.topMargin = dp(10); parent.addView(panel, panelParams);
        addLabel(panel, t("tawaf".equals(key) ? "عداد الطواف" : "عداد السعي",
                "tawaf".equals(key) ? "Compteur du tawaf" : "Compteur du saï"),
                12, true, RafiqDesign.accent(dark), 0);
        LinearLayout controls = new LinearLayout(activity); controls.setGravity(Gravity.CENTER_VERTICAL);
        // The empty actions passed to button() are replaced by the click listeners set below,
        // because those listeners need refresh, which is defined after the buttons.
        Button minus = button("−", () -> {}, false), plus = button("+", () -> {}, true);
        minus.setContentDescription(Localization.text(activity, "تراجع شوط"));
        plus.setContentDescription(Localization.text(activity, "سجّلت شوطاً"));
        controls.addView(minus, new LinearLayout.LayoutParams(dp(senior ? 50 : 42), -2));
        android.widget.TextView value = addLabel(controls, "", senior ? 30 : 25, true, ink(), 0); value.setGravity(Gravity.CENTER);
        value.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // A polite live region lets screen readers announce the new count after each change.
        value.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        controls.addView(plus, new LinearLayout.LayoutParams(dp(senior ? 50 : 42), -2));
        panel.addView(controls);
        Runnable refresh = () -> {
            int count = RitualProgress.counter(state.optInt(key));
            value.setText(count + " / 7");
            value.setContentDescription(Localization.format(activity, "عدّادي اليدوي: %d من 7", count));
            minus.setEnabled(count > 0); plus.setEnabled(count < 7);
        };
        minus.setOnClickListener(v -> { set(key, RitualProgress.add(state.optInt(key), -1)); save(); refresh.run(); });
        plus.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            set(key, RitualProgress.add(state.optInt(key), 1)); save();
            refresh.run();
            value.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SELECTED);
        });
        refresh.run();
        addLabel(panel, "عدّاد يدوي للتذكير، ولا يستعمل GPS.", 12, false, muted(), 3);
        // Confirmed reset writes 0 under this counter's key only; the other counter and reading
        // progress are unchanged.
        Button reset = button("تصفير العداد", () -> openedDialog = dialogBuilder()
                .setTitle(Localization.text(activity, "تصفير العداد اليدوي؟"))
                .setMessage(Localization.text(activity, "يرجع هذا العداد فقط إلى صفر. استعمله كمساعدة شخصية للتذكير."))
                .setNegativeButton(Localization.text(activity, "إلغاء"), null)
                .setPositiveButton(Localization.text(activity, "تصفير"), (d, w) -> { set(key, 0); save(); refresh.run(); }).show(), false);
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-2, -2);
        resetParams.gravity = Gravity.END; resetParams.topMargin = dp(4); panel.addView(reset, resetParams);
    }

    /**
     * Shows an entry in a scrollable dialog using the same layout as the inline guide, with the
     * places extras enabled.
     */
    private void showEntry(JSONObject entry) {
        LinearLayout body = column(); body.setPadding(dp(20), dp(16), dp(20), dp(20));
        body.setLayoutDirection(Localization.layoutDirection(activity));
        entryText(body, entry, false);
        ScrollView scroll = new ScrollView(activity); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        openedDialog = dialogBuilder().setTitle(Localization.text(activity, "الشرح الكامل")).setView(scroll)
                .setPositiveButton(Localization.text(activity, "رجوع للقائمة"), null).show();
    }

    /**
     * Fills body with an illustration, the title, selectable text, an optional collapsible detail,
     * the source, and a listen button. For places entries outside the embedded ihram guide it also
     * adds photos and a map button. The original-source link comes last whenever "url" is set.
     */
    private void entryText(LinearLayout body, JSONObject entry, boolean embeddedGuide) {
        String art = entry.optString("image");
        // Only entries in the rituals section get a fallback picture when they have no "image":
        // "umrah-hero" for the "ihram" entry and "rites-scene" for all others.
        if (art.isEmpty() && "rituals".equals(section)) {
            art = "ihram".equals(entry.optString("id")) ? "umrah-hero" : "rites-scene";
        }
        if (!art.isEmpty()) illustration(body, art, entry.optString("title"), senior ? 190 : 170);
        addRawLabel(body, entry.optString("title"), 21, true, ink(), 0);
        addRawLabel(body, entry.optString("text"), senior ? 22 : 18, false, ink(), 14).setTextIsSelectable(true);
        // The detail starts hidden. Each tap flips its visibility and swaps the button text and
        // description to match.
        if (!entry.optString("detail").isEmpty()) {
            android.widget.TextView detail = addRawLabel(body, entry.optString("detail"),
                    17, false, ink(), 12);
            detail.setVisibility(View.GONE);
            Button toggle = button("اشرحلي أكثر", () -> {}, false);
            toggle.setOnClickListener(v -> {
                boolean open = detail.getVisibility() != View.VISIBLE;
                detail.setVisibility(open ? View.VISIBLE : View.GONE);
                toggle.setText(Localization.text(activity,
                        open ? "إخفاء التفاصيل" : "اشرحلي أكثر"));
                toggle.setContentDescription(Localization.text(activity, open
                        ? "إخفاء تفاصيل الإرشاد" : "عرض تفاصيل الإرشاد"));
            });
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = dp(10); body.addView(toggle, detailParams);
        }
        String source = entry.optString("source");
        if (!source.isEmpty()) {
            addRawLabel(body, Localization.text(activity, "المصدر: ") + source, 13, false, muted(), 12);
        }
        // Speech reads the title and text, and adds the detail when one exists, even if it is
        // collapsed.
        appendButton(body, "استمع لهذا الإرشاد", () -> {
            if (actions != null) actions.speak(entry.optString("title") + ". " + entry.optString("text")
                    + (entry.optString("detail").isEmpty() ? "" : ". " + entry.optString("detail")));
        }, true);
        if (!embeddedGuide && "places".equals(section)) {
            String imageAsset = entry.optString("image_asset");
            if (!imageAsset.isEmpty()) {
                // A missing or unreadable image asset is skipped quietly, and the rest of the
                // entry still renders.
                try (InputStream stream = activity.getAssets().open(imageAsset)) {
                    ImageView image = new ImageView(activity);
                    image.setImageBitmap(BitmapFactory.decodeStream(stream));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setContentDescription(entry.optString("title"));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(170));
                    p.topMargin = dp(12); body.addView(image, p);
                } catch (Exception ignored) {}
            }
            PlacePhotos.attach(activity, entry, body, ink());
            // NaN defaults stand for missing coordinates and go through PlatformFeatures.valid,
            // which decides whether the map button is shown.
            double latitude = entry.optDouble("lat", Double.NaN);
            double longitude = entry.optDouble("lng", Double.NaN);
            if (PlatformFeatures.valid(latitude, longitude)) {
                appendButton(body, "عرض الوجهة داخل رفيق", () -> {
                    if (actions != null) actions.map(latitude, longitude, entry.optString("title"));
                }, false);
            }
        }
        if (!entry.optString("url").isEmpty()) {
            appendButton(body, "المصدر الأصلي", () -> openSource(entry.optString("url")), false);
        }
    }

    /**
     * Adds the first readable illustration found under illustrations/<key> with a webp, png or jpg
     * extension, plus a caption and tap-to-enlarge. It adds nothing if none decodes.
     */
    private void illustration(LinearLayout parent, String key, String title, int heightDp) {
        // Only lowercase letters, digits and hyphens are accepted, so a key cannot add path
        // separators or dots to the asset path.
        if (!key.matches("[a-z0-9-]+")) return;
        for (String extension : new String[]{"webp", "png", "jpg"}) {
            String asset = "illustrations/" + key + "." + extension;
            try {
                // First pass reads only the image size; images with no size, or wider or taller
                // than 16,000 pixels, are skipped.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = activity.getAssets().open(asset)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16_000
                        || bounds.outHeight > 16_000) continue;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the larger side fits within 1280 pixels. For a
                // 4000×3000 image: 4000 > 1280 at 1, 2000 > 1280 at 2, and 1000 fits at 4, so it
                // decodes at about 1000×750.
                while (Math.max(bounds.outWidth / options.inSampleSize,
                        bounds.outHeight / options.inSampleSize) > 1280) {
                    options.inSampleSize *= 2;
                }
                // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap;
                try (InputStream input = activity.getAssets().open(asset)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null) continue;
                ImageView image = new ImageView(activity); image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setAdjustViewBounds(true);
                image.setContentDescription(Localization.text(activity, "رسم توضيحي: ") + title);
                Localization.keepSource(image);
                image.setBackground(RafiqDesign.shape(activity, RafiqDesign.soft(dark), 17));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(heightDp));
                params.bottomMargin = dp(14); parent.addView(image, params);
                addLabel(parent, "رسم تعليمي مولّد رقمياً · اضغط لتكبيره", 12, false, muted(), 0);
                image.setFocusable(true);
                // The enlarged dialog reuses the already decoded bitmap rather than reading the
                // asset again.
                image.setOnClickListener(v -> {
                    ImageView enlarged = new ImageView(activity);
                    enlarged.setImageBitmap(bitmap);
                    enlarged.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    enlarged.setContentDescription(Localization.text(activity, "رسم توضيحي مكبّر: ") + title);
                    Localization.keepSource(enlarged);
                    dialogBuilder().setTitle(title).setView(enlarged)
                            .setPositiveButton(Localization.text(activity, "رجوع"), null).show();
                });
                // Stops at the first extension that decodes; any exception moves on to the next
                // one.
                return;
            } catch (Exception ignored) {
                // Try the next supported extension.
            }
        }
    }

    /**
     * Back handling, in order: dismiss the open dialog, return from any other section to rituals,
     * then clear a non-empty search. Returns false only when none of these apply, letting the host
     * handle back.
     */
    boolean handleBack() {
        if (openedDialog != null && openedDialog.isShowing()) {
            openedDialog.dismiss(); openedDialog = null; return true;
        }
        if (closed) return false;
        if (!"rituals".equals(section)) { showSection("rituals"); return true; }
        if (search != null && search.length() > 0) { search.setText(""); return true; }
        return false;
    }

    /**
     * Saves before marking closed, then stops the timer. It dismisses every tracked dialog,
     * detaches the shell and drops view references, so later calls and clicks do nothing.
     */
    void close() {
        if (closed) return;
        save();
        pause();
        closed = true;
        // Iterates over a copy, because each dialog's dismiss listener removes it from dialogs.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialogs.clear();
        openedDialog = null;
        if (shell != null) host.removeView(shell);
        journeyMap = null;
        journeyDetail = null;
        readingRing = null;
        items = null;
        shell = null;
    }

    /**
     * Every dialog shown through this builder is styled, added to dialogs and made the
     * openedDialog. When one is dismissed it is removed, and if it was the open one, the most
     * recently added remaining dialog takes its place, or none.
     */
    private AlertDialog.Builder dialogBuilder() {
        return new AlertDialog.Builder(activity) {
            @Override public AlertDialog show() {
                AlertDialog dialog = super.show();
                RafiqDesign.polish(dialog, dark);
                dialogs.add(dialog);
                openedDialog = dialog;
                dialog.setOnDismissListener(done -> {
                    dialogs.remove(dialog);
                    if (openedDialog == dialog) {
                        openedDialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
                    }
                });
                return dialog;
            }
        };
    }

    /**
     * Opens only https URLs that have a host and no user info. Anything else, a parse failure, or
     * no activity to handle the intent shows a toast instead.
     */
    private void openSource(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) {
                throw new IllegalArgumentException();
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(activity, Localization.text(activity,
                    "تعذّر فتح المصدر. اسم المصدر ظاهر في البطاقة."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes one state field and ignores failures, so a rejected value (such as NaN) leaves the
     * old one in place.
     */
    private void set(String name, Object value) { try { state.put(name, value); } catch (Exception ignored) {} }
    /**
     * Copies step and readMask into state before persisting, so those two are current after every
     * save; without a store, save only updates memory.
     */
    private void save() {
        set("step", step); set("journey_read_mask", readMask);
        try { if (local != null) local.put(STATE, state, STATE_TTL); } catch (Exception ignored) {}
    }
    private int dp(int value) { return RafiqDesign.dp(activity, value); }
    private int ink() { return RafiqDesign.ink(dark); }
    private int muted() { return RafiqDesign.muted(dark); }
    private int card() { return RafiqDesign.surface(dark); }
    /**
     * Unknown ids fall back to the first label.
     */
    private String label(String area) { for (int i = 0; i < SECTIONS.length; i++) if (SECTIONS[i].equals(area)) return LABELS[i]; return LABELS[0]; }
    private LinearLayout column() { LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL); return out; }
    /**
     * A padded, bordered card column appended to parent and returned for filling.
     */
    private LinearLayout panel(LinearLayout parent) { LinearLayout out = column(); out.setPadding(dp(14), dp(14), dp(14), dp(14)); out.setBackground(RafiqDesign.border(activity, card(), RafiqDesign.stroke(dark), 20)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(9); p.bottomMargin = dp(3); parent.addView(out, p); out.setElevation(0); return out; }
    /**
     * Senior mode adds 3 sp to sizes below 23, so 20 becomes 23 and 23 stays 23. addLabel goes
     * through RafiqDesign.label and addRawLabel through RafiqDesign.rawLabel.
     */
    private android.widget.TextView addLabel(LinearLayout parent, String value, int size, boolean bold, int color, int top) { android.widget.TextView view = RafiqDesign.label(activity, value, size + (senior && size < 23 ? 3 : 0), color, bold); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(top); parent.addView(view, p); return view; }
    private android.widget.TextView addRawLabel(LinearLayout parent, String value, int size, boolean bold, int color, int top) { android.widget.TextView view = RafiqDesign.rawLabel(activity, value, size + (senior && size < 23 ? 3 : 0), color, bold); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(top); parent.addView(view, p); return view; }
    /**
     * Builds a styled button whose text and description pass through Localization.text. Primary
     * buttons are filled; others are bordered.
     */
    private Button button(String value, Runnable action, boolean primary) {
        Button out = new Button(activity); out.setAllCaps(false);
        out.setText(Localization.text(activity, value));
        out.setTextSize(senior ? 17 : 13);
        out.setTypeface(RafiqDesign.font(true));
        out.setTextColor(primary ? (dark ? 0xff363b30 : 0xffffffff) : ink());
        out.setMinWidth(0); out.setMinimumWidth(0); out.setMinHeight(0);
        out.setMinimumHeight(dp(senior ? 52 : 38));
        out.setIncludeFontPadding(false);
        out.setPadding(dp(10), dp(senior ? 8 : 5), dp(10), dp(senior ? 8 : 5));
        out.setMaxLines(2);
        out.setStateListAnimator(null);
        out.setElevation(0);
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22b88a40),
                primary ? RafiqDesign.shape(activity,
                        dark ? 0xffe4c58e : 0xff363b30,
                        16) : RafiqDesign.border(
                activity, RafiqDesign.soft(dark), RafiqDesign.stroke(dark), 16), null));
        out.setContentDescription(Localization.text(activity, value));
        // Clicks after close are ignored, so stale buttons cannot change state.
        out.setOnClickListener(v -> { if (!closed) action.run(); });
        RafiqDesign.touch(out, RafiqDesign.animations(activity));
        return out;
    }
    /**
     * Returns the French string when the app is in French, and the Arabic string otherwise.
     */
    private String t(String ar, String fr) { return Localization.isFrench(activity) ? fr : ar; }
    private void appendButton(LinearLayout parent, String value, Runnable action, boolean primary) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(7); parent.addView(button(value, action, primary), p); }
    /**
     * Layout params that give each button in a row an equal share of the width.
     */
    private LinearLayout.LayoutParams weighted() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(3), dp(4), dp(3), dp(4)); return p; }
}

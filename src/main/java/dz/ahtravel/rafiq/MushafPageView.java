/*
 * Lays out one mushaf page as a vertical right-to-left column: a header with surah names and the
 * juz range, an ornament, and one justified paragraph per run of same-chapter verses, each verse
 * followed by a numbered marker and each verse 1 preceded by a banner. An ornament and the page
 * number close the column. onDraw adds a double rounded frame. dispatchTouchEvent turns horizontal
 * swipes into calls to the next or previous runnable, dragging the page along unless reduced
 * motion is set.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MushafPageView extends LinearLayout {
    private final boolean dark;
    private final int gold;
    private final int ink;
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable next;
    private final Runnable previous;
    private float downX;
    private float downY;
    private long downAt;
    private boolean pagingBlocked;

    MushafPageView(Context context, QuranCorpus corpus, MushafPageMap map, String[] names, int page,
                   int ayahSize, Typeface quranFont, boolean dark, Runnable next, Runnable previous) {
        super(context);
        this.dark = dark;
        this.next = next;
        this.previous = previous;
        gold = dark ? 0xFFCBB678 : 0xFF80652D;
        ink = dark ? 0xFFEEE9D4 : 0xFF172B23;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dp(23), dp(16), dp(23), dp(16));
        // LinearLayout skips onDraw by default; without this the frame drawn in onDraw would never
        // appear.
        setWillNotDraw(false);
        setBackgroundColor(dark ? 0xFF2A251A : 0xFFFFFCF0);
        setMinimumHeight(dp(490));
        Localization.keepSource(this);

        int[] start = map.reference(map.start(page));
        int[] end = map.reference(map.end(page) - 1);
        // Shows one juz number, or a range when the page crosses a juz boundary; for example, a
        // first verse in juz 2 and a last verse in juz 3 give 2–3 in converted digits.
        String juz = digits(map.juzFor(page)) + (map.juzFor(page) == map.lastJuzFor(page) ? "" : "–" + digits(map.lastJuzFor(page)));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Only the first and last chapters on the page are named. names is indexed by chapter - 1,
        // so it must cover every chapter number that can occur.
        TextView surah = raw(names[start[0] - 1] + (start[0] == end[0] ? "" : " – " + names[end[0] - 1]), 16, true);
        header.addView(surah, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView juzLabel = raw("الجزء " + juz, 14, false);
        juzLabel.setTextColor(gold);
        header.addView(juzLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(header, new LinearLayout.LayoutParams(-1, -2));
        addView(new Ornament(context), new LinearLayout.LayoutParams(-1, dp(22)));

        int first = map.start(page);
        int last = map.end(page);
        // The outer loop starts one paragraph per chapter while first walks the page's half-open
        // range of global indices.
        while (first < last) {
            int[] reference = map.reference(first);
            int chapter = reference[0];
            // A banner appears only when the run begins at verse 1, so a page that opens
            // mid-chapter shows none.
            if (reference[1] == 1) banner(names[chapter - 1]);
            SpannableStringBuilder text = new SpannableStringBuilder();
            while (first < last) {
                int[] current = map.reference(first);
                // Stops at a chapter change so the outer loop can start a new paragraph. The first
                // pass always matches, so first advances and the outer loop is sure to end.
                if (current[0] != chapter) break;
                if (text.length() > 0) text.append(' ');
                text.append(corpus.ayah(current[0], current[1])).append(' ');
                int markStart = text.length();
                text.append('﴿').append(digits(current[1])).append('﴾');
                // Both spans cover only the bracketed number, coloring it gold and shrinking it to
                // 68% of the verse text size.
                text.setSpan(new ForegroundColorSpan(gold), markStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.68f), markStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                first++;
            }
            TextView body = raw("", ayahSize, false);
            body.setTypeface(quranFont);
            body.setText(text);
            body.setIncludeFontPadding(true);
            body.setLineSpacing(dp(4), 1.28f);
            body.setTextIsSelectable(true);
            body.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            body.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
            body.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(6);
            params.bottomMargin = dp(9);
            addView(body, params);
        }
        addView(new View(context), new LinearLayout.LayoutParams(1, dp(18)));
        addView(new Ornament(context), new LinearLayout.LayoutParams(-1, dp(20)));
        TextView footer = raw(digits(page), 18, true);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(gold);
        addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // The spoken description passes the numbers as plain integers and appends the last juz
        // without digits().
        setContentDescription(Localization.format(context,
                "المصحف النصي، الصفحة %d من 604، الجزء %d", page, map.juzFor(page))
                + (map.juzFor(page) == map.lastJuzFor(page) ? "" : "–" + map.lastJuzFor(page)));
    }

    /**
     * While blocked, dispatchTouchEvent consumes every event before children see it, so neither
     * swipes nor text selection work.
     */
    void setPagingBlocked(boolean blocked) {
        pagingBlocked = blocked;
    }

    private void banner(String surah) {
        TextView banner = raw("سُورَةُ " + surah, 23, true);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(gold);
        banner.setPadding(dp(7), dp(10), dp(7), dp(10));
        banner.setBackground(RafiqDesign.border(getContext(), dark ? 0xFF3B3324 : 0xFFF4EDD9, gold, 9f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        params.bottomMargin = dp(12);
        addView(banner, params);
    }

    private TextView raw(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ink);
        view.setTypeface(Typeface.create("serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT);
        view.setIncludeFontPadding(true);
        Localization.keepSource(view);
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = dp(5);
        border.setColor(gold);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dp(1));
        canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, dp(12), dp(12), border);
        // The inner frame reuses the same paint at alpha 100; full opacity is then restored for
        // the next pass.
        border.setAlpha(100);
        canvas.drawRoundRect(dp(10), dp(10), getWidth() - dp(10), getHeight() - dp(10), dp(8), dp(8), border);
        border.setAlpha(255);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pagingBlocked) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            animate().cancel();
            downX = event.getX();
            downY = event.getY();
            downAt = SystemClock.uptimeMillis();
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // Drag feedback starts once horizontal travel passes 22dp and exceeds 1.6 times the
        // vertical travel. For example, dx 30dp with dy 15dp qualifies, since 30 > 24.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(dx) > dp(22)
                && Math.abs(dx) > Math.abs(dy) * 1.6f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
            // Requires the context to be an Activity. reduced_motion is read from that activity's
            // own preferences on every qualifying move.
            SharedPreferences settings = ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE);
            if (!settings.getBoolean("reduced_motion", false)) {
                // Moves the page by 45% of the finger travel, clamped to 35% of the width. On a
                // 1000px view, dx 400 gives 180 and dx 1000 gives 350.
                setTranslationX(Math.max(-getWidth() * .35f, Math.min(getWidth() * .35f, dx * .45f)));
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && SystemClock.uptimeMillis() - downAt < 850 && Math.abs(dx) > dp(70) && Math.abs(dx) > Math.abs(dy) * 1.6f) {
            // Children get a cancel copy so pending clicks or selections are dropped. The copy is
            // recycled because obtain took it from the pool.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // A rightward swipe (positive dx) runs next and a leftward one runs previous. The up
            // event itself never reaches the children.
            Runnable action = dx > 0 ? next : previous;
            if (action != null) action.run();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Any other gesture end slides the page back to offset 0 and full opacity over 140ms.
            animate().translationX(0).alpha(1f).setDuration(140).start();
        }
        return super.dispatchTouchEvent(event);
    }

    static String digits(int value) {
        StringBuilder out = new StringBuilder();
        for (char character : String.valueOf(value).toCharArray()) {
            // Each ASCII digit is shifted up by 1584 code points, and other characters such as a
            // minus sign are kept; for example, '7' (55) becomes char 1639.
            out.append(character >= '0' && character <= '9' ? (char) (character + 1584) : character);
        }
        return out.toString();
    }

    /**
     * A divider drawn as two horizontal lines with a gap in the middle that holds an outlined
     * diamond; it is hidden from accessibility services.
     */
    private final class Ornament extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ornament(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = dp(5);
            paint.setColor(gold);
            paint.setStrokeWidth(dp(1));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(dp(4), cy, cx - dp(14), cy, paint);
            canvas.drawLine(cx + dp(14), cy, getWidth() - dp(4), cy, paint);
            Path diamond = new Path();
            diamond.moveTo(cx, cy - radius);
            diamond.lineTo(cx + radius, cy);
            diamond.lineTo(cx, cy + radius);
            diamond.lineTo(cx - radius, cy);
            diamond.close();
            canvas.drawPath(diamond, paint);
        }
    }

    private int dp(int value) {
        return RafiqDesign.dp(getContext(), value);
    }
}

/*
 * Draws a card with a five-stage guide: a heading showing how many stages are read, five tappable
 * rows, and a progress bar painted along the bottom. The constructor builds the heading and rows,
 * then calls setState, which recolors badges, labels and row backgrounds from the selected stage
 * and the read mask. onMeasure picks either a horizontal rail of five equal columns or a vertical
 * list and reshapes the rows through arrange. onLayout then places them, and onDraw paints the bar
 * and, in list mode, connector lines. A tap only notifies the Listener; the highlighted row
 * changes only when setState is called again.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Five stations of the Umrah guide, shown as an instructional reading order rather than a spatial map.
 * The heading progress belongs to reading history, not to the active ritual step.
 */
final class RitualJourneyView extends ViewGroup {
    /**
     * Receives the zero-based index of the tapped row.
     */
    interface Listener { void selected(int stage); }

    private final Listener listener;
    private final boolean dark;
    private final boolean senior;
    /**
     * Parallel arrays indexed by stage; arrange relies on each row holding badge, label and
     * chevron as children 0, 1 and 2.
     */
    private final LinearLayout[] nodes = new LinearLayout[5];
    private final TextView[] badges = new TextView[5];
    private final TextView[] labels = new TextView[5];
    private final LinearLayout heading;
    private final TextView progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selected;
    /**
     * Stored after RitualJourney.mask normalizes it; onDraw reads it for the bar length and
     * connector colors.
     */
    private int readMask;
    /**
     * rail is rewritten on every measure pass and read by onLayout and onDraw.
     */
    private boolean rail;
    /**
     * Null until the first arrange call, so the first pass always applies row settings; later
     * passes skip them unless the mode flips.
     */
    private Boolean arrangedHorizontal;

    RitualJourneyView(Context context, boolean dark, boolean senior, int selected, int readMask, Listener listener) {
        super(context);
        this.dark = dark;
        this.senior = senior;
        this.listener = listener;
        // ViewGroup skips onDraw by default; without this the progress bar and connectors would
        // never paint.
        setWillNotDraw(false);
        setClipToPadding(false);
        setPadding(dp(8), dp(8), dp(8), dp(8));
        setLayoutDirection(Localization.layoutDirection(context));
        setBackground(RafiqDesign.border(context, RafiqDesign.surface(dark), RafiqDesign.stroke(dark), 21));
        setContentDescription(tr("محطات دليل العمرة. اختر محطة لقراءة شرحها. هذا ترتيب تعليمي وليس خريطة مكانية."));

        heading = new LinearLayout(context);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(9), dp(1), dp(9), dp(5));
        heading.addView(RafiqDesign.label(context, Localization.isFrench(context) ? "Lecture du guide" : "قراءة الدليل",
                senior ? 14 : 12, RafiqDesign.muted(dark), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progress = RafiqDesign.rawLabel(context, "", senior ? 14 : 12, RafiqDesign.accent(dark), true);
        // Forced left-to-right so the "n / 5" count keeps its order inside an Arabic right-to-left
        // heading.
        progress.setTextDirection(View.TEXT_DIRECTION_LTR);
        progress.setGravity(Gravity.CENTER);
        heading.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(heading);

        for (int i = 0; i < nodes.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(9), dp(4), dp(9), dp(4));
            row.setMinimumHeight(dp(senior ? 52 : 40));

            TextView badge = RafiqDesign.label(context, Integer.toString(i + 1), senior ? 16 : 14, Color.WHITE, true);
            badge.setGravity(Gravity.CENTER);
            badge.setIncludeFontPadding(false);
            row.addView(badge, new LinearLayout.LayoutParams(dp(senior ? 34 : 28), dp(senior ? 34 : 28)));
            TextView label = RafiqDesign.label(context, RitualJourney.TITLES[i], senior ? 17 : 14, RafiqDesign.ink(dark), true);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelParams.setMarginStart(dp(11));
            labelParams.setMarginEnd(dp(6));
            row.addView(label, labelParams);
            View chevron = new RafiqDesign.Icon(context, "arrow", RafiqDesign.muted(dark));
            row.addView(chevron, new LinearLayout.LayoutParams(dp(15), dp(18)));
            row.setFocusable(true);
            row.setClickable(true);
            // Rows report themselves as buttons so screen readers announce them as actionable.
            row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
            final int stage = i;
            row.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (this.listener != null) this.listener.selected(stage);
            });
            addView(row);
            nodes[i] = row;
            badges[i] = badge;
            labels[i] = label;
        }
        // Routes the constructor arguments through the same clamping and styling as later updates.
        setState(selected, readMask);
    }

    private int dp(float value) { return RafiqDesign.dp(getContext(), value); }

    private String tr(String arabic) { return Localization.text(getContext(), arabic); }

    /**
     * Stage and mask are normalized first, so out-of-range input is tolerated. For each row the
     * active state wins over read for the fill color. The badge text follows only the read flag:
     * if stage 2 is both selected and read, it shows the active fill with a check mark.
     */
    void setState(int stage, int readMask) {
        selected = RitualJourney.stage(stage);
        this.readMask = RitualJourney.mask(readMask);
        int count = RitualJourney.readCount(this.readMask);
        progress.setText(count + " / 5");
        for (int i = 0; i < nodes.length; i++) {
            boolean active = i == selected;
            boolean done = RitualJourney.read(this.readMask, i);
            nodes[i].setSelected(active);
            int fill = active ? (dark ? 0xffE4C58E : 0xff363B30)
                    : done ? (dark ? 0xff5A9B84 : 0xff6D5E41) : RafiqDesign.soft(dark);
            badges[i].setText(done ? "✓" : Integer.toString(i + 1));
            // In dark mode the active fill is a light gold, so its text uses the dark tone; other
            // active or read badges use white, and unread ones use muted.
            badges[i].setTextColor(active && dark ? 0xff363B30 : (active || done ? Color.WHITE : RafiqDesign.muted(dark)));
            badges[i].setBackground(RafiqDesign.shape(getContext(), fill, 30));
            labels[i].setTextColor(active ? RafiqDesign.accent(dark) : RafiqDesign.ink(dark));
            // A new ripple background is built for every row on each call; only the active row
            // gets a bordered soft fill.
            nodes[i].setBackground(new RippleDrawable(ColorStateList.valueOf(0x22B88A40),
                    active ? RafiqDesign.border(getContext(), RafiqDesign.soft(dark), dark ? 0xff857351 : 0xffDAC6A3, 16)
                            : RafiqDesign.shape(getContext(), Color.TRANSPARENT, 16), null));
            nodes[i].setContentDescription(tr(RitualJourney.TITLES[i]) + ". "
                    + tr(active ? "المحطة المختارة" : "اختر هذه المحطة") + ". "
                    + tr(done ? "سجلت قراءة هذه الخطوة" : "لم تسجل قراءة هذه الخطوة"));
        }
        // onDraw depends on readMask, so the bar and connectors must be repainted.
        invalidate();
    }

    /**
     * Rail mode stacks the badge above a centered label, hides the chevron and raises the minimum
     * height to 78dp. List mode restores the side-by-side row.
     */
    private void arrange(boolean railMode) {
        rail = railMode;
        if (arrangedHorizontal != null && arrangedHorizontal == railMode) return;
        arrangedHorizontal = railMode;
        for (int i = 0; i < nodes.length; i++) {
            LinearLayout row = nodes[i];
            row.setOrientation(railMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(railMode ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
            row.setPadding(dp(railMode ? 3 : 9), dp(railMode ? 8 : 5), dp(railMode ? 3 : 9), dp(railMode ? 8 : 5));
            row.setMinimumHeight(dp(railMode ? 78 : senior ? 56 : 40));
            TextView label = labels[i];
            // The list-mode non-senior size of 13 replaces the 14 set in the constructor once
            // arrange first runs.
            label.setTextSize(railMode ? 11 : senior ? 17 : 13);
            label.setMaxLines(railMode ? 3 : 2);
            label.setGravity(railMode ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = railMode
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelParams.setMarginStart(dp(railMode ? 0 : 11));
            labelParams.setMarginEnd(dp(railMode ? 0 : 6));
            labelParams.topMargin = dp(railMode ? 7 : 0);
            label.setLayoutParams(labelParams);
            row.getChildAt(2).setVisibility(railMode ? GONE : VISIBLE);
        }
    }

    @Override protected void onMeasure(int widthMeasure, int heightMeasure) {
        // Falls back to 340dp when the parent leaves the width unconstrained.
        int width = resolveSize(dp(340), widthMeasure);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int height = getPaddingTop() + getPaddingBottom();
        // Text-heavy cards become a one-column stepper at large system font sizes,
        // preserving readable Arabic/French labels instead of compressing them.
        boolean horizontal = !senior && getResources().getConfiguration().fontScale <= 1.15f && contentWidth >= dp(250);
        // Called before any child is measured, so the chosen orientation applies to this same
        // pass.
        arrange(horizontal);
        heading.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        height += heading.getMeasuredHeight() + dp(7);
        // Five columns share the width minus four 4dp gaps. At density 1, a 320px content width
        // gives (320 − 16) / 5 = 60px per column, with a floor of 1.
        int itemWidth = horizontal ? Math.max(1, (contentWidth - dp(4) * (nodes.length - 1)) / nodes.length) : contentWidth;
        int rowHeight = 0;
        for (LinearLayout row : nodes) {
            row.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int measured = row.getMeasuredHeight();
            if (horizontal) rowHeight = Math.max(rowHeight, measured);
            else height += measured + dp(2);
        }
        // Second pass forces every column to the tallest one, so the rail's rows line up.
        if (horizontal) {
            for (LinearLayout row : nodes)
                row.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            height += rowHeight;
        }
        // Leaves room for the progress bar that onDraw paints 9dp above the bottom edge.
        height += dp(10);
        setMeasuredDimension(width, resolveSize(height, heightMeasure));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        heading.layout(x, y, x + contentWidth, y + heading.getMeasuredHeight());
        y += heading.getMeasuredHeight() + dp(7);
        // Column i starts i × (column width + 4dp) from the start edge. In right-to-left layouts
        // this is measured from the right padding, so stage 0 sits at the right.
        if (rail) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int i = 0; i < nodes.length; i++) {
                LinearLayout row = nodes[i];
                int offset = i * (row.getMeasuredWidth() + dp(4));
                int childLeft = rtl ? (getWidth() - getPaddingRight() - offset - row.getMeasuredWidth()) : (x + offset);
                row.layout(childLeft, y, childLeft + row.getMeasuredWidth(), y + row.getMeasuredHeight());
            }
            return;
        }
        // List mode stacks full-width rows with a 2dp gap, matching the heights summed in
        // onMeasure.
        for (LinearLayout row : nodes) {
            row.layout(x, y, x + contentWidth, y + row.getMeasuredHeight());
            y += row.getMeasuredHeight() + dp(2);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // The track spans the content width inset by 8dp on each side.
        float left = getPaddingLeft() + dp(8);
        float right = getWidth() - getPaddingRight() - dp(8);
        float y = getHeight() - dp(9);
        // The fill covers readCount / 5 of the track; two read stages give 0.4. In right-to-left
        // layouts it grows from the right end.
        float fraction = RitualJourney.readCount(readMask) / 5f;
        paint.setColor(RafiqDesign.soft(dark));
        canvas.drawRoundRect(left, y, right, y + dp(3), dp(2), dp(2), paint);
        paint.setColor(dark ? 0xffE4C58E : 0xffA38B5F);
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL)
            canvas.drawRoundRect(right - (right - left) * fraction, y, right, y + dp(3), dp(2), dp(2), paint);
        else canvas.drawRoundRect(left, y, left + (right - left) * fraction, y + dp(3), dp(2), dp(2), paint);
        // Connector lines only make sense for the vertical list.
        if (rail) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The x position is chosen by language rather than layout direction. It sits at the badge
        // center: padding, plus the 9dp row padding, plus half the badge width (14dp of 28, or
        // 17dp of 34 for senior).
        float lineX = Localization.isFrench(getContext())
                ? getPaddingLeft() + dp(9) + dp(senior ? 17 : 14)
                : getWidth() - getPaddingRight() - dp(9) - dp(senior ? 17 : 14);
        for (int i = 0; i < nodes.length - 1; i++) {
            // A segment is highlighted only when the stages at both of its ends are read.
            boolean linked = RitualJourney.read(readMask, i) && RitualJourney.read(readMask, i + 1);
            paint.setColor(linked ? 0xff95876B : RafiqDesign.stroke(dark));
            // Each line starts half a badge below the row's center and ends half a badge above the
            // next row's center, so it runs between badges rather than through them.
            float startY = nodes[i].getTop() + nodes[i].getHeight() / 2f + dp(senior ? 17 : 14);
            float endY = nodes[i + 1].getTop() + nodes[i + 1].getHeight() / 2f - dp(senior ? 17 : 14);
            canvas.drawLine(lineX, startY, lineX, endY, paint);
        }
    }
}

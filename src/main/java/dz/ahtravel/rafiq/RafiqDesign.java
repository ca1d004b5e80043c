/*
 * Supplies the app's shared look: palette colors, font loading, custom-drawn views and static
 * factories that build and style labels, buttons, cards, the hero header, illustrations and
 * dialogs. Fonts come from initialize, which label, button, polish and ReadingRing call first;
 * until it runs, font() returns system sans-serif. Motion is gated by animations(), which walks
 * the context up to its Activity, reads the "reduced_motion" preference there and combines it with
 * the system animator setting. Atmosphere and BrandLogo start and stop themselves on attach,
 * detach and visibility changes, while stop and resume do the same across a whole view tree.
 * Localization supplies translated text, layout direction and the French mirroring of arrow icons.
 */
package dz.ahtravel.rafiq;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

/**
 * Holds only static members and nested view classes, so callers use it as a toolkit and never need
 * an instance.
 */
final class RafiqDesign {
    /**
     * Opaque ARGB palette values (alpha byte FF). INK, MUTED, ICON_GOLD and BLUE also serve as the
     * light-mode results of ink, muted, iconInk and accent below.
     */
    static final int NAVY = 0xFF363B30;
    static final int BLUE = 0xFF75664D;
    static final int GOLD = 0xFFA38B5F;
    static final int INK = 0xFF2D2A23;
    static final int MUTED = 0xFF79756E;
    static final int PAPER = 0xFFF8F7F4;
    static final int ICON_GOLD = 0xFF8A7651;
    static final int ICON_GOLD_LIGHT = 0xFFD7C8AC;
    static final int ICON_CHARCOAL = 0xFF625E57;
    /**
     * Set once by initialize and never cleared, so later calls with a different context do not
     * reload fonts.
     */
    private static boolean fontsInitialized;
    /**
     * Both stay null until initialize runs; brandFont checks for that null and falls back to
     * font().
     */
    private static Typeface regularFont;
    private static Typeface semiboldFont;

    /**
     * Defaults to system sans-serif so that font() returns a usable typeface even before
     * initialize has run; initialize later replaces both fields.
     */
    private static Typeface uiRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * API 28 added Typeface.create(family, weight, italic), which allows a true 600 weight; older
     * devices fall back to the BOLD style.
     */
    private static Typeface uiSemibold = Build.VERSION.SDK_INT >= 28
            ? Typeface.create(uiRegular, 600, false)
            : Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * Synchronized and guarded by the static flag, so the body runs at most once per process. The
     * flag is set before the asset load, so a failed load is not retried and the system sans-serif
     * assigned just below stays in place.
     */
    static synchronized void initialize(Context context) {
        if (fontsInitialized) return;
        fontsInitialized = true;
        regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
        try {
            // createFromAsset throws a RuntimeException when the asset is missing or cannot be
            // read; it is swallowed so the sans-serif fallback set on the previous line survives.
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Alexandria.ttf");
        } catch (RuntimeException ignored) {
        }
        // The brand semibold is derived from regularFont, so it follows whichever face was
        // actually loaded, bundled or fallback.
        semiboldFont = Build.VERSION.SDK_INT >= 28
                ? Typeface.create(regularFont, 600, false)
                : Typeface.create(regularFont, Typeface.BOLD);
        // From here on font(false) returns the same face as brandFont(false).
        uiRegular = regularFont;
        // uiSemibold uses the BOLD style rather than weight 600, so on API 28 and later font(true)
        // and brandFont(true) can render with different weights.
        uiSemibold = Typeface.create(uiRegular, Typeface.BOLD);
    }

    /**
     * Draws one named glyph as paths on a 24 by 24 unit grid, scaled to fit the padded content
     * box. Names that match no case fall to the default four-point star. The Paint and Path fields
     * are shared and mutated by every helper; the soft and dot helpers always end by calling
     * stroke(), so the caller can outline right after a tinted fill without resetting the paint.
     */
    static final class Icon extends View {
        final String type;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final int color;

        Icon(Context context, String type, int color) {
            super(context);
            // A null type becomes "spark", which has no case in onDraw and so draws the default
            // star.
            this.type = type == null ? "spark" : type;
            this.color = color;
            // Only the two chevrons are mirrored for French; stop() has to repeat this rule
            // because it resets scaleX.
            if (Localization.isFrench(context)
                    && (this.type.equals("arrow") || this.type.equals("back"))) {
                setScaleX(-1f);
            }
            // The glyph is decorative; enclosing views such as roleCard carry the spoken
            // description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Clears any shader and resets the color, which also restores the color's own alpha after
         * a fill lowered it. The stroke width is in grid units, so it scales with the canvas: at a
         * scale of 2 it draws 3 px wide.
         */
        void stroke() {
            paint.setShader(null);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Opacity multiplies the color's own alpha, and setAlpha must follow setColor because
         * setColor overwrites alpha. Example: an opaque color with opacity .07 gives round(255 ×
         * .07) = round(17.85) = 18.
         */
        void fill(float opacity) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha(Math.round(Color.alpha(color) * opacity));
        }

        /**
         * Points are x,y pairs; the first pair starts an open polyline and each later pair extends
         * it. An odd count would read past the end at points[index + 1]. Reusing the shared path
         * discards any path a case built earlier.
         */
        void line(Canvas canvas, float... points) {
            path.reset();
            path.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2) {
                path.lineTo(points[index], points[index + 1]);
            }
            canvas.drawPath(path, paint);
        }

        /**
         * Uses the same corner radius on both axes, in grid units.
         */
        void rect(Canvas canvas, float left, float top, float right, float bottom, float radius) {
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        /**
         * Draws only the 7% tint and then switches back to stroke mode; it does not outline, which
         * is why most cases follow it with rect or a path of the same shape.
         */
        void softRect(Canvas canvas, float left, float top, float right, float bottom, float radius) {
            fill(.07f);
            rect(canvas, left, top, right, bottom, radius);
            stroke();
        }

        /**
         * Same pattern as softRect for circles: a faint fill, then stroke mode restored for the
         * caller's outline.
         */
        void softCircle(Canvas canvas, float x, float y, float radius) {
            fill(.07f);
            canvas.drawCircle(x, y, radius, paint);
            stroke();
        }

        /**
         * A solid filled circle for small details such as windows or chat dots; stroke mode is
         * restored afterwards.
         */
        void dot(Canvas canvas, float x, float y, float radius) {
            fill(1f);
            canvas.drawCircle(x, y, radius, paint);
            stroke();
        }

        /**
         * Builds a four-point star whose sides are quadratic curves pulled toward the center at
         * 20% of the radius. It draws with whatever style is current, so callers fill it and then
         * stroke it again for an outline.
         */
        void star(Canvas canvas, float x, float y, float radius) {
            path.reset();
            path.moveTo(x, y - radius);
            path.quadTo(x + radius * .2f, y - radius * .2f, x + radius, y);
            path.quadTo(x + radius * .2f, y + radius * .2f, x, y + radius);
            path.quadTo(x - radius * .2f, y + radius * .2f, x - radius, y);
            path.quadTo(x - radius * .2f, y - radius * .2f, x, y - radius);
            path.close();
            canvas.drawPath(path, paint);
        }

        /**
         * Fills the six-sided outline at 16% before stroking it, then adds the inner edges and the
         * band; the last polyline is the small door.
         */
        void kaaba(Canvas canvas) {
            fill(.16f);
            path.reset();
            path.moveTo(3.5f, 7f);
            path.lineTo(12f, 3.5f);
            path.lineTo(20.5f, 7f);
            path.lineTo(20.5f, 19f);
            path.lineTo(12f, 22f);
            path.lineTo(3.5f, 19f);
            path.close();
            canvas.drawPath(path, paint);
            stroke();
            line(canvas, 3.5f, 7f, 12f, 3.5f, 20.5f, 7f, 20.5f, 19f, 12f, 22f, 3.5f, 19f, 3.5f, 7f);
            line(canvas, 3.5f, 7f, 12f, 10.5f, 20.5f, 7f);
            line(canvas, 12f, 10.5f, 12f, 22f);
            line(canvas, 3.5f, 11f, 12f, 14.5f, 20.5f, 11f);
            line(canvas, 16f, 16f, 18f, 15.3f, 18f, 19.9f, 16f, 20.6f, 16f, 16f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The content box excludes padding; roleCard, for example, pads its icon by 9dp on
            // each side.
            float drawingWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float drawingHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // One grid unit becomes this many pixels. Example: a 38dp icon with 9dp padding at
            // density 2 gives 76 − 36 = 40 px of content and a scale of 40 / 24 ≈ 1.67.
            float scale = Math.min(drawingWidth, drawingHeight) / 24f;
            // A zero or negative scale, as before layout or when padding exceeds the size, would
            // draw nothing useful, so drawing stops before the canvas is saved.
            if (scale <= 0f) return;
            canvas.save();
            // Centers the 24-unit square in a non-square content box by splitting the leftover
            // space on the longer side evenly.
            canvas.translate(getPaddingLeft() + (drawingWidth - 24f * scale) / 2f,
                    getPaddingTop() + (drawingHeight - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            // Sets stroke mode before the switch because several cases start with line or
            // drawCircle and expect an outline.
            stroke();
            // Names sharing a case draw the same body; document/report, pin/meeting and
            // navigation/camera then branch on type only for their last detail.
            switch (type) {
                case "agency":
                case "hotel":
                    // softRect tints the body and rect outlines the same rounded rectangle; the
                    // ground line and door sit below and inside it.
                    softRect(canvas, 5f, 3f, 19f, 21f, 2.5f);
                    rect(canvas, 5f, 3f, 19f, 21f, 2.5f);
                    line(canvas, 2.5f, 21f, 21.5f, 21f);
                    line(canvas, 9f, 21f, 9f, 16.5f, 15f, 16.5f, 15f, 21f);
                    dot(canvas, 9f, 7.5f, .8f);
                    dot(canvas, 15f, 7.5f, .8f);
                    dot(canvas, 9f, 11.5f, .8f);
                    dot(canvas, 15f, 11.5f, .8f);
                    break;
                case "home":
                    softRect(canvas, 5f, 10f, 19f, 21f, 2f);
                    line(canvas, 2.5f, 10.5f, 12f, 2.5f, 21.5f, 10.5f);
                    line(canvas, 5f, 8.5f, 5f, 21f, 9.5f, 21f, 9.5f, 15f, 14.5f, 15f, 14.5f, 21f, 19f, 21f, 19f, 8.5f);
                    break;
                case "calendar":
                    softRect(canvas, 3f, 5f, 21f, 21f, 3.5f);
                    rect(canvas, 3f, 5f, 21f, 21f, 3.5f);
                    line(canvas, 3f, 10f, 21f, 10f);
                    line(canvas, 8f, 3f, 8f, 7f);
                    line(canvas, 16f, 3f, 16f, 7f);
                    line(canvas, 8f, 15.5f, 10.8f, 18f, 16f, 13.3f);
                    break;
                case "pilgrim":
                case "kaaba":
                    kaaba(canvas);
                    break;
                case "chat":
                    // The rectangle tint only approximates the speech bubble; the hand-built path
                    // below draws the real outline including the tail.
                    softRect(canvas, 2.5f, 3.5f, 21.5f, 18.5f, 5f);
                    path.reset();
                    path.moveTo(7.5f, 3.5f);
                    path.lineTo(16.5f, 3.5f);
                    path.quadTo(21.5f, 3.5f, 21.5f, 8.5f);
                    path.lineTo(21.5f, 13.5f);
                    path.quadTo(21.5f, 18.5f, 16.5f, 18.5f);
                    path.lineTo(9.5f, 18.5f);
                    path.lineTo(4.5f, 21f);
                    path.lineTo(4.5f, 17.5f);
                    path.quadTo(2.5f, 16f, 2.5f, 13.5f);
                    path.lineTo(2.5f, 8.5f);
                    path.quadTo(2.5f, 3.5f, 7.5f, 3.5f);
                    canvas.drawPath(path, paint);
                    dot(canvas, 7.5f, 11f, .8f);
                    dot(canvas, 12f, 11f, .8f);
                    dot(canvas, 16.5f, 11f, .8f);
                    break;
                case "bus":
                    softRect(canvas, 4f, 2.5f, 20f, 20f, 4f);
                    rect(canvas, 4f, 2.5f, 20f, 20f, 4f);
                    line(canvas, 4f, 12.5f, 20f, 12.5f);
                    line(canvas, 12f, 2.5f, 12f, 12.5f);
                    dot(canvas, 8f, 16.5f, 1f);
                    dot(canvas, 16f, 16.5f, 1f);
                    line(canvas, 7f, 20f, 7f, 22f);
                    line(canvas, 17f, 20f, 17f, 22f);
                    break;
                case "document":
                case "report":
                    // The page shape gets a slightly stronger fill than softRect's 7%, then the
                    // outline is redrawn by line with the folded corner added.
                    fill(.14f);
                    path.reset();
                    path.moveTo(6f, 2.5f);
                    path.lineTo(14f, 2.5f);
                    path.lineTo(20f, 8.5f);
                    path.lineTo(20f, 21.5f);
                    path.lineTo(4f, 21.5f);
                    path.lineTo(4f, 4.5f);
                    path.quadTo(4f, 2.5f, 6f, 2.5f);
                    path.close();
                    canvas.drawPath(path, paint);
                    stroke();
                    line(canvas, 14f, 2.5f, 6f, 2.5f, 4f, 4.5f, 4f, 21.5f, 20f, 21.5f, 20f, 8.5f, 14f, 2.5f, 14f, 8.5f, 20f, 8.5f);
                    line(canvas, 8f, 12.5f, 15.5f, 12.5f);
                    // The report adds a tick on the last row, while the plain document draws a
                    // second text line.
                    if (type.equals("report")) {
                        line(canvas, 8f, 17f, 10f, 19f, 15.5f, 15.5f);
                    } else {
                        line(canvas, 8f, 17f, 14f, 17f);
                    }
                    break;
                case "profile":
                    // softCircle leaves stroke mode active, so the next drawCircle outlines the
                    // head.
                    softCircle(canvas, 12f, 7f, 4f);
                    canvas.drawCircle(12f, 7f, 4f, paint);
                    softRect(canvas, 4.5f, 14f, 19.5f, 21.5f, 4f);
                    path.reset();
                    path.moveTo(4.5f, 21.5f);
                    path.lineTo(4.5f, 19.5f);
                    path.cubicTo(4.5f, 11.5f, 19.5f, 11.5f, 19.5f, 19.5f);
                    path.lineTo(19.5f, 21.5f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "help":
                    softCircle(canvas, 12f, 12f, 9f);
                    canvas.drawCircle(12f, 12f, 9f, paint);
                    // Switches to full-opacity fill so the bar and the dot of the mark are solid,
                    // then restores stroke mode.
                    fill(1f);
                    rect(canvas, 11.1f, 6.8f, 12.9f, 13.8f, .9f);
                    canvas.drawCircle(12f, 17f, .95f, paint);
                    stroke();
                    break;
                case "bell":
                    softRect(canvas, 6f, 5f, 18f, 18f, 5f);
                    path.reset();
                    path.moveTo(4f, 18f);
                    path.lineTo(6f, 14.5f);
                    path.lineTo(6f, 10f);
                    path.cubicTo(6f, 2f, 18f, 2f, 18f, 10f);
                    path.lineTo(18f, 14.5f);
                    path.lineTo(20f, 18f);
                    path.close();
                    canvas.drawPath(path, paint);
                    // Arc starting at 15° and sweeping 150° through 90°, so only the lower part of
                    // the oval shows, drawn as the clapper under the bell.
                    canvas.drawArc(9f, 18f, 15f, 23f, 15f, 150f, false, paint);
                    line(canvas, 12f, 2f, 12f, 4f);
                    break;
                case "pin":
                case "meeting":
                    fill(.14f);
                    path.reset();
                    path.moveTo(12f, 21.5f);
                    path.cubicTo(8.5f, 18f, 4.5f, 13.5f, 4.5f, 9f);
                    // Control points at y = −.5 sit just above the grid; the curve itself stays
                    // within it and forms the rounded top of the pin.
                    path.cubicTo(4.5f, -.5f, 19.5f, -.5f, 19.5f, 9f);
                    path.cubicTo(19.5f, 13.5f, 15.5f, 18f, 12f, 21.5f);
                    path.close();
                    canvas.drawPath(path, paint);
                    // The same path is filled at 14% and then stroked, giving a tinted shape with
                    // a full-color edge.
                    stroke();
                    canvas.drawPath(path, paint);
                    if (type.equals("meeting")) {
                        line(canvas, 9f, 9.5f, 15f, 9.5f);
                        line(canvas, 12f, 6.5f, 12f, 12.5f);
                    } else {
                        canvas.drawCircle(12f, 9f, 2.5f, paint);
                    }
                    break;
                case "users":
                    softCircle(canvas, 9f, 7.5f, 3.5f);
                    canvas.drawCircle(9f, 7.5f, 3.5f, paint);
                    // Upper half of an oval that extends past the grid bottom; the straight line
                    // on the next line closes the shoulders.
                    canvas.drawArc(2.5f, 12f, 15.5f, 26f, 180f, 180f, false, paint);
                    line(canvas, 2.5f, 19f, 15.5f, 19f);
                    canvas.drawArc(15f, 4f, 21f, 11f, 270f, 180f, false, paint);
                    canvas.drawArc(14f, 12f, 22f, 23f, 270f, 90f, false, paint);
                    break;
                case "family":
                    fill(.14f);
                    path.reset();
                    path.moveTo(12f, 21f);
                    path.cubicTo(8f, 18f, 2.5f, 13.5f, 3.5f, 8f);
                    path.cubicTo(4.5f, 3f, 10f, 3f, 12f, 7f);
                    path.cubicTo(14f, 3f, 19.5f, 3f, 20.5f, 8f);
                    path.cubicTo(21.5f, 13.5f, 16f, 18f, 12f, 21f);
                    path.close();
                    canvas.drawPath(path, paint);
                    stroke();
                    canvas.drawPath(path, paint);
                    line(canvas, 8f, 12f, 10.5f, 14.5f, 16f, 9.5f);
                    break;
                case "qr":
                    softRect(canvas, 2.5f, 2.5f, 9f, 9f, 1.5f);
                    softRect(canvas, 15f, 2.5f, 21.5f, 9f, 1.5f);
                    softRect(canvas, 2.5f, 15f, 9f, 21.5f, 1.5f);
                    rect(canvas, 2.5f, 2.5f, 9f, 9f, 1.5f);
                    rect(canvas, 15f, 2.5f, 21.5f, 9f, 1.5f);
                    rect(canvas, 2.5f, 15f, 9f, 21.5f, 1.5f);
                    dot(canvas, 5.75f, 5.75f, .8f);
                    dot(canvas, 18.25f, 5.75f, .8f);
                    dot(canvas, 5.75f, 18.25f, .8f);
                    line(canvas, 15f, 15f, 18f, 15f, 18f, 18f, 21.5f, 18f, 21.5f, 21.5f);
                    line(canvas, 15f, 18.5f, 15f, 21.5f, 18f, 21.5f);
                    dot(canvas, 21.5f, 14.5f, .8f);
                    break;
                case "book":
                    softRect(canvas, 3f, 4.5f, 21f, 19.5f, 2f);
                    path.reset();
                    path.moveTo(3f, 5f);
                    path.quadTo(7.5f, 3f, 12f, 6f);
                    path.quadTo(16.5f, 3f, 21f, 5f);
                    path.lineTo(21f, 19.5f);
                    path.quadTo(16.5f, 17.5f, 12f, 20.5f);
                    path.quadTo(7.5f, 17.5f, 3f, 19.5f);
                    path.close();
                    canvas.drawPath(path, paint);
                    line(canvas, 12f, 6f, 12f, 20.5f);
                    line(canvas, 6f, 8.5f, 9f, 9.2f);
                    line(canvas, 6f, 12f, 9f, 12.7f);
                    line(canvas, 15f, 9.2f, 18f, 8.5f);
                    line(canvas, 15f, 12.7f, 18f, 12f);
                    break;
                case "sync":
                    // Two 135° arcs at opposite positions (30° and 210°) leave gaps where the two
                    // arrowheads are drawn.
                    canvas.drawArc(4f, 4f, 20f, 20f, 30f, 135f, false, paint);
                    canvas.drawArc(4f, 4f, 20f, 20f, 210f, 135f, false, paint);
                    line(canvas, 17.5f, 3f, 20f, 7.5f, 15f, 8f);
                    line(canvas, 6.5f, 21f, 4f, 16.5f, 9f, 16f);
                    break;
                case "navigation":
                case "camera":
                    softRect(canvas, 2.5f, 6.5f, 21.5f, 20.5f, 3.5f);
                    rect(canvas, 2.5f, 6.5f, 21.5f, 20.5f, 3.5f);
                    line(canvas, 7f, 6.5f, 9f, 3.5f, 15f, 3.5f, 17f, 6.5f);
                    if (type.equals("navigation")) {
                        // Only the navigation variant draws the arrow with a 20% fill plus
                        // outline; the camera variant draws a lens instead.
                        fill(.2f);
                        path.reset();
                        path.moveTo(12f, 9.5f);
                        path.lineTo(16f, 17.5f);
                        path.lineTo(12f, 15.5f);
                        path.lineTo(8f, 17.5f);
                        path.close();
                        canvas.drawPath(path, paint);
                        stroke();
                        canvas.drawPath(path, paint);
                    } else {
                        softCircle(canvas, 12f, 13.5f, 3.5f);
                        canvas.drawCircle(12f, 13.5f, 3.5f, paint);
                    }
                    break;
                case "shield":
                    fill(.14f);
                    path.reset();
                    path.moveTo(12f, 2f);
                    path.lineTo(21f, 5.5f);
                    path.lineTo(20f, 13.5f);
                    path.quadTo(19f, 19f, 12f, 22f);
                    path.quadTo(5f, 19f, 4f, 13.5f);
                    path.lineTo(3f, 5.5f);
                    path.close();
                    canvas.drawPath(path, paint);
                    stroke();
                    canvas.drawPath(path, paint);
                    line(canvas, 8f, 12f, 10.8f, 14.8f, 16.5f, 9f);
                    break;
                case "info":
                    softCircle(canvas, 12f, 12f, 9f);
                    canvas.drawCircle(12f, 12f, 9f, paint);
                    dot(canvas, 12f, 7f, .8f);
                    line(canvas, 12f, 11f, 12f, 17f);
                    break;
                case "review":
                    softCircle(canvas, 12f, 12f, 9.5f);
                    canvas.drawCircle(12f, 12f, 9.5f, paint);
                    // The star is filled at 17% and then stroked again so it keeps an outline
                    // inside the circle.
                    fill(.17f);
                    star(canvas, 12f, 11.5f, 5.5f);
                    stroke();
                    star(canvas, 12f, 11.5f, 5.5f);
                    break;
                case "live":
                case "guide":
                    softRect(canvas, 2.5f, 5f, 16.5f, 19f, 3.5f);
                    rect(canvas, 2.5f, 5f, 16.5f, 19f, 3.5f);
                    line(canvas, 16.5f, 9f, 21.5f, 6.5f, 21.5f, 17.5f, 16.5f, 15f);
                    softCircle(canvas, 9.5f, 10f, 2f);
                    canvas.drawCircle(9.5f, 10f, 2f, paint);
                    canvas.drawArc(5.5f, 12f, 13.5f, 19f, 190f, 160f, false, paint);
                    break;
                case "moon":
                    fill(.18f);
                    path.reset();
                    path.moveTo(17f, 3f);
                    path.cubicTo(8f, 4f, 7f, 15f, 15f, 18.5f);
                    path.cubicTo(17f, 19.5f, 19f, 19.5f, 21f, 18.5f);
                    path.cubicTo(18f, 23f, 9f, 23f, 5f, 18f);
                    path.cubicTo(0f, 12f, 3f, 4f, 10f, 2.5f);
                    path.quadTo(14f, 1.5f, 17f, 3f);
                    path.close();
                    canvas.drawPath(path, paint);
                    stroke();
                    canvas.drawPath(path, paint);
                    // The small star beside the crescent is drawn solid; stroke mode is restored
                    // before break.
                    fill(1f);
                    star(canvas, 19.5f, 8f, 2.5f);
                    stroke();
                    break;
                case "trip":
                    softRect(canvas, 4f, 6.5f, 20f, 20.5f, 3f);
                    rect(canvas, 4f, 6.5f, 20f, 20.5f, 3f);
                    line(canvas, 9f, 6.5f, 9f, 3.5f, 15f, 3.5f, 15f, 6.5f);
                    line(canvas, 8f, 10f, 8f, 17f);
                    line(canvas, 16f, 10f, 16f, 17f);
                    line(canvas, 8f, 21f, 8f, 22f);
                    line(canvas, 16f, 21f, 16f, 22f);
                    break;
                case "album":
                    softRect(canvas, 4.5f, 2.5f, 21.5f, 19.5f, 3f);
                    rect(canvas, 4.5f, 2.5f, 21.5f, 19.5f, 3f);
                    line(canvas, 2f, 6.5f, 2f, 21.5f, 17f, 21.5f);
                    dot(canvas, 16.5f, 7.5f, 1.25f);
                    line(canvas, 4.5f, 16.5f, 10f, 10.5f, 14.5f, 15f, 17f, 12.5f, 21.5f, 17f);
                    break;
                case "compass":
                    softCircle(canvas, 12f, 12f, 9f);
                    canvas.drawCircle(12f, 12f, 9f, paint);
                    line(canvas, 12f, 1.5f, 12f, 3f);
                    line(canvas, 12f, 21f, 12f, 22.5f);
                    line(canvas, 1.5f, 12f, 3f, 12f);
                    line(canvas, 21f, 12f, 22.5f, 12f);
                    fill(.25f);
                    path.reset();
                    path.moveTo(16.2f, 7.8f);
                    path.lineTo(14f, 14f);
                    path.lineTo(7.8f, 16.2f);
                    path.lineTo(10f, 10f);
                    path.close();
                    canvas.drawPath(path, paint);
                    stroke();
                    line(canvas, 16.2f, 7.8f, 14f, 14f, 7.8f, 16.2f, 10f, 10f, 16.2f, 7.8f);
                    line(canvas, 10f, 10f, 14f, 14f);
                    break;
                case "translate":
                    softRect(canvas, 2.5f, 2.5f, 15.5f, 15.5f, 3f);
                    rect(canvas, 2.5f, 2.5f, 15.5f, 15.5f, 3f);
                    line(canvas, 15.5f, 8.5f, 21.5f, 8.5f, 21.5f, 21.5f, 8.5f, 21.5f, 8.5f, 15.5f);
                    line(canvas, 5.5f, 6.5f, 12.5f, 6.5f);
                    line(canvas, 9f, 5f, 9f, 6.5f);
                    path.reset();
                    path.moveTo(11.5f, 6.5f);
                    path.quadTo(11f, 10.5f, 6f, 12.5f);
                    canvas.drawPath(path, paint);
                    line(canvas, 6.5f, 8.5f, 11.5f, 12.5f);
                    line(canvas, 13f, 19f, 15.5f, 12.5f, 18f, 19f);
                    line(canvas, 14f, 16.5f, 17f, 16.5f);
                    break;
                case "arrow":
                    line(canvas, 15f, 6f, 9f, 12f, 15f, 18f);
                    break;
                case "back":
                    line(canvas, 9f, 6f, 15f, 12f, 9f, 18f);
                    break;
                case "services":
                    softRect(canvas, 3f, 3f, 10f, 10f, 2.5f);
                    softRect(canvas, 14f, 14f, 21f, 21f, 2.5f);
                    rect(canvas, 3f, 3f, 10f, 10f, 2.5f);
                    rect(canvas, 14f, 3f, 21f, 10f, 2.5f);
                    rect(canvas, 3f, 14f, 10f, 21f, 2.5f);
                    rect(canvas, 14f, 14f, 21f, 21f, 2.5f);
                    break;
                case "phone":
                    fill(.14f);
                    path.reset();
                    path.moveTo(5f, 2.5f);
                    path.lineTo(8f, 2.5f);
                    path.lineTo(10f, 7.5f);
                    path.lineTo(7.5f, 10f);
                    path.quadTo(10f, 14.5f, 14.5f, 17f);
                    path.lineTo(17f, 14.5f);
                    path.lineTo(22f, 16.5f);
                    path.lineTo(22f, 19.5f);
                    path.quadTo(22f, 22f, 19.5f, 22f);
                    path.cubicTo(9f, 21f, 2.5f, 13.5f, 2.5f, 5f);
                    path.quadTo(2.5f, 2.5f, 5f, 2.5f);
                    path.close();
                    canvas.drawPath(path, paint);
                    stroke();
                    canvas.drawPath(path, paint);
                    break;
                case "settings":
                    softCircle(canvas, 12f, 12f, 7.5f);
                    canvas.drawCircle(12f, 12f, 3f, paint);
                    canvas.drawCircle(12f, 12f, 7.5f, paint);
                    // Eight ticks, one every 45°, each running from radius 7.5 to radius 10.
                    // Example: tick 2 has angle π/2, so the tick runs from (12, 19.5) to (12, 22);
                    // y grows downward, so positive sine points down.
                    for (int tick = 0; tick < 8; tick++) {
                        double angle = tick * Math.PI / 4.0;
                        line(canvas, 12f + (float) Math.cos(angle) * 7.5f, 12f + (float) Math.sin(angle) * 7.5f,
                                12f + (float) Math.cos(angle) * 10f, 12f + (float) Math.sin(angle) * 10f);
                    }
                    break;
                case "mic":
                    softRect(canvas, 8.5f, 2.5f, 15.5f, 15f, 3.5f);
                    rect(canvas, 8.5f, 2.5f, 15.5f, 15f, 3.5f);
                    path.reset();
                    path.moveTo(5.5f, 11f);
                    path.lineTo(5.5f, 12.5f);
                    path.cubicTo(5.5f, 21f, 18.5f, 21f, 18.5f, 12.5f);
                    path.lineTo(18.5f, 11f);
                    canvas.drawPath(path, paint);
                    line(canvas, 12f, 19f, 12f, 22f);
                    line(canvas, 8.5f, 22f, 15.5f, 22f);
                    break;
                case "assistant":
                    softRect(canvas, 2.5f, 6f, 18f, 20f, 4.5f);
                    path.reset();
                    path.moveTo(11f, 6f);
                    path.lineTo(7f, 6f);
                    path.quadTo(2.5f, 6f, 2.5f, 10.5f);
                    path.lineTo(2.5f, 15.5f);
                    path.quadTo(2.5f, 20f, 7f, 20f);
                    path.lineTo(9f, 20f);
                    path.lineTo(12.5f, 22f);
                    path.lineTo(12.5f, 20f);
                    path.lineTo(14f, 20f);
                    path.quadTo(18f, 20f, 18f, 15.5f);
                    path.lineTo(18f, 14f);
                    canvas.drawPath(path, paint);
                    line(canvas, 6.5f, 12.5f, 6.5f, 14f);
                    line(canvas, 10f, 10.5f, 10f, 16f);
                    line(canvas, 13.5f, 12.5f, 13.5f, 14f);
                    // The sparkle star overlaps the bubble's open top-right corner, which the path
                    // leaves unclosed at (18, 14).
                    fill(.18f);
                    star(canvas, 18f, 6f, 4.5f);
                    stroke();
                    star(canvas, 18f, 6f, 4.5f);
                    break;
                default:
                    // Also reached for "spark" and for any name without its own case.
                    fill(.16f);
                    star(canvas, 12f, 12f, 9f);
                    stroke();
                    star(canvas, 12f, 12f, 9f);
                    break;
            }
            // Restores full alpha in case the last step left a fill opacity on the shared paint,
            // before the canvas is restored to the state saved above.
            paint.setAlpha(255);
            canvas.restore();
        }
    }

    /**
     * Animated backdrop: a diagonal gradient, three radial glows that sway together, a field of
     * twinkling points and one outline chosen by scene. Animation is a self-rescheduling Runnable
     * posted on the view rather than an animator; phase cycles from 0 to 1 every 42 seconds of
     * uptime.
     */
    static final class Atmosphere extends View {
        /**
         * Scene selectors; onDraw treats any value other than ENTRY and JOURNEY like PRAYER for
         * the outline, and any value other than ENTRY or PRAYER gets 22 points.
         */
        static final int ENTRY = 0;
        static final int JOURNEY = 1;
        static final int PRAYER = 2;

        private final int scene;
        private final boolean enabled;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path star = new Path();
        private final Rect visible = new Rect();
        /**
         * The four shaders are built in onSizeChanged and stay null until the first non-empty
         * size, which onDraw checks before drawing.
         */
        private Shader background;
        private Shader blueGlow;
        private Shader rightGlow;
        private Shader goldGlow;
        /**
         * Fraction of the 42-second cycle in [0, 1); it stays 0 until the first active tick, so a
         * disabled view draws a still frame.
         */
        private float phase;
        private float radius;
        private boolean running;
        private boolean savingPower;
        /**
         * Uptime of the last power-save query; play resets it to 0 so the first tick checks
         * straight away.
         */
        private long powerCheck;
        /**
         * Each run re-checks the conditions for animating and stops itself if they fail. In
         * power-save mode it redraws only every 2.5 s without moving the phase. Otherwise it
         * redraws every 66 ms (about 15 fps) while on screen and polls every 400 ms while hidden
         * by scrolling or a parent, without pausing.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The flag covers a run that was already dequeued when pause removed the
                // callbacks.
                if (!running) return;
                if (!animations(getContext()) || getWindowVisibility() != VISIBLE || !isAttachedToWindow()) {
                    pause();
                    return;
                }
                long time = SystemClock.uptimeMillis();
                // Querying the system service on every frame is avoided; the result is cached and
                // refreshed at most every 2.5 s.
                if (time - powerCheck > 2_500L) {
                    powerCheck = time;
                    savingPower = powerSave();
                }
                if (savingPower) {
                    invalidate();
                    postDelayed(this, 2_500L);
                    return;
                }
                // Redraw frequently only while the view is actually visible on screen.
                boolean active = isShown() && getGlobalVisibleRect(visible);
                if (active) {
                    // Phase comes from absolute uptime, not from a counter, so after a pause the
                    // motion continues where the clock is rather than restarting. Example: an
                    // uptime of 63,000 ms gives 21,000 / 42,000 = .5, half a cycle.
                    phase = (time % 42_000L) / 42_000f;
                    invalidate();
                }
                postDelayed(this, active ? 66L : 400L);
            }
        };

        /**
         * Scenes default to JOURNEY when none is given.
         */
        Atmosphere(Context context, boolean enabled) {
            this(context, enabled, JOURNEY);
        }

        /**
         * When enabled is false, play never starts the loop, but the view still draws its static
         * frame.
         */
        Atmosphere(Context context, boolean enabled, int scene) {
            super(context);
            this.enabled = enabled;
            this.scene = scene;
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int suggestedWidth = getSuggestedMinimumWidth();
            int width = getDefaultSize(suggestedWidth, widthMeasureSpec);
            int height;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                height = 0;
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Returns false when the service is missing or the call throws, so failures count as
         * normal mode.
         */
        private boolean powerSave() {
            try {
                PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                return power != null && power.isPowerSaveMode();
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * The running flag makes repeated calls harmless. Starting also requires the global
         * animation gate, attachment and a visible window. The tick is posted rather than called,
         * so the first frame runs on the view's message queue after the current pass.
         */
        void play() {
            if (!enabled || !animations(getContext()) || running || !isAttachedToWindow() || getWindowVisibility() != VISIBLE)
                return;
            running = true;
            powerCheck = 0L;
            post(tick);
        }

        /**
         * Clears the flag and drops any pending tick; repeat calls have no further effect.
         */
        void pause() {
            running = false;
            removeCallbacks(tick);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            play();
        }

        @Override
        protected void onDetachedFromWindow() {
            pause();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                play();
            } else {
                pause();
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == VISIBLE) {
                play();
            } else {
                pause();
            }
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A zero size would make gradients with empty spans; the old shaders are kept and
            // onDraw's own size check skips drawing.
            if (width <= 0 || height <= 0) return;
            background = new LinearGradient(0f, 0f, width * .35f, height,
                    new int[] {0xFF302C23, 0xFF433B2C, 0xFF544D40},
                    new float[] {0f, .58f, 1f}, Shader.TileMode.CLAMP);
            radius = Math.max(width, height) * .82f;
            blueGlow = new RadialGradient(0f, 0f, radius,
                    new int[] {0x3BAE9C77, 0x00AE9C77}, null, Shader.TileMode.CLAMP);
            rightGlow = new RadialGradient(0f, 0f, radius,
                    new int[] {0x28AB9C7E, 0x00AB9C7E}, null, Shader.TileMode.CLAMP);
            goldGlow = new RadialGradient(0f, 0f, radius * .7f,
                    new int[] {0x20D5B792, 0x00D5B792}, null, Shader.TileMode.CLAMP);
        }

        /**
         * Moves the canvas so the origin-centered shader moves with the circle. The shader stays
         * on the shared paint until onDraw clears it before the points.
         */
        private void glow(Canvas canvas, Shader shader, float x, float y, float radius) {
            canvas.save();
            canvas.translate(x, y);
            paint.setShader(shader);
            canvas.drawCircle(0f, 0f, radius, paint);
            canvas.restore();
        }

        /**
         * Same four-point star as Icon.star but pinched to 16% of the radius. It reuses the star
         * path field, which the PRAYER crescent also overwrites later in the frame.
         */
        private void glint(Canvas canvas, float x, float y, float radius) {
            star.reset();
            star.moveTo(x, y - radius);
            star.quadTo(x + radius * .16f, y - radius * .16f, x + radius, y);
            star.quadTo(x + radius * .16f, y + radius * .16f, x, y + radius);
            star.quadTo(x - radius * .16f, y + radius * .16f, x - radius, y);
            star.quadTo(x - radius * .16f, y - radius * .16f, x, y - radius);
            star.close();
            canvas.drawPath(star, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            if (background == null || width <= 0f || height <= 0f) return;
            // One full turn per cycle, so every sine in the frame repeats smoothly every 42
            // seconds.
            float animation = phase * (float) Math.PI * 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            // Explicit full alpha first, because the point loop of the previous frame left a low
            // alpha on the shared paint.
            paint.setShader(background);
            canvas.drawRect(0f, 0f, width, height, paint);
            // All three glows follow the same sine: the left one sways by ±4.5% of the width, the
            // right one by ±3.5% in the opposite direction, and the gold one rises and sinks by
            // ±3% of the height near the bottom edge.
            glow(canvas, blueGlow, width * (.08f + (float) Math.sin(animation) * .045f), height * .64f, radius);
            glow(canvas, rightGlow, width * (.98f - (float) Math.sin(animation) * .035f), height * .24f, radius);
            glow(canvas, goldGlow, width * .74f, height * (1f + (float) Math.sin(animation) * .03f), radius * .7f);
            paint.setShader(null);
            // More points for ENTRY (29) than for PRAYER (19); every other scene value gets 22.
            int count = scene == ENTRY ? 29 : scene == PRAYER ? 19 : 22;
            for (int index = 0; index < count; index++) {
                // Modular arithmetic spreads points in a fixed pattern per index and scene, so
                // points never jump between frames. Example: index 3 in ENTRY gives x = 141 % 101
                // / 101 ≈ .396 and y = 106 % 103 / 103 ≈ .029.
                float startX = ((index * 47 + scene * 19) % 101) / 101f;
                float startY = ((index * 31 + 13 + scene * 11) % 103) / 103f;
                // Drift stays within ±0.6% of the view size; the phase offset per index keeps
                // points from moving in step.
                float driftX = startX + (float) Math.sin(animation + index * 0.77f) * .006f;
                float driftY = startY + (float) Math.cos(animation * .7f + index) * .006f;
                // Opacity ranges from .28 to .76, so the point alpha below ranges from about 25 to
                // 68.
                float opacity = .52f + (float) Math.sin(animation * 2f + index * 1.73f) * .24f;
                // Every sixth point, starting with index 0, takes the warmer tint.
                paint.setColor(index % 6 == 0 ? 0xFFF8DFAA : 0xFFF7F4ED);
                paint.setAlpha(Math.round(90f * opacity));
                // dp rounds to whole pixels, so at density 1 both sizes become 1 px; the
                // difference shows only on denser screens.
                float pointRadius = dp(getContext(), index % 5 == 0 ? 1.3f : .7f);
                float x = driftX * width;
                float y = driftY * height;
                canvas.drawCircle(x, y, pointRadius, paint);
                // Every eighth point also gets a brighter glint star over it, using the same
                // opacity scaled to 125.
                if (index % 8 == 0) {
                    paint.setAlpha(Math.round(125f * opacity));
                    glint(canvas, x, y, dp(getContext(), 2.5f + (index % 2)));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), .7f));
            paint.setColor(0x20F0EBE1);
            // A rounded rectangle whose corner radius equals half its width, extending below the
            // view to 1.35 of its height, so only the arched top shows.
            if (scene == ENTRY) {
                float archRadius = width * .385f;
                canvas.drawRoundRect(width * .5f - archRadius, height * .12f,
                        width * .5f + archRadius, height * 1.35f, archRadius, archRadius, paint);
            } else if (scene != JOURNEY) {
                float cx = width * .84f;
                float cy = height * .24f;
                float r = dp(getContext(), 17f);
                paint.setColor(0x65F4D79E);
                paint.setStrokeWidth(dp(getContext(), 1.1f));
                star.reset();
                star.moveTo(cx + r * .35f, cy - r);
                star.cubicTo(cx - r * 1.15f, cy - r * .6f,
                        cx - r * 1.15f, cy + r * .8f,
                        cx + r * .3f, cy + r);
                star.cubicTo(cx - r * .35f, cy + r * .3f,
                        cx - r * .3f, cy - r * .3f,
                        cx + r * .35f, cy - r);
                canvas.drawPath(star, paint);
            } else {
                canvas.drawArc(-width * .27f, height * .15f,
                        width * .8f, height * 1.8f,
                        215f, 175f, false, paint);
                canvas.drawArc(-width * .17f, height * .24f,
                        width * .72f, height * 1.66f,
                        215f, 175f, false, paint);
            }
            // Leaves the shared paint in fill style at full alpha.
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Progress ring showing count out of total as a gold arc from the top, clockwise, with the
     * fraction written in the middle. Values are clamped so the arc never exceeds a full circle.
     */
    static final class ReadingRing extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int count;
        /**
         * Starts at 1 so a division in onDraw can never be by zero even before setCount runs.
         */
        private int total = 1;

        ReadingRing(Context context, int done, int sourceTotal) {
            super(context);
            // Loads fonts before the first draw, since onDraw asks font(true) for the label.
            initialize(context);
            setCount(done, sourceTotal);
        }

        /**
         * total is at least 1 and count is clamped into 0..total. Example: (5, 0) gives 1/1 and
         * (−3, 10) gives 0/10. The spoken description is rebuilt each time in French or Arabic to
         * match the language.
         */
        void setCount(int done, int sourceTotal) {
            total = Math.max(1, sourceTotal);
            count = Math.max(0, Math.min(done, total));
            setContentDescription(Localization.isFrench(getContext())
                    ? count + " étapes lues sur " + total
                    : "قرأت " + count + " من " + total + " محطات");
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // Insets the radius by 4dp so the 2.5dp stroke stays inside the view, and clamps to 0
            // for views smaller than the inset.
            float radius = Math.max(0f, Math.min(centerX, centerY) - dp(getContext(), 4f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(getContext(), 2.5f));
            paint.setColor(0x338E8573);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(0xFFE4C58E);
            // Skips the arc at zero progress; the sweep is float math, so 3 of 8 gives 135°
            // starting from −90°, the top.
            if (count > 0) {
                canvas.drawArc(centerX - radius, centerY - radius,
                        centerX + radius, centerY + radius,
                        -90f, 360f * count / total, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(font(true));
            paint.setTextAlign(Paint.Align.CENTER);
            // Text shrinks with small rings: at most 17dp, otherwise 60% of the radius.
            paint.setTextSize(Math.min(dp(getContext(), 17f), radius * .6f));
            paint.setColor(Color.WHITE);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down enough to center the glyphs vertically on centerY.
            canvas.drawText(count + "/" + total, centerX,
                    centerY - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    /**
     * Shows the app mark on a rounded, clipped background. When enabled it bobs 1.5dp and pulses
     * by ±0.8% scale in a 6.2-second loop. The animator field doubles as the running flag.
     */
    static final class BrandLogo extends ImageView {
        private final boolean enabled;
        private ValueAnimator animator;

        BrandLogo(Context context, boolean enabled) {
            super(context);
            this.enabled = enabled;
            setImageResource(R.drawable.rafiq_mark68);
            setImageAlpha(255);
            setAlpha(1f);
            setScaleType(ScaleType.FIT_CENTER);
            setContentDescription(Localization.text(context, "رفيق المعتمر"));
            // Clipping to the outline of the rounded shape background keeps the image inside its
            // corners.
            setClipToOutline(true);
            setBackground(shape(context, 0xFF5D5038, 26f));
        }

        /**
         * A non-null animator means the loop is already running, which makes repeated calls
         * harmless; the other conditions match Atmosphere.play.
         */
        void play() {
            if (!enabled || !animations(getContext()) || animator != null
                    || !isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(6_200L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                float progress = (Float) value.getAnimatedValue();
                // One sine per loop. At progress .25 movement is 1, so the view sits 1.5dp higher
                // and at scale 1.008; at .75 it sits 1.5dp lower at .992.
                float movement = (float) Math.sin(progress * Math.PI * 2.0);
                setTranslationY(-dp(getContext(), 1.5f) * movement);
                float scale = 1f + movement * .008f;
                setScaleX(scale);
                setScaleY(scale);
            });
            animator.start();
        }

        /**
         * Cancels and drops the animator so play can start a new one, and clears the transform so
         * no offset stays frozen mid-bob.
         */
        void pause() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            play();
        }

        @Override
        protected void onDetachedFromWindow() {
            pause();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                play();
            } else {
                pause();
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. It returns null for a context that
     * is not a wrapper, such as the application context, for a wrapper whose base is itself, or
     * after 8 levels, which bounds the loop.
     */
    private static Activity activity(Context context) {
        Context current = context;
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (!(current instanceof ContextWrapper)) {
                break;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) {
                break;
            }
            current = next;
        }
        return null;
    }

    /**
     * Reads the host activity's own private preferences. Without an activity the preference counts
     * as off, so only the system setting decides.
     */
    static boolean animations(Context context) {
        Activity host = activity(context);
        SharedPreferences preferences = host == null ? null : host.getPreferences(Context.MODE_PRIVATE);
        return motion(preferences != null && preferences.getBoolean("reduced_motion", false));
    }

    static boolean motion(boolean reducedMotion) {
        // areAnimatorsEnabled reports false when the system animator duration scale is off, so the
        // app also honors that system setting.
        return !reducedMotion && ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Fades the page in while sliding it 9dp: from the left for French, from the right otherwise,
     * in 280 ms. It does nothing when polished is false or motion is off.
     */
    static void pageEnter(View view, boolean polished) {
        if (polished && animations(view.getContext())) {
            view.setAlpha(0f);
            view.setTranslationX(dp(view.getContext(), Localization.isFrench(view.getContext()) ? -9f : 9f));
            view.animate().alpha(1f).translationX(0f).setDuration(280L)
                    .setInterpolator(new DecelerateInterpolator(1.8f)).start();
        }
    }

    static Typeface font(boolean strong) {
        // Returns system sans-serif before initialize and the loaded face after it.
        return strong ? uiSemibold : uiRegular;
    }

    static Typeface brandFont(boolean strong) {
        // A null brand face means initialize has not run yet, so the UI face stands in.
        Typeface brand = strong ? semiboldFont : regularFont;
        return brand == null ? font(strong) : brand;
    }

    /**
     * Rounds to whole pixels. Example: 1.5dp at density 2.75 is 4.125, giving 4 px; values under
     * half a pixel round to 0.
     */
    static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Solid fill with the corner radius converted from dp.
     */
    static GradientDrawable shape(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * The border is always 1dp wide; stroke is its color.
     */
    static GradientDrawable border(Context context, int color, int stroke, float radiusDp) {
        GradientDrawable drawable = shape(context, color, radiusDp);
        drawable.setStroke(dp(context, 1f), stroke);
        return drawable;
    }

    /**
     * Two-color gradient running from the top-left to the bottom-right corner.
     */
    static GradientDrawable gradient(Context context, int start, int end, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start, end});
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * initialize comes first so font() returns the loaded face. Text goes through
     * Localization.text, size is in sp, and gravity uses absolute LEFT for French and RIGHT
     * otherwise, not start or end.
     */
    static TextView label(Context context, String text, int size, int color, boolean strong) {
        initialize(context);
        TextView view = new TextView(context);
        view.setText(Localization.text(context, text));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(font(strong));
        view.setTextDirection(Localization.textDirection(context));
        view.setLayoutDirection(Localization.layoutDirection(context));
        view.setGravity((Localization.isFrench(context) ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0f, 1f);
        return view;
    }

    static TextView rawLabel(Context context, String text, int size, int color, boolean strong) {
        // Built through label with an empty text so sizing, font and colors match, then the real
        // text is set without going through Localization.text.
        TextView view = label(context, "", size, color, strong);
        Localization.keepSource(view);
        String value = text == null ? "" : text;
        // This fallback only holds when the text has no strong character, for example empty or
        // digits only.
        boolean rtl = Localization.isRtl(context);
        // The first strongly directional character decides the layout direction.
        for (int index = 0; index < value.length();) {
            int point = Character.codePointAt(value, index);
            index += Character.charCount(point);
            byte direction = Character.getDirectionality(point);
            if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                rtl = false;
                break;
            }
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                rtl = true;
                break;
            }
        }
        view.setText(value);
        view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        // Gravity follows the detected direction of the text, not the app language.
        view.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Delay is clamped to 0..240 ms, so 500 becomes 240 and −10 becomes 0, and each view fades in
     * while rising 8dp over 360 ms.
     */
    static void enter(View view, int delay, boolean polished) {
        if (polished && animations(view.getContext())) {
            view.setAlpha(0f);
            view.setTranslationY(dp(view.getContext(), 8f));
            view.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(240, Math.max(0, delay)))
                    .setDuration(360L).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        }
    }

    /**
     * Adds a slight press shrink. The listener replaces any earlier touch listener on the view and
     * returns false, so clicks and ripples still run. The motion check is repeated on every event,
     * so turning motion off later cancels and resets the scale instead of animating.
     */
    static void touch(View view, boolean polished) {
        if (!polished || !animations(view.getContext())) return;
        view.setOnTouchListener((target, event) -> {
            if (!animations(target.getContext())) {
                target.animate().cancel();
                target.setScaleX(1f);
                target.setScaleY(1f);
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Shrinks to 98.6% in 100 ms; the zero start delay is needed because a view
                    // that ran enter keeps that start delay on its animator.
                    target.animate().scaleX(.986f).scaleY(.986f).setStartDelay(0L).setDuration(100L).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like up so a drag off the view still returns it to full
                    // size.
                    target.animate().scaleX(1f).scaleY(1f).setStartDelay(0L).setDuration(190L)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    static void button(Button button, boolean luxury, boolean primary) {
        Context context = button.getContext();
        initialize(context);
        // Reads the "senior" preference the same way animations reads reduced motion; without a
        // host activity it counts as off.
        Activity hostActivity = activity(context);
        SharedPreferences preferences = hostActivity == null ? null : hostActivity.getPreferences(Context.MODE_PRIVATE);
        boolean senior = preferences != null && preferences.getBoolean("senior", false);
        button.setAllCaps(false);
        button.setTypeface(font(true));
        button.setTextSize(senior ? 18f : 13f);
        button.setIncludeFontPadding(false);
        button.setLineSpacing(0f, 1f);
        button.setTextColor(primary ? Color.WHITE : ink(luxury));
        // Both minimum-width setters are cleared so short captions are not widened to the platform
        // button minimum.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(dp(context, senior ? 56f : 44f));
        button.setPadding(dp(context, 12f), dp(context, senior ? 10f : 5f),
                dp(context, 12f), dp(context, senior ? 10f : 5f));
        // Removing the state-list animator drops the press elevation, matching the flat zero
        // elevation set next.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        // Primary buttons use a gradient between the same values as BLUE and NAVY; others get a
        // bordered soft surface.
        GradientDrawable surface = primary
                ? gradient(context, 0xFF75664D, 0xFF363B30, 12f)
                : border(context, soft(luxury), stroke(luxury), 14f);
        // With no mask layer, the ripple is masked by the surface drawable beneath it.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(luxury ? 0x2236332C : 0x20494235), surface, null);
        button.setBackground(ripple);
        // motion(false) passes only the system animator setting; touch itself then checks the
        // reduced-motion preference too.
        touch(button, motion(false));
    }

    /**
     * Each palette helper from here returns the dark variant when luxury is true and the light one
     * otherwise.
     */
    static int accent(boolean luxury) {
        return luxury ? 0xFFE2BF7B : BLUE;
    }

    static int surface(boolean luxury) {
        return luxury ? 0xFF302C23 : 0xFFFFFFFF;
    }

    static int soft(boolean luxury) {
        return luxury ? 0xFF3D382D : 0xFFF2EFEB;
    }

    static int stroke(boolean luxury) {
        return luxury ? 0xFF4A4439 : 0xFFE7E3DF;
    }

    static int ink(boolean luxury) {
        return luxury ? 0xFFF9F7F3 : INK;
    }

    static int iconInk(boolean luxury) {
        return luxury ? ICON_GOLD_LIGHT : ICON_GOLD;
    }

    static int muted(boolean luxury) {
        return luxury ? 0xFFC7C1B5 : MUTED;
    }

    static int iconSurface(boolean luxury) {
        return luxury ? 0xFF3B362F : 0xFFF1ECE2;
    }

    /**
     * Only the "sos" and "help" services take the alert color; every other name, including null,
     * gets ICON_GOLD.
     */
    static int serviceAccent(String name) {
        return "sos".equals(name) || "help".equals(name) ? 0xFFA63F39 : ICON_GOLD;
    }

    /**
     * Same alert rule as serviceAccent, with a lighter alert tone for dark surfaces.
     */
    static int serviceIconInk(String name, boolean luxury) {
        if (!"sos".equals(name) && !"help".equals(name)) {
            return iconInk(luxury);
        }
        return luxury ? 0xFFFFB7AD : 0xFFA63F39;
    }

    /**
     * Picks an icon name from keywords in a label; the first matching test wins, so order matters.
     * Arabic keywords are tested against the label as is, Latin ones against a lower-cased copy. A
     * null label gives "spark" (the default star) and no match gives "compass". Example: "Position
     * du bus" matches "bus" before "position" is ever tested, so it returns "bus".
     */
    static String kind(String label) {
        if (label == null) return "spark";
        String arabic = label;
        String english = label.toLowerCase(Locale.ROOT);
        if (arabic.contains("ترجمة") || english.contains("traduction")) return "translate";
        if (arabic.contains("شرح المرشد") || english.contains("direct") || english.contains("live")) return "live";
        if (arabic.contains("قبلة") || english.contains("qibla")) return "compass";
        if (arabic.contains("ملاحة") || english.contains("navigation")) return "navigation";
        if (arabic.contains("كاميرا")) return "camera";
        if (arabic.contains("تجمع") || english.contains("rassemblement")) return "meeting";
        if (arabic.contains("ذكريات") || english.contains("album")) return "album";
        if (arabic.contains("تقييم") || english.contains("évaluation")) return "review";
        if (arabic.contains("أعضاء") || english.contains("membres")) return "users";
        if (arabic.contains("تقرير") || english.contains("rapport")) return "report";
        if (arabic.contains("المرافق") && arabic.contains("اتصل")) return "phone";
        if (arabic.contains("القرآن")) return "book";
        if (arabic.contains("يا رفيق")) return "assistant";
        english = label.toLowerCase(Locale.ROOT);
        if (english.contains("hôtel") || english.contains("hotel")) return "hotel";
        if (english.contains("sos") || english.contains("aide") || english.contains("assistance")) return "help";
        if (english.contains("prière") || english.contains("qibla")) return "moon";
        if (english.contains("programme") || english.contains("présence")) return "calendar";
        if (english.contains("discussion") || english.contains("message")) return "chat";
        if (english.contains("rite") || english.contains("guide") || english.contains("invocation")
                || english.contains("coran") || english.contains("ihram")) return "book";
        if (english.contains("bus") || english.contains("transport")) return "bus";
        if (english.contains("document") || english.contains("billet")) return "document";
        if (english.contains("famille")) return "family";
        if (english.contains("position") || english.contains("lieu")) return "pin";
        if (english.contains("notification") || english.contains("rappel")) return "bell";
        if (english.contains("paramètre")) return "settings";
        if (english.contains("synchronis") || english.contains("actualis")) return "sync";
        if (english.contains("compte") || english.contains("équipe") || english.contains("pèlerin")) return "profile";
        if (english.contains("assistant") || english.contains("intelligent")) return "spark";
        // Arabic keywords are tested only after every Latin one has failed.
        if (label.contains("فندق") || label.contains("فنادق")) return "hotel";
        if (label.contains("SOS") || label.contains("مساعدة")) return "help";
        if (label.contains("صلاة") || label.contains("قبلة")) return "moon";
        if (label.contains("برنامج") || label.contains("حضور")) return "calendar";
        if (label.contains("محادث") || label.contains("رسالة")) return "chat";
        if (label.contains("مناسك") || label.contains("دليل") || label.contains("أدعية")) return "book";
        if (label.contains("حافل") || label.contains("نقل")) return "bus";
        if (label.contains("وثائق") || label.contains("وثيقة")) return "document";
        if (label.contains("عائلة")) return "family";
        if (label.contains("موقع") || label.contains("المواقع")) return "pin";
        if (label.contains("تنبيه") || label.contains("إشعار")) return "bell";
        if (label.contains("إعداد")) return "settings";
        if (label.contains("مزامن") || label.contains("تحديث")) return "sync";
        if (label.contains("حساب") || label.contains("الفريق") || label.contains("معتمر")) return "profile";
        if (label.contains("مساعد") || label.contains("ذكاء")) return "spark";
        return "compass";
    }

    /**
     * Stable service ids map straight to icon names. A null or unknown id falls back to kind on
     * the label, with a null label passed as an empty string, which matches no keyword and yields
     * "compass".
     */
    static String serviceKind(String name, String label) {
        if (name == null) return kind(label == null ? "" : label);
        switch (name) {
            case "meeting-points": return "meeting";
            case "trip-review": return "review";
            case "companion": return "guide";
            case "family": return "family";
            case "locations": return "pin";
            case "outbox": return "sync";
            case "schedule": return "calendar";
            case "prayers": return "moon";
            case "profile": return "profile";
            case "sos":
            case "help": return "help";
            case "chat": return "chat";
            case "live": return "live";
            case "trip": return "trip";
            case "about": return "info";
            case "album": return "album";
            case "buses": return "bus";
            case "hotel": return "hotel";
            case "qibla": return "compass";
            case "quran": return "book";
            case "users": return "users";
            case "call-guide": return "phone";
            case "intelligence": return "shield";
            case "documents": return "document";
            case "content": return "kaaba";
            case "notifications": return "bell";
            case "assistant": return "assistant";
            case "settings": return "settings";
            case "daily-report": return "report";
            case "boarding": return "qr";
            case "navigation": return "navigation";
            case "sign-translation": return "translate";
            default: return kind(label == null ? "" : label);
        }
    }

    static ImageView logo(Context context) {
        // A non-animated mark; enabled is false, so play never starts.
        return new BrandLogo(context, false);
    }

    /**
     * The tint uses the same value as ICON_GOLD and recolors the drawable. adjustViewBounds lets
     * the view keep the image's aspect ratio within the sizes hero gives it.
     */
    static ImageView agencyLogo(Context context) {
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.agency_logo);
        logo.setImageTintList(ColorStateList.valueOf(0xFF8A7651));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription(Localization.text(context, "وكالة عيشها واحكيها للسياحة والأسفار"));
        logo.setPadding(dp(context, 10f), dp(context, 6f), dp(context, 10f), dp(context, 6f));
        logo.setBackground(shape(context, Color.WHITE, 18f));
        return logo;
    }

    static FrameLayout hero(Context context, String title, boolean breathing, boolean premium) {
        // Screen height in dp. Example: 1920 px at density 3.5 is about 549dp, which counts as
        // compact.
        float heightDp = context.getResources().getDisplayMetrics().heightPixels
                / context.getResources().getDisplayMetrics().density;
        boolean compact = heightDp < 600f;
        FrameLayout root = new FrameLayout(context);
        // Children may draw outside the header, so the bobbing logo is not clipped.
        root.setClipChildren(false);
        if (!premium) {
            // Only the standard header has a floor of 176dp; the premium one is as tall as its
            // content.
            root.setMinimumHeight(dp(context, 176f));
        }
        // Added first so it draws behind everything; its measuring rule keeps it from adding
        // height of its own.
        root.addView(new Atmosphere(context, breathing, Atmosphere.ENTRY),
                new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(context, 24f), dp(context, premium && !compact ? 24f : 16f),
                dp(context, 24f), dp(context, compact ? 16f : 22f));
        root.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        ImageView agency = agencyLogo(context);
        // Agency logo size: premium compact 88 × 34dp, premium 118 × 52dp, standard 98 × 42dp.
        LinearLayout.LayoutParams agencyParams = new LinearLayout.LayoutParams(
                dp(context, premium ? (compact ? 88f : 118f) : 98f),
                dp(context, premium ? (compact ? 34f : 52f) : 42f));
        content.addView(agency, agencyParams);
        // Mark size in dp: 64 compact premium, 148 premium, 80 standard.
        int logoSize = premium ? (compact ? 64 : 148) : 80;
        ImageView mark = new BrandLogo(context, breathing);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(context, logoSize), dp(context, logoSize));
        logoParams.topMargin = dp(context, compact ? 8f : 14f);
        logoParams.bottomMargin = dp(context, compact ? 8f : 14f);
        content.addView(mark, logoParams);
        TextView titleView = label(context, title, premium ? (compact ? 18 : 23) : 18, Color.WHITE, true);
        // label applied the UI font; the title switches to the brand face.
        titleView.setTypeface(brandFont(true));
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxWidth(dp(context, 430f));
        content.addView(titleView, new LinearLayout.LayoutParams(
                -1, -2));
        TextView tagline = label(context, "طمأنينة ترافق رحلتك", 13, 0xFFF0EADF, false);
        tagline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(-1, -2);
        taglineParams.topMargin = dp(context, 9f);
        content.addView(tagline, taglineParams);
        if (premium) {
            TextView credit = label(context, "by Aichha & Ahkiha Travel", 11, 0xFFF0EADF, false);
            credit.setGravity(Gravity.CENTER);
            // The credit line is forced left-to-right so its Latin text keeps its order in Arabic
            // layouts.
            credit.setTextDirection(View.TEXT_DIRECTION_LTR);
            LinearLayout.LayoutParams creditParams = new LinearLayout.LayoutParams(-1, -2);
            creditParams.topMargin = dp(context, compact ? 7f : 14f);
            content.addView(credit, creditParams);
        }
        // Entrance only when breathing and motion are on: the mark fades in over 620 ms, then
        // title and tagline rise after 100 and 180 ms.
        if (breathing && animations(context)) {
            mark.setAlpha(0f);
            mark.animate().alpha(1f).setDuration(620L).setInterpolator(new DecelerateInterpolator(2f)).start();
            enter(titleView, 100, true);
            enter(tagline, 180, true);
        }
        return root;
    }

    /**
     * Builds a tappable row: tinted icon, title and detail in the middle, chevron at the end. The
     * two icons are hidden from accessibility, so the card speaks title and detail instead. action
     * must not be null, since it runs on every click.
     */
    static LinearLayout roleCard(Context context, String title, String detail, String kind,
                                 int color, boolean luxury, boolean detailed, boolean polished, Runnable action) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setLayoutDirection(Localization.layoutDirection(context));
        card.setPadding(dp(context, 12f), dp(context, 10f), dp(context, 12f), dp(context, 10f));
        GradientDrawable surface = border(context, surface(luxury), stroke(luxury), 24f);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x18494235), surface, null);
        card.setBackground(ripple);
        card.setElevation(0f);
        // Detailed cards are taller and use larger text below (22/16 sp instead of 14/12).
        card.setMinimumHeight(dp(context, detailed ? 100f : 62f));
        Icon icon = new Icon(context, kind, iconInk(luxury));
        icon.setPadding(dp(context, 9f), dp(context, 9f), dp(context, 9f), dp(context, 9f));
        icon.setBackground(shape(context, soft(luxury), 20f));
        card.addView(icon, new LinearLayout.LayoutParams(dp(context, 38f), dp(context, 38f)));
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column take all space left between icon and
        // chevron.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1f);
        textParams.setMarginStart(dp(context, 14f));
        textParams.setMarginEnd(dp(context, 8f));
        card.addView(text, textParams);
        text.addView(label(context, title, detailed ? 22 : 14, ink(luxury), true));
        TextView detailView = label(context, detail, detailed ? 16 : 12, muted(luxury), false);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = dp(context, 4f);
        text.addView(detailView, detailParams);
        // An "arrow" icon, so the Icon constructor mirrors it for French.
        Icon arrow = new Icon(context, "arrow", luxury ? 0xFFCFC7B8 : 0xFF88837A);
        card.addView(arrow, new LinearLayout.LayoutParams(dp(context, 18f), dp(context, 22f)));
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(Localization.text(context, title) + ". " + Localization.text(context, detail));
        // Haptic tap before the action, so feedback comes even when the action is slow.
        card.setOnClickListener(value -> {
            value.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            action.run();
        });
        touch(card, polished);
        return card;
    }

    /**
     * Loads assets/illustrations/<name>.png and shows it cropped in a rounded frame; any failure
     * falls back to the app mark, fitted and centered.
     */
    static ImageView illustration(Context context, String name, int minHeight) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setClipToOutline(true);
        image.setBackground(shape(context, 0xFFF4EDDE, 24f));
        image.setContentDescription(Localization.text(context,
                "رسم ثلاثي الأبعاد توضيحي لرحلة العمرة"));
        try {
            String path = "illustrations/" + name + ".png";
            // First pass reads only the image size without allocating pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getAssets().open(path)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // Sizes of 0 or above 8,192 px on a side are rejected by throwing, which routes to the
            // fallback below.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 8_192 || bounds.outHeight > 8_192) {
                throw new IllegalArgumentException();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses half the memory of ARGB_8888 but drops transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit within 1,600 px. Example: 4000 × 3000
            // goes 1 → 2 (2000 still too wide) → 4, decoding 1000 × 750.
            while (bounds.outWidth / options.inSampleSize > 1_600
                    || bounds.outHeight / options.inSampleSize > 1_600) {
                options.inSampleSize *= 2;
            }
            // The stream is reopened because the first pass consumed it.
            try (InputStream input = context.getAssets().open(path)) {
                image.setImageBitmap(BitmapFactory.decodeStream(input, null, options));
            }
        } catch (Exception ignored) {
            image.setImageResource(R.drawable.rafiq_mark68);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        image.setMinimumHeight(dp(context, minHeight));
        return image;
    }

    /**
     * Walks the tree, cancelling property animations and clearing alpha, translation and scale
     * left by enter, pageEnter or touch, and pauses every Atmosphere and BrandLogo. Null is
     * ignored. Their attach and visibility callbacks can start them again later.
     */
    static void stop(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationY(0f);
        view.setTranslationX(0f);
        float directionScale = 1f;
        // Keeps the French mirroring of arrow and back icons that the scale reset would otherwise
        // undo.
        if (view instanceof Icon && Localization.isFrench(view.getContext())) {
            Icon icon = (Icon) view;
            if (icon.type.equals("arrow") || icon.type.equals("back")) {
                directionScale = -1f;
            }
        }
        view.setScaleX(directionScale);
        view.setScaleY(1f);
        if (view instanceof Atmosphere) {
            ((Atmosphere) view).pause();
        }
        if (view instanceof BrandLogo) {
            ((BrandLogo) view).pause();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                stop(group.getChildAt(index));
            }
        }
    }

    /**
     * Restarts only Atmosphere and BrandLogo loops anywhere in the tree; each play applies its own
     * conditions, and entrance animations are not replayed.
     */
    static void resume(View view) {
        if (view instanceof Atmosphere) {
            ((Atmosphere) view).play();
        }
        if (view instanceof BrandLogo) {
            ((BrandLogo) view).play();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                resume(group.getChildAt(index));
            }
        }
    }

    /**
     * Meant for a dialog already shown: before its content exists, the message, title and button
     * lookups return null and are skipped, leaving only the window background, input mode and
     * entrance. A dialog without a window is left untouched.
     */
    static void polish(AlertDialog dialog, boolean luxury) {
        if (dialog.getWindow() == null) return;
        Context context = dialog.getContext();
        initialize(context);
        Activity hostActivity = activity(context);
        SharedPreferences preferences = hostActivity == null ? null : hostActivity.getPreferences(Context.MODE_PRIVATE);
        boolean senior = preferences != null && preferences.getBoolean("senior", false);
        dialog.getWindow().setBackgroundDrawable(border(context, surface(luxury), stroke(luxury), 28f));
        // Resizing for the keyboard keeps inputs in the dialog visible while typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(ink(luxury));
            message.setTypeface(font(false));
            message.setTextSize(senior ? 18f : 14f);
            message.setIncludeFontPadding(false);
            message.setLineSpacing(0f, 1f);
        }
        // There is no public constant for the platform title id, so it is looked up by name; 0
        // means it was not found.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = titleId == 0 ? null : dialog.findViewById(titleId);
        if (title != null) {
            title.setTextColor(ink(luxury));
            title.setTypeface(font(true));
            title.setTextSize(senior ? 22f : 18f);
            title.setIncludeFontPadding(false);
        }
        // Checks all three standard button slots; slots the dialog does not use are null and
        // skipped.
        int[] ids = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(accent(luxury));
                button.setTypeface(font(true));
                button.setMinHeight(0);
                button.setMinimumHeight(dp(context, senior ? 56f : 44f));
                button.setTextSize(senior ? 18f : 13f);
                button.setIncludeFontPadding(false);
                button.setPadding(dp(context, 12f), dp(context, senior ? 8f : 5f),
                        dp(context, 12f), dp(context, senior ? 8f : 5f));
            }
        }
        // The whole decor view rises and fades in; enter still checks the reduced-motion
        // preference through the dialog's context.
        enter(dialog.getWindow().getDecorView(), 0, motion(false));
    }

}

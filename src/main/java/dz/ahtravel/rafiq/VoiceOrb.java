/*
 * Draws a circular microphone button whose halo, colors and arc follow an integer mode and a
 * smoothed input level, redrawing every 32 ms while animated. state stores new values and
 * invalidates, draw renders the layers and reschedules the frame runnable, and stop clears running
 * and cancels the pending frame.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;

/** Animated voice orb drawable with a microphone icon. */
final class VoiceOrb extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ChatIcon icon = new ChatIcon("mic", 0xffffffff);
    private final Runnable frame = () -> invalidateSelf();
    private int mode;
    private float level;
    private boolean running = true;

    VoiceOrb(Context context) { this.context = context; }

    void state(int nextMode, float inputLevel) {
        mode = nextMode;
        // Exponential smoothing of the clamped input: from level 0 with input 1, level becomes
        // 0.55, then 0.8025.
        level = level * 0.45f + Math.max(0f, Math.min(1f, inputLevel)) * 0.55f;
        invalidateSelf();
    }

    void stop() { running = false; unscheduleSelf(frame); }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float radius = Math.min(b.width(), b.height()) * 0.32F;
        // When the system animator duration scale is 0 or the drawable is hidden, t stays 0 and no
        // frame is rescheduled.
        boolean animate = running && isVisible() && Settings.Global.getFloat(
                context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1F) > 0F;
        float t = animate ? SystemClock.uptimeMillis() / 1000F : 0F;
        // Mode 1 follows the smoothed level, mode 3 pulses between 0.2 and 0.8 through the sine,
        // other modes stay at 0.
        float amplitude = mode == 1 ? level : mode == 3 ? (float) (0.5 + 0.3 * Math.sin(t * 3F)) : 0F;
        int emission = mode == 3 ? 0xff987125 : 0xff9e895f;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // Rings are drawn largest first; with amplitude 0 their radii are 1.42, 1.28 and 1.14
        // times radius, each at alpha 14 of 255, rising to 26 at amplitude 1.
        for (int i = 2; i >= 0; i--) {
            paint.setColor((emission & 0x00ffffff) | ((int) (14 + amplitude * 12) << 24));
            canvas.drawCircle(cx, cy, radius + amplitude * radius * 0.11F + radius * 0.14F * (i + 1), paint);
        }
        paint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                new int[] { mode == 3 ? 0xffd4aa51 : 0xffb7a788, mode == 3 ? 0xff9f782d : 0xff7b6b4a },
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.035F);
        paint.setColor(0x70ffffff);
        canvas.drawCircle(cx, cy, radius * 0.94F, paint);
        if (mode == 2) {
            paint.setStrokeWidth(radius * 0.07F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xffd6ae58);
            float arc = radius * 1.29F;
            // The start angle advances 130 degrees per second with a fixed 110 degree sweep.
            canvas.drawArc(cx - arc, cy - arc, cx + arc, cy + arc,
                    (t * 130F) % 360F, 110F, false, paint);
        }
        int iconSize = (int) (radius * 0.84F);
        icon.setBounds((int) cx - iconSize / 2, (int) cy - iconSize / 2,
                (int) cx + iconSize / 2, (int) cy + iconSize / 2);
        icon.draw(canvas);
        // Mode 0 draws one frame and schedules no further redraws.
        if (animate && mode != 0) {
            scheduleSelf(frame, SystemClock.uptimeMillis() + 32L);
        }
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

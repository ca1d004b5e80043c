/*
 * Draws four translucent animated sine waves while the assistant listens or speaks; the view
 * cannot be clicked and is hidden from accessibility. state records the mode and microphone level,
 * starts a clock when the view becomes active and resets it when inactive. onDraw derives the wave
 * positions from that clock and requests another frame only while active.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

final class VoiceWaves extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean active, speaking;
  private float level;
  private long phase;
  VoiceWaves(Context c) { super(c); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); setClickable(false); }
  void state(boolean listening, boolean voice, float microphoneLevel) {
    active = listening || voice; speaking = voice; level = microphoneLevel;
    // The clock starts only on the inactive-to-active change, so repeated level updates do not
    // restart the motion.
    if (active && phase == 0) phase = SystemClock.uptimeMillis();
    if (!active) phase = 0; invalidate();
  }
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas); if (!active || getWidth() == 0) return;
    float t = (SystemClock.uptimeMillis() - phase) / 1000f, width = getWidth(), height = getHeight(), density = getResources().getDisplayMetrics().density;
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * density);
    for (int wave = 0; wave < 4; wave++) {
      // Alpha rises from 18 for the first wave to 33 for the last.
      paint.setColor(Color.argb(18 + wave * 5, 32, 87, 221));
      Path path = new Path();
      // Speaking swings between 9 and 27 dp regardless of the microphone; listening uses 8 dp plus
      // 40 dp per unit of level, so a level of 0.5 gives 28 dp.
      float amplitude = (speaking ? 18f + 9f * (float) Math.sin(t * 2f) : 8f + level * 40f) * density;
      for (int x = 0; x <= (int) width; x += 5) {
        // The envelope is 0 at both edges and 1 at the centre, pinning the wave ends to the
        // baseline.
        float envelope = (float) Math.sin(Math.PI * x / width);
        // Each wave differs in frequency, speed and phase, and sits 6 dp lower than the previous
        // one, starting from 52% of the height.
        float y = height * .52f + (float) Math.sin((Math.PI * x / width) * (3f + wave * .4f) - t * (1.8f + wave * .15f) + wave) * amplitude * envelope + wave * 6 * density;
        if (x == 0) path.moveTo(x, y); else path.lineTo(x, y);
      }
      canvas.drawPath(path, paint);
    }
    // The loop ends once state deactivates the view, because onDraw then returns before reaching
    // this line.
    postInvalidateOnAnimation();
  }
}

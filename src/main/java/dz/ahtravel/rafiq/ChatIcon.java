/*
 * Draws small line icons for the chat screen, chosen by name and colour, on a 24×24 design grid
 * that is scaled to the drawable's bounds. draw configures one shared Paint as a round-capped
 * stroke, then a switch on the name picks the shapes, and unknown names fall back to a circle.
 * setAlpha and setColorFilter change that same Paint, so they apply to every later draw.
 */
package dz.ahtravel.rafiq;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class ChatIcon extends Drawable {
  private final String name;
  private final int color;
  /**
   * A single Paint is reused for every draw. Its style is reset to STROKE each time because some
   * icons switch it to FILL.
   */
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  ChatIcon(String name, int color) {
    this.name = name;
    this.color = color;
  }

  @Override
  public void draw(Canvas canvas) {
    // save and restore bracket the translate and scale, so the canvas leaves draw unchanged for
    // whatever the caller paints next.
    canvas.save();
    Rect r = getBounds();
    canvas.translate(r.left, r.top);
    // Maps the 24-unit grid onto the bounds. For example, 48×48 bounds give a scale of 2, so the
    // 1.8 stroke renders about 3.6 px wide.
    canvas.scale(r.width() / 24f, r.height() / 24f);
    p.setColor(color);
    p.setStrokeWidth(1.8f);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    switch (name) {
      case "search" -> {
        canvas.drawCircle(10.5f, 10.5f, 6.5f, p);
        canvas.drawLine(15.5f, 15.5f, 21f, 21f, p);
      }
      case "plus" -> {
        canvas.drawLine(12f, 5f, 12f, 19f, p);
        canvas.drawLine(5f, 12f, 19f, 12f, p);
      }
      case "mic" -> {
        canvas.drawRoundRect(9, 3, 15, 14, 3, 3, p);
        // Screen y grows downward, so the sweep from 0 to 180 degrees passes under the capsule and
        // draws the holder's curve.
        canvas.drawArc(6, 7, 18, 18, 0, 180, false, p);
        canvas.drawLine(12f, 18f, 12f, 21f, p);
        canvas.drawLine(9f, 21f, 15f, 21f, p);
      }
      // eye-off shares the eye outline and pupil and only adds the diagonal slash.
      case "eye", "eye-off" -> {
        Path eye = new Path();
        eye.moveTo(2f, 12f);
        eye.cubicTo(7f, 4f, 17f, 4f, 22f, 12f);
        eye.cubicTo(17f, 20f, 7f, 20f, 2f, 12f);
        canvas.drawPath(eye, p);
        canvas.drawCircle(12f, 12f, 3f, p);
        if (name.equals("eye-off")) canvas.drawLine(3f, 3f, 21f, 21f, p);
      }
      case "image" -> {
        canvas.drawRoundRect(3, 3, 21, 21, 4, 4, p);
        canvas.drawCircle(8f, 8f, 1.4f, p);
        Path mountains = new Path();
        mountains.moveTo(4f, 18f);
        mountains.lineTo(10f, 12f);
        mountains.lineTo(14f, 16f);
        mountains.lineTo(17f, 13f);
        mountains.lineTo(21f, 17f);
        canvas.drawPath(mountains, p);
      }
      case "speaker" -> {
        Path body = new Path();
        body.moveTo(4f, 9f);
        body.lineTo(8f, 9f);
        body.lineTo(13f, 5f);
        body.lineTo(13f, 19f);
        body.lineTo(8f, 15f);
        body.lineTo(4f, 15f);
        body.close();
        canvas.drawPath(body, p);
        // The sweep from -65 to +65 degrees draws a sound wave on the right of the speaker body.
        canvas.drawArc(12f, 5f, 22f, 19f, -65f, 130f, false, p);
      }
      case "send" -> {
        canvas.drawLine(12f, 20f, 12f, 4f, p);
        canvas.drawLine(5f, 11f, 12f, 4f, p);
        canvas.drawLine(19f, 11f, 12f, 4f, p);
      }
      case "stop" -> {
        // Solid square. The FILL set here is undone at the start of the next draw.
        p.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(6, 6, 18, 18, 2, 2, p);
      }
      case "copy" -> {
        canvas.drawRoundRect(8, 8, 20, 21, 2, 2, p);
        // The two lines draw only the corner of the back sheet that shows behind the front
        // rectangle.
        canvas.drawLine(4f, 16f, 4f, 3f, p);
        canvas.drawLine(4f, 3f, 16f, 3f, p);
      }
      case "double-check" -> {
        // Two offset ticks; the second one reaches x = 23, close to the right edge of the grid.
        canvas.drawLine(2f, 12f, 7f, 17f, p);
        canvas.drawLine(7f, 17f, 17f, 6f, p);
        canvas.drawLine(12f, 15f, 14f, 17f, p);
        canvas.drawLine(14f, 17f, 23f, 7f, p);
      }
      case "check" -> {
        canvas.drawLine(4f, 12f, 9f, 17f, p);
        canvas.drawLine(9f, 17f, 20f, 6f, p);
      }
      case "clock" -> {
        canvas.drawCircle(12f, 12f, 8f, p);
        canvas.drawLine(12f, 7f, 12f, 12f, p);
        canvas.drawLine(12f, 12f, 16f, 14f, p);
      }
      case "error" -> {
        canvas.drawCircle(12f, 12f, 8f, p);
        canvas.drawLine(12f, 7f, 12f, 12f, p);
        // drawPoint uses the stroke width and round cap, so it renders a round dot 1.8 units
        // across.
        canvas.drawPoint(12f, 16f, p);
      }
      case "down" -> {
        canvas.drawLine(12f, 4f, 12f, 20f, p);
        canvas.drawLine(5f, 13f, 12f, 20f, p);
        canvas.drawLine(19f, 13f, 12f, 20f, p);
      }
      case "reply" -> {
        canvas.drawLine(9f, 6f, 3f, 12f, p);
        canvas.drawLine(3f, 12f, 9f, 18f, p);
        Path curve = new Path();
        curve.moveTo(3f, 12f);
        curve.cubicTo(15f, 7f, 21f, 12f, 21f, 18f);
        canvas.drawPath(curve, p);
      }
      case "close" -> {
        canvas.drawLine(6f, 6f, 18f, 18f, p);
        canvas.drawLine(18f, 6f, 6f, 18f, p);
      }
      // back-ltr and back-rtl are mirrored chevrons; the caller picks one to match the layout
      // direction.
      case "back-ltr" -> {
        canvas.drawLine(15f, 5f, 8f, 12f, p);
        canvas.drawLine(8f, 12f, 15f, 19f, p);
      }
      case "back-rtl" -> {
        canvas.drawLine(9f, 5f, 16f, 12f, p);
        canvas.drawLine(16f, 12f, 9f, 19f, p);
      }
      case "play" -> {
        Path path = new Path();
        path.moveTo(8f, 4f);
        path.lineTo(20f, 12f);
        path.lineTo(8f, 20f);
        path.close();
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, p);
      }
      case "more" -> {
        p.setStyle(Paint.Style.FILL);
        // Three filled dots at y = 5, 12 and 19 form a vertical ellipsis.
        for (int y : new int[] {5, 12, 19}) canvas.drawCircle(12f, y, 1.5f, p);
      }
      // Any name not listed, including a misspelt one, draws a plain circle rather than nothing.
      default -> canvas.drawCircle(12f, 12f, 8f, p);
    }
    canvas.restore();
  }

  @Override
  public void setAlpha(int alpha) {
    p.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    p.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    // Reported as translucent because the strokes cover only part of the bounds and the alpha can
    // change.
    return android.graphics.PixelFormat.TRANSLUCENT;
  }
}

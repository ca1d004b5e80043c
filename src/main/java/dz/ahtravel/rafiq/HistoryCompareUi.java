/*
 * Shows a dialog that compares a modern photo with a historic image using a slider, and lists the
 * item's date, source, rights and text. All of it comes from one JSON item. The dialog is built
 * and shown first. A background thread then fetches "modern_url" and "historic_url" in that order.
 * Each decoded bitmap is handed back to the UI thread, which stores it in the shared bitmaps array
 * and redraws the compare view. Closing the dialog clears a shared flag, so any result that
 * arrives later is dropped.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Historic-image comparison and explanation panel. Downloads run off the UI
// thread over HTTPS only, without redirects and with a size limit; large
// photographs are downsampled when decoded.
final class HistoryCompareUi {
  static void show(Activity activity, JSONObject item, PlatformFeatures platform) {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setPadding(18, 18, 18, 18);
    // Single-element arrays let the anonymous view, the slider listener and the lambdas share
    // mutable state. bitmaps[0] holds the modern image, bitmaps[1] the historic one, and split[0]
    // is the divider position as a percentage from 0 to 100.
    Bitmap[] bitmaps = new Bitmap[2];
    int[] split = {50};
    boolean[] active = { true };
    View compare = new View(activity) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int index = 0; index < 2; index++) {
          if (bitmaps[index] == null) continue;
          int state = canvas.save();
          // Only the historic layer is clipped, to the part left of the divider, so it covers the
          // modern layer there. With width 1000 and split 30, the historic image fills x from 0 to
          // 300.
          if (index == 1) canvas.clipRect(0, 0, getWidth() * split[0] / 100f, getHeight());
          // Fit-inside scaling. For a 1000x520 view and a 2000x1000 bitmap, scale = min(0.5, 0.52)
          // = 0.5, so the image is drawn at 1000x500 and centred with a 10-pixel top offset.
          float scale = Math.min((float) getWidth() / bitmaps[index].getWidth(), (float) getHeight() / bitmaps[index].getHeight());
          float drawWidth = bitmaps[index].getWidth() * scale;
          float drawHeight = bitmaps[index].getHeight() * scale;
          // This runs inside the clip, so for the historic layer it also blanks the modern image
          // beneath before drawing. It only runs for a layer whose bitmap is loaded.
          canvas.drawColor(0xFF352E20);
          canvas.drawBitmap(bitmaps[index], null, new RectF((getWidth() - drawWidth) / 2f, (getHeight() - drawHeight) / 2f, (getWidth() + drawWidth) / 2f, (getHeight() + drawHeight) / 2f), paint);
          canvas.restoreToCount(state);
        }
        paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(4);
        // The divider is drawn after both layers and uses the same percentage as the clip, so the
        // white line always sits on the boundary between them.
        float divider = getWidth() * split[0] / 100f;
        canvas.drawLine(divider, 0, divider, getHeight(), paint);
      }
    };
    compare.setContentDescription(item.optString("alt"));
    view.addView(compare, new LinearLayout.LayoutParams(-1, RafiqDesign.dp(activity, 260)));
    SeekBar slider = new SeekBar(activity); slider.setMax(100); slider.setProgress(50);
    slider.setContentDescription("اسحب للمقارنة بين الصورة الحديثة والمادة التاريخية");
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Slider progress is copied straight into the split percentage, and the view is redrawn.
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { split[0] = value; compare.invalidate(); }
      public void onStartTrackingTouch(SeekBar bar) {}
      public void onStopTrackingTouch(SeekBar bar) {}
    });
    view.addView(slider);
    TextView description = new TextView(activity);
    String category = "illustration".equals(item.optString("material_type")) ? "تصور توضيحي" : "مادة تاريخية";
    description.setText("حديثة ↔ " + category + "\n" + item.optString("date") + " · " + item.optString("source") + "\n" + item.optString("rights") + "\n\n" + item.optString("text"));
    description.setTextSize(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior", false) ? 18 : 14);
    description.setTypeface(RafiqDesign.font(false));
    view.addView(description);
    Button speak = new Button(activity); speak.setText("استمع للشرح"); RafiqDesign.button(speak, false, false);
    speak.setOnClickListener(v -> platform.speak(item.optString("text"), "ar", () -> {}));
    view.addView(speak);
    ScrollView scroll = new ScrollView(activity); scroll.addView(view);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(item.optString("title")).setView(scroll).setPositiveButton("إغلاق", null).create();
    // After dismissal, pending UI-thread posts from the download thread see false and leave the
    // closed dialog untouched.
    dialog.setOnDismissListener(d -> { active[0] = false; platform.stopListening(); });
    dialog.show(); RafiqDesign.polish(dialog, false);
    new Thread(() -> {
      // The order of the keys matches the bitmaps slots, so index 0 loads the modern image and
      // index 1 the historic one.
      String[] keys = {"modern_url", "historic_url"};
      for (int index = 0; index < keys.length; index++) {
        try {
          URL url = new URL(item.optString(keys[index]));
          // A non-HTTPS URL is skipped without showing the failure notice. A missing key gives an
          // empty string, which makes new URL throw and does reach the notice.
          if (!"https".equals(url.getProtocol())) continue;
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
          try {
            // Redirects are not followed, so a 3xx response fails here like any other status that
            // is not 200.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
              byte[] data = new byte[8192]; int count, total = 0;
              // Stops once more than 4 MiB (4,194,304 bytes) has been read.
              while ((count = stream.read(data)) != -1) { total += count; if (total > 4_194_304) throw new IOException(); buffer.write(data, 0, count); }
            }
            byte[] image = buffer.toByteArray();
            // Decoding bounds first reads only the dimensions. Images over twenty million pixels
            // are rejected before a full decode.
            BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(image, 0, image.length, size);
            if ((long) size.outWidth * size.outHeight > 20_000_000) throw new IOException();
            // A sample size of 2 halves each dimension, so a 4000x3000 image decodes to 2000x1500.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
            // The loop index is copied to an effectively final local so the lambda can capture it.
            int current = index; activity.runOnUiThread(() -> { if (active[0]) { bitmaps[current] = bitmap; compare.invalidate(); } });
          } finally { connection.disconnect(); }
        } catch (Exception ignored) {
          // Each failed key prepends the notice to whatever text the description holds at that
          // moment.
          activity.runOnUiThread(() -> { if (active[0]) description.setText("تعذر تحميل بعض الصور؛ المصدر والنص متاحان أدناه.\n" + description.getText()); });
        }
      }
    }, "rafiq-history").start();
  }
}

/*
 * Builds a vertical grid of service tiles, two per row, each reporting taps to a Listener. The
 * constructor fills the grid from defaultItems, and setItems can rebuild it at any time. setItems
 * drops invalid items, pairs the rest into horizontal rows and builds each cell with tile. The
 * dark, senior and lowLiteracy flags are fixed at construction. They choose colours, sizes and
 * layout, and lowLiteracy also changes tap behaviour. caption provides the short purpose line
 * shown under each label and read in its spoken description.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Native two-column service grid for the primary Rafiq home mode.
 */
public final class HomeServicesView extends LinearLayout {
  /**
   * onSelected receives the item id. onReadLabel receives the localized label text, for example to
   * have it read aloud.
   */
  public interface Listener {
    void onSelected(String id);
    void onReadLabel(String text);
  }

  public static final class Item {
    public final String id, label, icon;
    public final int color;
    public Item(String id, String label, String icon, int color) {
      // Null fields become empty strings, so the later isEmpty and equals checks never hit a null.
      this.id = id == null ? "" : id; this.label = label == null ? "" : label;
      this.icon = icon == null ? "" : icon; this.color = color;
    }
  }

  private final Listener listener;
  private final boolean dark, senior, lowLiteracy;

  public HomeServicesView(Context context, boolean dark, boolean senior,
      boolean lowLiteracy, Listener listener) {
    super(context); this.dark = dark; this.senior = senior;
    this.lowLiteracy = lowLiteracy; this.listener = listener;
    setOrientation(VERTICAL);
    setLayoutDirection(Localization.layoutDirection(context));
    // Tiles built here already use the flag fields assigned above, which is why those assignments
    // come first.
    setItems(defaultItems(lowLiteracy));
  }

  /**
   * Returns a fresh array of ten items in fixed display order. Each colour is looked up from its
   * id through serviceAccent.
   */
  public static Item[] defaultItems(boolean lowLiteracy) {
    return new Item[] {
      new Item("hotel", "فندقي", "hotel", RafiqDesign.serviceAccent("hotel")),
      new Item("sos", "مساعدة SOS", "help", RafiqDesign.serviceAccent("sos")),
      new Item("assistant", "يا رفيق", "mic", RafiqDesign.serviceAccent("assistant")),
      new Item("navigation", "وجهتي والكاميرا", "camera", RafiqDesign.serviceAccent("navigation")),
      new Item("quran", "القرآن", "book", RafiqDesign.serviceAccent("quran")),
      new Item("content", "مناسكي", "kaaba", RafiqDesign.serviceAccent("content")),
      new Item("prayers", "مواقيت الصلاة", "moon", RafiqDesign.serviceAccent("prayers")),
      new Item("qibla", "اتجاه القبلة", "compass", RafiqDesign.serviceAccent("qibla")),
      new Item("boarding", "رمز حضوري QR", "qr", RafiqDesign.serviceAccent("boarding")),
      new Item("documents", "وثائقي", "document", RafiqDesign.serviceAccent("documents")),
    };
  }

  public void setItems(Item... items) {
    removeAllViews();
    if (items == null) return;
    LinearLayout row = null;
    int visible = 0;
    for (Item item : items) {
      // Null items, items with an empty id and items with a blank label are skipped without
      // counting. Skipped entries therefore leave no gap in the pairing.
      if (item == null || item.id.isEmpty() || item.label.trim().isEmpty()) continue;
      // A new row begins at every even count of visible tiles. Five valid items give rows of 2, 2
      // and 1, and the last row gets the spacer below.
      if (visible % 2 == 0) {
        row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setBaselineAligned(false);
        row.setWeightSum(2f);
        row.setLayoutDirection(Localization.layoutDirection(getContext()));
        addView(row, new LayoutParams(-1, -2));
      }
      // Zero width with weight 1 in a row with weightSum 2 gives each cell exactly half the width.
      // A height of -1 makes both tiles in a row match the taller one.
      LayoutParams cell = new LayoutParams(0, -1, 1f);
      cell.setMargins(dp(5), dp(5), dp(5), dp(5));
      View tile = tile(item);
      row.addView(tile, cell);
      // The entry delay grows by 22 per tile up to the tenth. From then on every tile shares 9 *
      // 22 = 198.
      RafiqDesign.enter(tile, Math.min(visible, 9) * 22,
          RafiqDesign.animations(getContext()));
      visible++;
    }
    // Pad an odd final row so the last tile keeps half the row width.
    if (visible % 2 == 1 && row != null) {
      LayoutParams spacer = new LayoutParams(0, 1, 1f);
      spacer.setMargins(dp(5), dp(5), dp(5), dp(5));
      row.addView(new View(getContext()), spacer);
    }
  }

  private View tile(Item item) {
    Context c = getContext();
    String label = Localization.text(c, item.label);
    LinearLayout tile = new LinearLayout(c);
    tile.setOrientation(VERTICAL);
    tile.setGravity(lowLiteracy ? Gravity.CENTER : Gravity.START);
    tile.setPadding(dp(10), dp(senior ? 12 : 8), dp(10), dp(senior ? 12 : 8));
    // Minimum heights in dp: senior 142 with low literacy or 126 without, otherwise 84 or 80.
    int compactHeight = senior ? (lowLiteracy ? 142 : 126) : (lowLiteracy ? 84 : 80);
    tile.setMinimumHeight(dp(compactHeight));
    tile.setClipToOutline(true);
    // The SOS and help ids get a distinct icon background outside low-literacy mode.
    boolean helpService = item.id.equals("sos") || item.id.equals("help");
    int face = RafiqDesign.surface(dark);
    int ring = RafiqDesign.stroke(dark);
    // Low-literacy tiles get a gradient from the accent colour to 75% of it. Other tiles get a
    // bordered surface with the theme's stroke.
    Drawable content = lowLiteracy
        ? RafiqDesign.gradient(c, item.color, shade(item.color, .75f), 22)
        : RafiqDesign.border(c, face, ring, 22);
    // With a null mask, the ripple draws over the content drawable and stays within its bounds.
    tile.setBackground(new RippleDrawable(ColorStateList.valueOf(
        lowLiteracy ? 0x35FFFFFF : 0x18B88A40), content, null));
    tile.setElevation(dp(lowLiteracy ? 2 : 0));

    LinearLayout top = new LinearLayout(c);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setLayoutDirection(Localization.layoutDirection(c));
    int iconSize = senior ? (lowLiteracy ? 56 : 44) : (lowLiteracy ? 32 : 30);
    int tileIconInk = RafiqDesign.serviceIconInk(item.id, dark);
    // Low-literacy tiles draw the icon in white over the accent gradient. Other tiles use the
    // per-service ink on a rounded icon surface.
    RafiqDesign.Icon mark = new RafiqDesign.Icon(c, RafiqDesign.serviceKind(item.id, item.label),
        lowLiteracy ? 0xFFFFFFFF : tileIconInk);
    if (!lowLiteracy) {
      mark.setPadding(dp(senior ? 7 : 5), dp(senior ? 7 : 5),
          dp(senior ? 7 : 5), dp(senior ? 7 : 5));
      mark.setBackground(RafiqDesign.shape(c, helpService
          ? (dark ? 0xFF493033 : 0xFFFBEFEB) : RafiqDesign.iconSurface(dark), 14));
    }
    mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    top.addView(mark, new LayoutParams(dp(iconSize), dp(iconSize)));

    // Outside low-literacy mode, a weighted spacer pushes a small arrow icon to the far end of the
    // top row.
    if (!lowLiteracy) {
      top.addView(new View(c), new LayoutParams(0, 1, 1f));
      top.addView(new RafiqDesign.Icon(c, "arrow", RafiqDesign.iconInk(dark)),
          new LayoutParams(dp(15), dp(15)));
    }
    tile.addView(top, new LayoutParams(lowLiteracy ? -2 : -1, -2));
    // Label sizes: 21 or 18 for senior, 14 or 12 otherwise, with the larger value for low
    // literacy. The text is white on gradients and a theme ink on plain surfaces.
    TextView text = RafiqDesign.label(c, label, senior ? (lowLiteracy ? 21 : 18)
            : (lowLiteracy ? 14 : 12), lowLiteracy ? 0xFFFFFFFF
            : (dark ? 0xFFF4F0E9 : 0xFF2D2A23), true);
    text.setGravity(lowLiteracy ? Gravity.CENTER
        : Gravity.START);
    text.setTextAlignment(lowLiteracy
        ? TEXT_ALIGNMENT_CENTER : TEXT_ALIGNMENT_VIEW_START);
    text.setTextDirection(Localization.textDirection(c));
    // Service labels wrap over several lines instead of being cut off.
    text.setSingleLine(false); text.setHorizontallyScrolling(false);
    text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    text.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    text.setIncludeFontPadding(false);
    text.setLineSpacing(0f, 1f);
    text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    LayoutParams textParams = new LayoutParams(-1, -2);
    textParams.topMargin = dp(senior ? 7 : 5);
    tile.addView(text, textParams);

    // The caption follows the French setting and may be empty for ids without one.
    String caption = caption(item.id, Localization.isFrench(c));
    // Captions are shown only outside low-literacy mode.
    if (!lowLiteracy && !caption.isEmpty()) {
      TextView note = RafiqDesign.label(c, caption, senior ? 14 : 10,
          RafiqDesign.muted(dark), false);
      note.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      LayoutParams noteParams = new LayoutParams(-1, -2);
      noteParams.topMargin = dp(2);
      tile.addView(note, noteParams);
    }

    // The spoken description follows the visual order: title, then caption.
    tile.setClickable(true); tile.setFocusable(true);
    // The icon, label and caption views are excluded from accessibility, so this combined string
    // is what screen readers announce for the tile.
    tile.setContentDescription(label + ". " + caption + ". "
        + Localization.text(c, "اضغط مطولاً لسماع اسم الخدمة."));
    // In low-literacy mode a tap reports the label for reading first, then the selection. Without
    // a listener, only the haptic feedback happens.
    tile.setOnClickListener(v -> {
      v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      if (listener != null) {
        if (lowLiteracy) listener.onReadLabel(label);
        listener.onSelected(item.id);
      }
    });
    // Returning true consumes the long press, so no click and no selection follows it.
    tile.setOnLongClickListener(v -> {
      v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      if (listener != null) listener.onReadLabel(label);
      return true;
    });
    RafiqDesign.touch(tile, RafiqDesign.animations(c));
    return tile;
  }

  /**
   * Short purpose line for a service id, in French or Arabic; empty for
   * unknown ids.
   */
  static String caption(String id, boolean french) {
    String arabic;
    String translated;
    // Ids not listed here fall to default and get empty strings. "sos" and "help" share one
    // caption.
    switch (id) {
      case "hotel":
        arabic = "وجهتك داخل رفيق";
        translated = "Votre destination dans Rafiq";
        break;
      case "sos":
      case "help":
        arabic = "تواصل مع فريقك";
        translated = "Joindre votre équipe";
        break;
      case "assistant":
        arabic = "اكتب أو تكلّم";
        translated = "Écrivez ou parlez";
        break;
      case "navigation":
        arabic = "الخريطة وإرشاد الكاميرا";
        translated = "Carte et guidage caméra";
        break;
      case "locations":
        arabic = "مواقع مشتركة بالموافقة";
        translated = "Positions partagées avec accord";
        break;
      case "quran":
        arabic = "قراءة دون إنترنت";
        translated = "Lecture hors ligne";
        break;
      case "content":
        arabic = "دليلك خطوة بخطوة";
        translated = "Votre guide des rites";
        break;
      case "prayers":
        arabic = "مواقيت مدينتك";
        translated = "Horaires de votre ville";
        break;
      case "qibla":
        arabic = "بوصلة صلاتك";
        translated = "Boussole de prière";
        break;
      case "boarding":
        arabic = "رمزك الشخصي";
        translated = "Votre code personnel";
        break;
      case "documents":
        arabic = "ملفات رحلتك";
        translated = "Vos documents de voyage";
        break;
      case "buses":
        arabic = "المغادرة ومكان الالتقاء";
        translated = "Départ et point de rendez-vous";
        break;
      case "schedule":
        arabic = "برنامجك اليومي";
        translated = "Votre programme du jour";
        break;
      case "users":
        arabic = "أفراد فوجك";
        translated = "Les membres de votre groupe";
        break;
      case "family":
        arabic = "روابط عائلتك وموافقاتك";
        translated = "Vos liens et autorisations";
        break;
      case "notifications":
        arabic = "آخر أخبار رحلتك";
        translated = "Les nouvelles de votre séjour";
        break;
      case "profile":
        arabic = "مساحتك الشخصية";
        translated = "Votre espace personnel";
        break;
      case "album":
        arabic = "لحظات من عمرتك";
        translated = "Vos moments de l’Omra";
        break;
      case "trip":
        arabic = "تفاصيل رحلتك";
        translated = "Les détails de votre séjour";
        break;
      case "live":
        arabic = "استمع وشارك";
        translated = "Écouter et participer";
        break;
      case "chat":
        arabic = "فوجك ورفاق رحلتك";
        translated = "Votre groupe et vos proches";
        break;
      case "meeting-points":
        arabic = "التقِ بفوجك";
        translated = "Retrouvez votre groupe";
        break;
      case "daily-report":
        arabic = "متابعة حالة فوجك";
        translated = "Le suivi de votre groupe";
        break;
      case "trip-review":
        arabic = "شاركنا تجربتك";
        translated = "Partagez votre avis";
        break;
      case "call-guide":
        arabic = "مرافق رحلتك";
        translated = "Votre accompagnateur";
        break;
      case "intelligence":
        arabic = "ما يحتاج انتباهك";
        translated = "Les points à vérifier";
        break;
      case "sign-translation":
        arabic = "افهم ما حولك";
        translated = "Lire les panneaux";
        break;
      default:
        arabic = "";
        translated = "";
    }
    // French is used only when requested and a translation exists. Otherwise the Arabic text is
    // returned, which is empty for unknown ids.
    return french && !translated.isEmpty() ? translated : arabic;
  }

  /**
   * Converts dp to pixels for this view's context through RafiqDesign.dp.
   */
  private int dp(float value) { return RafiqDesign.dp(getContext(), value); }
  /**
   * Averages each channel with 255 using integer division, so black becomes (127, 127, 127). The
   * alpha channel is dropped.
   */
  private static int brighten(int rgb) { return Color.rgb((Color.red(rgb)+255)/2,
      (Color.green(rgb)+255)/2, (Color.blue(rgb)+255)/2); }
  /**
   * Scales each channel by factor and rounds. 0xFF8040 at 0.75 becomes (191, 96, 48), fully
   * opaque.
   */
  private static int shade(int rgb, float factor) {
    return Color.rgb(Math.round(Color.red(rgb)*factor),
        Math.round(Color.green(rgb)*factor), Math.round(Color.blue(rgb)*factor));
  }
  /**
   * Blends the accent into a base colour: 22% over a dark brown in dark mode, 12% over white in
   * light mode. In dark mode, a red channel of 255 gives round(55 * 0.78 + 255 * 0.22) = 99.
   */
  private static int tint(int accent, boolean dark) {
    float fraction = dark ? .22f : .12f;
    int base = dark ? 0xFF373021 : 0xFFFFFFFF;
    return Color.rgb(Math.round(Color.red(base)*(1-fraction)+Color.red(accent)*fraction),
        Math.round(Color.green(base)*(1-fraction)+Color.green(accent)*fraction),
        Math.round(Color.blue(base)*(1-fraction)+Color.blue(accent)*fraction));
  }
}

/*
 * Brings back location sharing that a pilgrim or guide enabled earlier. The consent record lives
 * in a LocalStore scoped to the last signed-in user. savedGroup reads the shared group from it,
 * and rememberGroup and clearPending update or prune data under that group. restore sends a resume
 * notice when there is a saved group and a live session, but background permission is missing or
 * the sharing service does not resume. explainBackground offers the app's settings page so the
 * user can grant background location.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

public final class LocationContinuity {
  /**
   * Returns null when no user is saved, the JSON fails to parse, the role is neither pilgrim nor
   * guide, or the id is empty. Any exception also gives null, so every caller null-checks the
   * result.
   */
  private static LocalStore local(Context context) {
    try {
      SecureStore session = new SecureStore(context);
      String raw = session.get("last-user");
      if (raw == null) return null;
      JSONObject user = new JSONObject(raw);
      if (!"pilgrim".equals(user.optString("role")) && !"guide".equals(user.optString("role")) || user.optString("id").isEmpty()) return null;
      LocalStore store = new LocalStore(context);
      store.scope(user.optString("id"));
      return store;
    } catch (Exception ex) { return null; }
  }
  /**
   * An empty string stands for no active consent: no store, no record, or enabled is false.
   * Callers test isEmpty, never null.
   */
  public static String savedGroup(Context context) { LocalStore local = local(context); JSONObject saved = local == null ? null : local.get("location-consent"); return saved == null || !saved.optBoolean("enabled") ? "" : saved.optString("group_id"); }
  /**
   * Only updates a record that is already enabled and never creates one. The record is rewritten
   * with 365 days in milliseconds (31,536,000,000), and failures are dropped.
   */
  public static void rememberGroup(Context context, String group) { LocalStore local = local(context); JSONObject saved = local == null ? null : local.get("location-consent"); if (saved == null || !saved.optBoolean("enabled")) return; try { saved.put("group_id", group); local.put("location-consent", saved, 365L * 24 * 60 * 60 * 1000); } catch (Exception ignored) { } }
  /**
   * An empty group is skipped, so the bare key prefix is never removed.
   */
  public static void clearPending(Context context, String group) { LocalStore local = local(context); if (local != null && !group.isEmpty()) local.remove("offline-location55:" + group); }
  /**
   * Background location became a separate permission only at API 29, so older devices count as
   * allowed.
   */
  public static boolean backgroundAllowed(Context context) { return Build.VERSION.SDK_INT < 29 || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED; }
  public static void restore(Context context) {
    String group = savedGroup(context); if (group.isEmpty()) return;
    // The client is closed right after the check. Without a session, nothing is resumed or
    // announced.
    ApiClient api = new ApiClient(context); boolean hasSession = api.hasSession(); api.close();
    if (!hasSession) return;
    // Because of short-circuiting, resumeConsented is not even called when background access is
    // missing. In that case the notice appears directly.
    if (!backgroundAllowed(context) || !LocationSharingService.resumeConsented(context, group)) showResumeNotice(context);
  }
  /**
   * savedGroup is checked again, so consent withdrawn since restore produces no notice.
   */
  public static void showResumeNotice(Context context) { if (!savedGroup(context).isEmpty()) NotificationReceiver.showAccountNotice(context, "rafiq_location_resume", 7162, "استئناف مشاركة الموقع", "افتح رفيق لاستئناف المشاركة التي فعّلتها. آخر موقع محفوظ لا يمثل موقعك الآن.", false); }
  public static void explainBackground(Activity activity) {
    if (Build.VERSION.SDK_INT < 29 || backgroundAllowed(activity)) return;
    // A RuntimeException from startActivity, such as no activity to handle the intent, is
    // swallowed. The negative button only dismisses the dialog.
    new AlertDialog.Builder(activity).setTitle("استمرار مشاركة الموقع").setMessage("اختياري: للسماح لرفيق باستئناف المشاركة التي فعّلتها بعد إعادة تشغيل الهاتف، افتح أذونات الموقع واختر السماح طوال الوقت. يُرسل موقعك إلى المرشد والإدارة مع إشعار ظاهر، ويمكنك إيقاف المشاركة أو سحب الإذن في أي وقت. يمكنك متابعة استخدام التطبيق دون هذا الإذن.").setPositiveButton("فتح أذونات الموقع", (dialog, which) -> { try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); } catch (RuntimeException ignored) { } }).setNegativeButton("لاحقًا", null).show();
  }
}

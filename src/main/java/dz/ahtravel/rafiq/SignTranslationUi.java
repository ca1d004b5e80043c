/*
 * Shows a status line and a button that open a live camera for translating signs into Arabic,
 * asking once for consent that is then stored on the device. Each frame from LiveSignCamera is
 * sent as base64 JPEG to "ai/sign", and the reply or a localized error goes back to that camera
 * through result. The cameraEpoch and requestEpoch counters, together with valid(), let callbacks
 * from an older camera, request or login be ignored. show() creates the status view that later
 * callbacks write to. pause() and close() cancel the pending request, and close() also turns every
 * later callback into a no-op.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;

public final class SignTranslationUi {
  private final Activity activity;
  private final LinearLayout parent;
  private final ApiClient sessionApi;
  private final boolean dark;
  private final boolean senior;
  private final String cookie;
  /**
   * One policy instance is shared by every camera this screen opens.
   */
  private final SignCapturePolicy policy = new SignCapturePolicy();
  private ApiClient cameraApi;
  private LiveSignCamera live;
  private AlertDialog consent;
  private TextView status;
  private boolean closed;
  /**
   * Incremented for each frame sent and on every cancel, so a reply is used only while its
   * captured id still equals this value.
   */
  private int requestEpoch;
  /**
   * Incremented by each open() and by close(), and captured by each listener as its ownerEpoch.
   */
  private int cameraEpoch;

  public SignTranslationUi(Activity activity, LinearLayout parent, ApiClient apiClient, PlatformFeatures platform, boolean dark, boolean senior) {
    this.activity = activity;
    this.parent = parent;
    this.sessionApi = apiClient;
    this.dark = dark;
    this.senior = senior;
    // The session key is captured once here; valid() fails if the client later holds another
    // session or none, so work started under one login never reports into another.
    this.cookie = apiClient.sessionKey();
  }

  private String tr(String arabic, String french) {
    return Localization.isFrench(activity) ? french : arabic;
  }

  /**
   * An empty cookie means no session existed at construction, so nothing may run even after a
   * later login.
   */
  private boolean valid() {
    return !closed
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && sessionApi.hasSession()
        && !cookie.isEmpty()
        && cookie.equals(sessionApi.sessionKey());
  }

  public void show() {
    status = new TextView(activity);
    status.setText(tr("جارٍ فتح ترجمة اللافتات إلى العربية…", "Ouverture du lecteur d’enseignes vers l’arabe…"));
    status.setTextSize(senior ? 18 : 14);
    status.setTypeface(RafiqDesign.font(false));
    status.setIncludeFontPadding(false);
    status.setPadding(20, 20, 20, 20);
    Localization.direction(status);
    parent.addView(status);
    Button openCamera = new Button(activity);
    openCamera.setText(tr("فتح الكاميرا للترجمة", "Ouvrir la caméra pour traduire"));
    RafiqDesign.button(openCamera, dark, false);
    openCamera.setOnClickListener(v -> start());
    parent.addView(openCamera);
    start();
  }

  private void start() {
    // Ignores taps while the consent dialog is up or a camera is running or waiting for
    // permission, so dialogs and cameras never stack.
    if (!valid() || (consent != null && consent.isShowing()) || (live != null && (live.active() || live.awaitingPermission()))) return;
    boolean accepted = activity.getSharedPreferences("device", 0).getBoolean("live_sign_consent", false);
    if (!accepted) {
      consent = new AlertDialog.Builder(activity)
        .setTitle(tr("ترجمة الكاميرا مباشرة", "Traduction avec la caméra"))
        .setMessage(tr(
          "تُرسل إطارات اللافتات إلى OpenAI عبر سيرفر رفيق لترجمتها للعربية. لا تُحفظ صور في رفيق. تحتاج الإنترنت؛ تجنب الأشخاص والوثائق. تتوقف الكاميرا عند الخروج.",
          "Les images des enseignes sont envoyées à OpenAI via le serveur Rafiq pour traduction en arabe. Rafiq ne conserve pas les images. Internet est nécessaire. Évitez les personnes et les documents. La caméra s’arrête quand vous quittez cet écran."))
        .setNegativeButton(tr("رجوع", "Retour"), null)
        .setPositiveButton(tr("افتح الكاميرا", "Ouvrir la caméra"), (d, i) -> {
          // Saved before opening, so later starts skip the dialog.
          activity.getSharedPreferences("device", 0).edit().putBoolean("live_sign_consent", true).apply();
          open();
        })
        .create();
      consent.show();
      RafiqDesign.polish(consent, dark);
      return;
    }
    open();
  }

  private void open() {
    if (!valid()) return;
    // If open() runs twice, the first listener keeps ownerEpoch 1 while cameraEpoch becomes 2, and
    // all of that listener's callbacks then return early.
    int ownerEpoch = ++cameraEpoch;
    if (live != null) live.close();
    // Closes the old camera's client, so frames from the new camera get a fresh ApiClient.
    cancelRequest();
    live = new LiveSignCamera(activity, new LiveSignCamera.Listener() {
      @Override public void frame(byte[] jpeg) {
        try {
          // Snapshots the current camera, so the reply can check that it still belongs to this
          // same camera.
          LiveSignCamera camera = live;
          if (!valid() || ownerEpoch != cameraEpoch || camera == null || !camera.active()) return;
          // Created lazily; cancelRequest nulls it, so the next frame after a cancel builds a new
          // client.
          if (cameraApi == null) cameraApi = new ApiClient(activity);
          ApiClient client = cameraApi;
          int id = ++requestEpoch;
          JSONObject body = new JSONObject()
            .put("image_base64", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            .put("confirmed", true);
          client.post("ai/sign", body, (data, error) -> {
            // Drop replies that belong to an older request, camera or client.
            if (!valid() || id != requestEpoch || ownerEpoch != cameraEpoch || cameraApi != client || live != camera || !camera.active()) return;
            if (error != null) {
              // Auto-reading continues unless the policy marks this status and message as
              // terminal; the flag is passed to result as its last argument.
              boolean retry = !SignCapturePolicy.terminal(error.status, error.message);
              camera.result("", "", errorMessage(error, retry), true, retry);
              return;
            }
            // Both fields must be JSON strings; a missing, null or numeric value is treated as an
            // incomplete translation that may be retried.
            if (data == null || !(data.opt("original") instanceof String) || !(data.opt("arabic") instanceof String)) {
              camera.result("", "", tr("وصلت ترجمة غير مكتملة. أعد المحاولة.", "La traduction est incomplète. Réessayez."), true, true);
              return;
            }
            camera.result(data.optString("original"), data.optString("arabic"), "", false, true);
          });
        } catch (Exception e) {
          // Reached when building the JSON body or sending the request throws; the error is
          // reported only to a camera that is still current.
          if (valid() && ownerEpoch == cameraEpoch && live != null && live.active()) {
            live.result("", "", tr("تعذر تجهيز الإطار. أعد المحاولة.", "Impossible de préparer l’image. Réessayez."), true, true);
          }
        } finally {
          // Wipe the frame bytes once they have been encoded or rejected.
          if (jpeg != null) Arrays.fill(jpeg, (byte) 0);
        }
      }
      @Override public void stopped() {
        // A stop from a superseded camera must not cancel the newer camera's request.
        if (ownerEpoch != cameraEpoch) return;
        cancelRequest();
        if (valid()) status.setText(tr("توقفت الكاميرا والترجمة. يمكنك فتحها من جديد.", "La caméra et la traduction sont arrêtées. Vous pouvez les rouvrir."));
      }
      @Override public void error(String message) { if (valid() && ownerEpoch == cameraEpoch) status.setText(message); }
    }, policy);
    live.show();
  }


  /**
   * Checks run in order: hourly limit, then session statuses 401/403/423, then 429, then network.
   * For example, a 429 that is not the hourly limit returns the busy text. After that, Arabic
   * shows the server's message, while French uses fixed text chosen by retry and by status 422.
   */
  private String errorMessage(ApiClient.Failure error, boolean retry) {
    if (SignCapturePolicy.hourlyLimit(error.status, error.message)) return tr("وصلت الوكالة إلى حد الترجمة لهذه الساعة. توقفت القراءة التلقائية؛ حاول لاحقاً.", "La limite horaire de l’agence est atteinte. Lecture automatique arrêtée ; réessayez plus tard.");
    if (error.status == 401 || error.status == 403 || error.status == 423) return tr("الترجمة غير متاحة لهذه الجلسة. توقفت القراءة التلقائية؛ راجع تسجيل الدخول.", "La traduction n’est pas disponible pour cette session. Lecture automatique arrêtée ; vérifiez votre connexion.");
    if (error.status == 429) return tr("خدمة الترجمة مشغولة. ستُعاد المحاولة بعد لحظات.", "Le service est occupé. Nouvelle tentative dans un instant.");
    if (error.network) return tr("تعذر الاتصال. تحقق من الإنترنت؛ ستُعاد المحاولة بعد لحظات.", "Connexion impossible. Vérifiez Internet ; une nouvelle tentative est prévue.");
    if (!Localization.isFrench(activity)) return error.message + (retry ? "" : " توقفت القراءة التلقائية.");
    if (!retry) return "Lecture automatique arrêtée. Vérifiez le service auprès de l’agence avant de réessayer.";
    if (error.status == 422) return "L’enseigne n’est pas assez lisible. Rapprochez la caméra et stabilisez-la.";
    return "Le service n’a pas pu terminer la traduction. Une nouvelle tentative est prévue.";
  }

  private void cancelRequest() {
    // Bumping the counter first makes any reply still in flight fail its id check before the
    // client is closed.
    requestEpoch++;
    ApiClient request = cameraApi;
    cameraApi = null;
    if (request != null) request.close();
  }

  public boolean onRequestPermissionsResult(int requestCode) {
    // Returns true only when a camera exists and reports that it handled this request code.
    return live != null && live.permission(requestCode);
  }

  /**
   * Leaves cameraEpoch unchanged, so the same camera and listener stay current after resuming.
   */
  public void pause() { cancelRequest(); if (live != null) live.pause(); }

  public void close() {
    // The flag and the epoch are set before the camera closes, so any stopped or error callback
    // that closing triggers is ignored.
    closed = true;
    cameraEpoch++;
    cancelRequest();
    if (consent != null) { consent.dismiss(); consent = null; }
    if (live != null) { live.close(); live = null; }
  }
}

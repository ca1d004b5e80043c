/*
 * Shows one dialog per activity that reports four background-readiness checks and offers buttons
 * that lead to the matching system or app setup screens. A Handler on the main looper refreshes
 * the status every two seconds. A static map tracks the open dialog for each activity, so show()
 * does not stack dialogs and close() can dismiss one. The dismiss listener stops the refresh loop
 * and drops the map entry. Each button action and each refresh re-reads the signed-in account and
 * does nothing, or dismisses the dialog, if it no longer matches the account captured when the
 * dialog opened. translate() maps a fixed set of Arabic phrases to French.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.WeakHashMap;

import org.json.JSONObject;

public final class BackgroundSetup {
    /**
     * Keyed by activity, so each activity has at most one tracked dialog. Entries are removed by
     * close() or by the dismiss listener set in show().
     */
    private static final WeakHashMap<Activity, AlertDialog> activeDialogs = new WeakHashMap<>();

    /**
     * Returns false when no dialog is tracked, and also when a tracked dialog has already left the
     * screen.
     */
    public static boolean isShowing(Activity activity) {
        AlertDialog dialog = activeDialogs.get(activity);
        return dialog != null && dialog.isShowing();
    }

    /**
     * The entry is removed before dismissing, so the dismiss listener's own remove finds nothing.
     * Calling this with no dialog open does nothing.
     */
    public static void close(Activity activity) {
        AlertDialog dialog = activeDialogs.remove(activity);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Parses the "last-user" JSON from SecureStore and returns its id only when the role is
     * "pilgrim" or "guide". Any other role, a missing entry or a parse failure yields an empty
     * string, and show() then opens nothing.
     */
    private static String owner(Activity activity) {
        try {
            JSONObject user = new JSONObject(new SecureStore(activity).get("last-user"));
            if (("pilgrim".equals(user.optString("role")) || "guide".equals(user.optString("role")))) return user.optString("id");
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Arabic is returned whenever Localization does not report French.
     */
    private static String localized(Activity activity, String arabic, String french) {
        return Localization.isFrench(activity) ? french : arabic;
    }

    /**
     * If the requested settings screen cannot be started, falls back to this app's details page. A
     * second failure is swallowed, so a tap never propagates the exception.
     */
    private static void open(Activity activity, Intent intent) {
        try { activity.startActivity(intent); }
        catch (RuntimeException ignored) {
            try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()))); }
            catch (RuntimeException ignoredAgain) {}
        }
    }

    /**
     * Below API 33 there is no runtime notification permission, so only the app-level switch is
     * checked. A null manager is treated as enabled, leaving the permission as the only deciding
     * factor.
     */
    private static boolean notifications(Activity activity) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        boolean permission = Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return permission && (manager == null || manager.areNotificationsEnabled());
    }

    /**
     * Adds a full-width, wrap-height button (-1 and -2 are MATCH_PARENT and WRAP_CONTENT) with an
     * 8dp top margin. Buttons therefore stack below the labels in the order they are created.
     */
    private static Button button(Activity activity, LinearLayout content, String text,
            Runnable action) {
        Button choice = new Button(activity);
        choice.setText(text);
        RafiqDesign.button(choice, false, false);
        choice.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = RafiqDesign.dp(activity, 8);
        content.addView(choice, layout);
        return choice;
    }

    /**
     * Returns without effect if a dialog is already showing for this activity, if there is no
     * eligible account, or if the activity is finishing or destroyed. The account is captured once
     * and later compared against fresh reads.
     */
    public static void show(Activity activity, Runnable backToSharing) {
        if (isShowing(activity)) return;
        String account = owner(activity);
        if (account.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(Localization.layoutDirection(activity));
        int pad = RafiqDesign.dp(activity, 18); content.setPadding(pad, pad, pad, pad);
        // Starts empty; the first refresh run fills it.
        TextView status = RafiqDesign.rawLabel(activity, "", 14, -13817309, false);
        status.setLineSpacing(RafiqDesign.dp(activity, 5), 1.1F); content.addView(status);
        TextView warning = RafiqDesign.rawLabel(activity, localized(activity,
                "مشاركة الموقع تستمر بعد غلق الواجهة مع إشعار ظاهر. المزامنة تحتاج الإنترنت؛ "
                + "قد يؤخرها توفير البطارية. إيقاف رفيق إجباريًا يتطلب فتحه مجددًا.",
                "Le partage de position continue après la fermeture de l’écran de Rafiq, "
                + "avec une notification visible. La synchronisation nécessite Internet et peut "
                + "être retardée par l’économie de batterie. Après un arrêt forcé, rouvrez Rafiq."),
                12, -8817298, false);
        warning.setPadding(0, pad / 2, 0, pad / 2);
        content.addView(warning);
        // Wrapping the content in a ScrollView keeps the two labels and up to four buttons
        // reachable on short screens.
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        // The positive button has a null listener, so it only dismisses the dialog, which fires
        // the dismiss listener.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(localized(activity,
                "العمل في الخلفية", "Fonctionnement en arrière-plan")).setView(scroll)
                .setPositiveButton(localized(activity, "تم", "Terminé"), null).create();
        // Created after the dialog so its action can dismiss it. backToSharing runs only after
        // dismissal, and only for the same account.
        Button startSharing = button(activity, content, localized(activity,
                "تهيئة مشاركة الموقع", "Configurer le partage"), () -> {
            if (account.equals(owner(activity))) { dialog.dismiss(); backToSharing.run(); }
        });
        Button background = button(activity, content, localized(activity,
                "الاستمرار بعد تشغيل الهاتف", "Reprendre après redémarrage"), () -> {
            if (account.equals(owner(activity))) LocationContinuity.explainBackground(activity);
        });
        button(activity, content, localized(activity,
                "إعداد البطارية لرفيق", "Régler la batterie pour Rafiq"), () -> {
            // This nested dialog is not tracked in activeDialogs and stays independent of the
            // refresh loop.
            if (!account.equals(owner(activity))) return;
            AlertDialog batteryDialog = new AlertDialog.Builder(activity)
                    .setTitle(localized(activity, "السماح بالعمل في الخلفية",
                            "Autoriser l’arrière-plan"))
                    .setMessage(localized(activity,
                            "في قائمة البطارية اختر كل التطبيقات ثم رفيق المعتمر، واختر غير محسّن "
                            + "أو غير مقيّد إن توفر. هذا اختياري وقد يزيد استهلاك البطارية. "
                            + "بعض الهواتف فيها أيضًا خيار التشغيل التلقائي داخل إعدادات رفيق.",
                            "Dans la liste de batterie, choisissez Toutes les applications puis "
                            + "Rafiq, et Non optimisé ou Sans restriction si disponible. C’est "
                            + "facultatif et peut augmenter la consommation. Certains téléphones "
                            + "proposent aussi un réglage de démarrage automatique."))
                    .setPositiveButton(localized(activity, "فتح إعدادات البطارية",
                            "Ouvrir les réglages"), (selected, which) -> open(activity,
                            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                    .setNegativeButton(localized(activity, "لاحقًا", "Plus tard"), null).create();
            // polish is applied after show, matching the order used for the main dialog.
            batteryDialog.show(); RafiqDesign.polish(batteryDialog, false);
        });
        Button alerts = button(activity, content, localized(activity,
                "إعداد الإشعارات", "Régler les notifications"), () -> {
            // Opens this package's notification settings, or the app details page if that screen
            // cannot be started.
            if (account.equals(owner(activity))) open(activity,
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        });
        // Bound to the main looper so refresh updates the views on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Refreshes the status every two seconds while the dialog stays open for the same account.
        Runnable refresh = new Runnable() { @Override public void run() {
            // Returns without reposting, which ends the loop once the dialog is gone.
            if (!dialog.isShowing()) return;
            // Dismissing here also triggers the dismiss listener, which clears pending callbacks
            // and the map entry.
            if (activity.isFinishing() || activity.isDestroyed()
                    || !account.equals(owner(activity))) { dialog.dismiss(); return; }
            String groupId = LocationContinuity.savedGroup(activity);
            // An empty saved group means no share is saved, and runningFor is asked about that
            // same group.
            boolean shareSaved = !groupId.isEmpty(); boolean shareRunning = LocationSharingService.runningFor(groupId);
            boolean afterReboot = LocationContinuity.backgroundAllowed(activity);
            boolean alertsReady = notifications(activity);
            PowerManager power = activity.getSystemService(PowerManager.class);
            // A null PowerManager counts as not exempt.
            boolean batteryFree = power != null && power.isIgnoringBatteryOptimizations(activity.getPackageName());
            // The sharing line picks running first, then saved. For example, running gives "actif
            // en arrière-plan" even with a saved group; not running with a saved group gives
            // "démarrage en attente"; neither gives "désactivé".
            status.setText(localized(activity, "مشاركة الموقع: ", "Partage : ")
                    + localized(activity, shareRunning ? "تعمل في الخلفية" : shareSaved
                    ? "بانتظار بدء الخدمة" : "متوقفة", shareRunning ? "actif en arrière-plan"
                    : shareSaved ? "démarrage en attente" : "désactivé") + "\n"
                    + localized(activity, "بعد تشغيل الهاتف: ", "Après redémarrage : ")
                    + localized(activity, afterReboot ? "الإذن متوفر" : "إذن طوال الوقت اختياري",
                    afterReboot ? "autorisation accordée" : "autorisation permanente facultative") + "\n"
                    + localized(activity, "الإشعارات: ", "Notifications : ")
                    + localized(activity, alertsReady ? "مفعّلة" : "تحتاج إذنًا",
                    alertsReady ? "activées" : "autorisation nécessaire") + "\n"
                    + localized(activity, "البطارية: ", "Batterie : ") + localized(activity,
                    batteryFree ? "غير مقيّدة بالتحسين" : "إعدادات النظام العادية",
                    batteryFree ? "exemption d’optimisation active" : "réglages système standards"));
            // Buttons whose goal is already met are hidden. The reboot button is only disabled, so
            // it stays visible.
            startSharing.setVisibility(shareRunning ? View.GONE : View.VISIBLE);
            background.setEnabled(!afterReboot); alerts.setVisibility(alertsReady ? View.GONE : View.VISIBLE);
            // Reposts itself after 2000 ms. This repeats until a check above returns early.
            handler.postDelayed(this, 2000);
        }};
        // Removing all callbacks on this handler stops the loop however the dialog closes, whether
        // from Done, close() or an account change.
        dialog.setOnDismissListener(dismissed -> { handler.removeCallbacksAndMessages(null); activeDialogs.remove(activity); });
        // The dialog is registered before show() so that isShowing() sees it at once. post()
        // defers the first refresh to the next main-loop turn, after polish.
        activeDialogs.put(activity, dialog); dialog.show(); RafiqDesign.polish(dialog, false); handler.post(refresh);
    }

    /**
     * In Arabic mode the phrase goes straight through Localization.text. In French mode it is
     * looked up in the table below, and an unmatched phrase falls back to Localization.text with
     * the Arabic string.
     */
    public static String translate(Activity activity, String arabic) {
        if (!Localization.isFrench(activity)) return Localization.text(activity, arabic);
        String[][] values = {
            {"رفيق معاك حتى والشاشة مغلقة", "Rafiq vous accompagne, écran éteint"},
            {"بعد موافقتك، يستمر إرسال موقعك للمرشد والإدارة ومتابعة تنبيهات الرحلة مع إشعار ظاهر. تستطيع إيقاف مشاركة الموقع في أي وقت.",
             "Avec votre accord, Rafiq continue à partager votre position avec le guide et l’agence et à vérifier les alertes du voyage. Une notification reste visible. Vous pouvez arrêter le partage à tout moment."},
            {"تشغيل رفيق في الخلفية", "Activer Rafiq en arrière-plan"},
            {"بالموافقة، تشارك موقعك ودقته والبطارية مع مرشد فوجك والإدارة أثناء الرحلة، حتى مع غلق الواجهة. يظهر إشعار للمشاركة ويمكنك إيقافها. لا يبدأ تسجيل صوت أو تصوير. تقدر تستعمل التطبيق دون مشاركة الموقع.",
             "Avec votre accord, votre position, sa précision et le niveau de batterie sont partagés avec le guide de votre groupe et l’agence, même après avoir fermé l’écran de Rafiq. Une notification permet de suivre le partage et de l’arrêter. Aucun enregistrement audio ou vidéo ne démarre. L’application reste utilisable sans partage."},
            {"أوافق، تشغيل", "J’accepte, activer"}, {"لاحقًا", "Plus tard"},
            {"فعّل موقع الهاتف", "Activez la localisation du téléphone"},
            {"فعّل GPS ثم ارجع إلى رفيق. نكمل التشغيل تلقائيًا بعد رجوعك.",
             "Activez le GPS puis revenez à Rafiq. L’activation se terminera automatiquement à votre retour."},
            {"GPS ما زال متوقفًا. يمكنك تشغيله لاحقًا؛ لم نبدأ مشاركة الموقع.",
             "Le GPS est toujours désactivé. Vous pouvez l’activer plus tard ; le partage n’a pas démarré."},
            {"لم يُسمح بالموقع. افتح أذونات رفيق إذا أردت تشغيل المشاركة، أو واصل دونها.",
             "La localisation n’est pas autorisée. Ouvrez les autorisations de Rafiq pour activer le partage, ou continuez sans partager."}
        };
        // A linear scan where the first exact match wins. Any difference in punctuation or spacing
        // misses the table.
        for (String[] pair : values) if (pair[0].equals(arabic)) return pair[1];
        return Localization.text(activity, arabic);
    }
}

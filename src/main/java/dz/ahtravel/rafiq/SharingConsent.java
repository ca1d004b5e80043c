/*
 * Checks the server's consent status, shows a sharing-terms dialog for an activity, posts
 * acceptance, and reports an outcome string to an optional callback. Each activity has one live
 * request, named by a fresh token object. Every asynchronous callback compares against that token,
 * so a superseded or dismissed request cannot report twice. show skips the dialog when consent
 * already exists, while review always opens it and stays silent on load errors. dismiss clears
 * both maps first, so the dismiss listener's finish finds no token and reports nothing.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

final class SharingConsent {
    /**
     * Weak keys let a finished activity be collected. The value is a fresh Object whose identity
     * names the current request, present from the status call until finish, so isOpen is true even
     * before any dialog exists.
     */
    private static final WeakHashMap<Activity, Object> requests = new WeakHashMap<>();
    /**
     * Holds the dialog only once it is built, so a request still waiting on the status call has no
     * entry here.
     */
    private static final WeakHashMap<Activity, AlertDialog> dialogs = new WeakHashMap<>();

    static boolean isOpen(Activity activity) {
        return requests.containsKey(activity);
    }

    static void dismiss(Activity activity) {
        AlertDialog dialog = dialogs.remove(activity);
        requests.remove(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Acts only when token is still the activity's current one, so a late callback from an older
     * or dismissed request is a no-op. Both maps are cleared before the callback runs, so the
     * callback can start a new request.
     */
    private static void finish(Activity activity, Object token,
                               Consumer<String> finished, String result) {
        if (requests.get(activity) == token) {
            requests.remove(activity);
            dialogs.remove(activity);
            if (finished != null) {
                finished.accept(result);
            }
        }
    }

    static void review(Activity activity, ApiClient api, LocalStore preferences,
                       Runnable reviewed, Consumer<String> finished) {
        show(activity, api, preferences, reviewed, true, finished);
    }

    static void show(Activity activity, ApiClient api, LocalStore preferences,
                     Runnable accepted) {
        show(activity, api, preferences, accepted, false, null);
    }

    private static void show(Activity activity, ApiClient api, LocalStore preferences,
                             Runnable accepted, boolean allowClosedAccount,
                             Consumer<String> finished) {
        // A second request on the same activity is refused with "busy" rather than queued.
        if (isOpen(activity)) {
            if (finished != null) {
                finished.accept("busy");
            }
            return;
        }
        Object token = new Object();
        requests.put(activity, token);
        // Captured so each later step can tell whether the session changed while waiting; a change
        // ends the flow.
        String activeKey = api.sessionKey();
        api.get("safety/status", (response, error) -> {
            // Any of these means the answer belongs to a gone activity, another session or a
            // superseded request; finish still reports "identity" only if the token is current.
            if (activity.isFinishing()
                    || activity.isDestroyed()
                    || !activeKey.equals(api.sessionKey())
                    || requests.get(activity) != token) {
                finish(activity, token, finished, "identity");
                return;
            }
            if (error != null) {
                if (!allowClosedAccount) {
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
                }
                finish(activity, token, finished, "error");
                return;
            }
            // Without a policy version there is nothing to show or post back, so no dialog is
            // built.
            if (response == null || response.optString("policy_version").isEmpty()) {
                finish(activity, token, finished, "error");
                return;
            }
            // Review mode skips this shortcut and always shows the terms. finish runs first so the
            // request is closed before accepted may start new work.
            if (response.optBoolean("accepted") && !allowClosedAccount) {
                finish(activity, token, finished, "already");
                preferences.resumeConsent();
                if (accepted != null) {
                    accepted.run();
                }
                Toast.makeText(activity,
                        response.optBoolean("posting_restricted")
                                ? "الموافقة مسجلة، لكن النشر مقيّد. تواصل مع الإدارة."
                                : "موافقتك مسجلة. تتم مراجعة الرسائل المنتظرة.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            LinearLayout shell = new LinearLayout(activity);
            shell.setOrientation(LinearLayout.VERTICAL);
            // 20 dp converted to pixels, e.g. density 2.0 gives 40 px on each side.
            int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
            shell.setPadding(pad, pad, pad, pad);
            shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            TextView text = new TextView(activity);
            text.setTextSize(14);
            text.setText("رفيق مساحة لخدمة الرحلة. قبل إرسال المحتوى أو مشاركته:\n\n"
                    + "• انشر ما تملك حق مشاركته، واحترم خصوصية المسافرين وموافقتهم على الصور.\n\n"
                    + "• يُمنع التهديد والتحرش والكراهية والاحتيال والمحتوى الجنسي والاستغلال وإيذاء الأطفال والمحتوى المخالف للقانون.\n\n"
                    + "• لا تنشر كلمات المرور أو وثائق الآخرين أو جوازاتهم أو مواقعهم دون حق وموافقة.\n\n"
                    + "• يمكن الإبلاغ عن المحتوى والحسابات وحظر المحادثات الخاصة. تراجع الإدارة البلاغات ومقتطفات المحتوى، ويمكنها إخفاؤه أو تقييد النشر. تبقى المساعدة وخدمات الرحلة متاحة.\n\n"
                    + "• قد يخطئ المساعد الذكي. راجع المرشد في المسائل الدينية والجهات المختصة في الأمور الطبية والطارئة.\n\n"
                    + "يمكن الاعتراض لدى الوكالة برقم الطلب. هذه الموافقة لا تفعّل مشاركة الموقع أو روابط العائلة؛ لكل منها موافقة مستقلة.\n\n"
                    + "بعد موافقتك نعيد محاولة رسائلك المنتظرة المسموح بها.\n"
                    + "نسخة الشروط: " + response.optString("policy_version"));
            shell.addView(text);

            CheckBox check = new CheckBox(activity);
            check.setText("قرأت شروط المشاركة وأوافق عليها");
            check.setChecked(false);
            shell.addView(check);

            ScrollView wrapper = new ScrollView(activity);
            wrapper.addView(shell);
            // Null listeners here. The positive button gets its own click handler on show,
            // replacing the default dismiss-on-click so the dialog stays open during the post. The
            // negative button keeps the default dismiss, which ends as "later".
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("شروط المشاركة والخصوصية")
                    .setView(wrapper)
                    .setNegativeButton("لاحقًا", null)
                    .setPositiveButton("أوافق وأتابع", null)
                    .create();
            // One-element array so the lambdas can change it; it turns true only after the server
            // confirms.
            boolean[] submitted = new boolean[] {false};
            dialogs.put(activity, dialog);
            // Every dismissal, by button, back press or code, reports through finish, which maps
            // the flag to "accepted" or "later".
            dialog.setOnDismissListener(done ->
                    finish(activity, token, finished,
                            submitted[0] ? "accepted" : "later"));
            dialog.setOnShowListener(shown -> {
                Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button exists only after show, so it is disabled here and follows the
                // checkbox from then on.
                confirm.setEnabled(false);
                check.setOnCheckedChangeListener((button, value) -> confirm.setEnabled(value));
                confirm.setOnClickListener(view -> {
                    // Guards again at click time: an unchecked box or a changed session ignores
                    // the click.
                    if (!check.isChecked()
                            || !activeKey.equals(api.sessionKey())) {
                        return;
                    }
                    // Both controls lock during the post so a second tap cannot send a duplicate
                    // request.
                    confirm.setEnabled(false);
                    check.setEnabled(false);
                    try {
                        api.post("safety/consent", new JSONObject()
                                        .put("accepted", true)
                                        .put("version", response.getString("policy_version")),
                                (result, consentError) -> {
                                    // Dismissing routes the outcome through the dismiss listener;
                                    // submitted is still false, so a current token would report
                                    // "later".
                                    if (activity.isFinishing()
                                            || activity.isDestroyed()
                                            || !activeKey.equals(api.sessionKey())
                                            || requests.get(activity) != token) {
                                        dialog.dismiss();
                                        return;
                                    }
                                    // Failures unlock the controls and keep the dialog open for
                                    // another try.
                                    if (consentError != null) {
                                        check.setEnabled(true);
                                        confirm.setEnabled(check.isChecked());
                                        Toast.makeText(activity, consentError.message,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Success needs ok true and the shown policy version echoed
                                    // back; receiving a different version counts as unconfirmed.
                                    if (result == null
                                            || !result.optBoolean("ok")
                                            || !response.optString("policy_version")
                                            .equals(result.optString("version"))) {
                                        check.setEnabled(true);
                                        confirm.setEnabled(check.isChecked());
                                        Toast.makeText(activity,
                                                "لم يتم تأكيد الموافقة. حاول مجددًا عند الاتصال.",
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Kept for a year: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000
                                    // ms, computed in long because it exceeds the int range.
                                    preferences.put("sharing-reviewed63", result,
                                            365L * 24 * 60 * 60 * 1000);
                                    // Set before dismiss so the listener reports "accepted"
                                    // instead of "later".
                                    submitted[0] = true;
                                    preferences.resumeConsent();
                                    dialog.dismiss();
                                    if (accepted != null) {
                                        accepted.run();
                                    }
                                });
                    } catch (Exception unexpected) {
                        // Reached when building the JSON body throws, e.g. getString on a missing
                        // policy_version; the controls unlock as on a failed post.
                        check.setEnabled(true);
                        confirm.setEnabled(check.isChecked());
                    }
                });
            });
            dialog.show();
            RafiqDesign.polish(dialog, false);
        });
    }

}

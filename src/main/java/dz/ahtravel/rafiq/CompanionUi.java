/*
 * Builds a tabbed companion screen inside a host layout, where each tab loads one kind of group
 * record from the API and draws each record as a card. A card's buttons depend on the record's
 * kind and status, on whether the viewer owns it, and on the staff role. New records are entered
 * through dialogs, which can include an image from the Host or a voice recording, and go through
 * save or saveExtra. Card actions go through act, and both paths end in submit, which posts and
 * then reloads the visible list. The selected tab, a generation counter, visibleContent and the
 * paused flag are shared so that late callbacks are dropped. The owning screen is expected to call
 * pause and resume with its lifecycle.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one screen instance bound to a single group, user and session. Every network callback
 * first checks active(), so work that finishes after a pause, a session change or a detach does
 * nothing.
 */
final class CompanionUi {
    interface ImageResult { void done(byte[] value); }
    interface FormResult { void done(JSONObject value); }
    /**
     * pickImage hands the chosen image bytes to the callback, and create passes them straight into
     * save as the attached image.
     */
    interface Host { void pickImage(ImageResult result); void refresh(); }
    /**
     * IDS and NAMES are parallel arrays: index i of IDS is sent to the API and NAMES[i] is its tab
     * label. Their order is the tab order, and the "decision" tab is left out for non-staff users.
     */
    private static final String[] IDS = {"pace", "decision", "broadcast", "field", "buddy", "history"};
    private static final String[] NAMES = {"رحلة بإيقاعك", "اختبر قرارك", "شرح المرشد", "ملاحظات الميدان", "صحبة تناسبك", "تاريخ المكان"};

    private final Activity activity;
    private final LinearLayout root;
    private final ApiClient api;
    private final String gid;
    /**
     * Read from the client once, in the constructor, so active() can tell when the client has
     * moved to a different session.
     */
    private final String sessionKey;
    private final String uid;
    private final boolean staff;
    private final boolean dark;
    private final PlatformFeatures platform;
    private final Host host;
    /**
     * Id of the section whose tab is highlighted and whose records load() fetches; it starts at
     * the first tab.
     */
    private String selected = "pace";
    /**
     * The content container built by the latest show(). submit and the recording callback reload
     * or save only when their captured container is still this one.
     */
    private LinearLayout visibleContent;
    /**
     * Raised by every load() and every pause(). A load response is used only if the value it
     * captured is still current.
     */
    private int generation;
    /**
     * Keeps the schedule entry picked for a new decision between the two passes through create's
     * decision branch. It is emptied as soon as the form is submitted.
     */
    private String decisionScheduleId = "";
    private boolean paused;
    /**
     * Created on first use, either by media playback or by broadcast recording, and cancelled in
     * pause().
     */
    private VoiceNoteUi voice;
    /**
     * pause() clears every callback and message queued on this handler.
     */
    private final Handler handler = new Handler();

    /**
     * The session key is copied here, so if the client later reports a different key the instance
     * stops acting.
     */
    CompanionUi(Activity activity, LinearLayout root, ApiClient api, String gid, String uid, boolean staff, boolean dark, PlatformFeatures platform, Host host) {
        this.activity = activity; this.root = root; this.api = api; this.gid = gid; this.uid = uid; this.staff = staff; this.dark = dark; this.platform = platform; this.host = host; this.sessionKey = api.sessionKey();
    }

    /**
     * All four conditions must hold: not paused, activity not finishing, same session as at
     * construction, and root still attached to a window.
     */
    private boolean active() { return !paused && !activity.isFinishing() && sessionKey.equals(api.sessionKey()) && root.isAttachedToWindow(); }
    /**
     * Label with a theme-dependent text colour and 6dp of padding above and below.
     */
    private TextView text(String value, int sp) { TextView view = RafiqDesign.rawLabel(activity, value, sp, dark ? 0xFFF8F5F0 : 0xFF363B30, false); view.setPadding(0, RafiqDesign.dp(activity, 6), 0, RafiqDesign.dp(activity, 6)); return view; }
    /**
     * Builds a full-width button with an 8dp top margin. The click runs the action only while
     * active(), so taps after a pause or session change are ignored.
     */
    private Button button(String text, Runnable action) { Button button = new Button(activity); button.setText(text); button.setAllCaps(false); RafiqDesign.button(button, dark, false); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2); params.topMargin = RafiqDesign.dp(activity, 8); button.setLayoutParams(params); button.setOnClickListener(v -> { if (active()) action.run(); }); return button; }
    /**
     * Takes alternating key and value arguments. An odd count throws on the last missing value,
     * the exception is caught, and the pairs already added are kept: obj("a",1,"b") gives {"a":1}.
     * A null value leaves its key out.
     */
    private JSONObject obj(Object... values) { JSONObject output = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) output.put(values[i].toString(), values[i + 1]); } catch (Exception ignored) {} return output; }

    /**
     * Switches to the given section id and rebuilds the whole screen.
     */
    void show(String section) { selected = section; show(); }

    /**
     * Clears the paused flag and rebuilds root from scratch: heading, tab strip and an empty
     * content area, which load() then fills. The heading uses 25sp instead of 18sp when the
     * "senior" preference is set.
     */
    void show() {
        paused = false;
        root.removeAllViews();
        root.addView(text("مرافقة الرحلة", activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior", false) ? 25 : 18));
        root.addView(text("اختر ما تحتاجه، وتابع طلبك مع فريق الفوج.", 14));
        android.widget.HorizontalScrollView scroller = new android.widget.HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
        // The tab row is laid out right to left, so the first id appears at the right edge inside
        // the horizontal scroller.
        LinearLayout tabs = new LinearLayout(activity); tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); scroller.addView(tabs); root.addView(scroller);
        // Registering the new container here means containers from earlier builds stop matching
        // visibleContent, so their pending submits no longer reload them.
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); visibleContent = content; root.addView(content, new LinearLayout.LayoutParams(-1,-2));
        for (int i = 0; i < IDS.length; i++) {
            String id = IDS[i];
            // Staff see all six tabs; other users see every tab except "decision".
            if (staff || !id.equals("decision")) {
                // Tapping a tab rebuilds the entire screen, not only the content area, so the
                // highlight moves to the new tab.
                Button tab = button(NAMES[i], () -> { selected = id; show(); });
                // button() already applied the normal style; this second call restyles the tab so
                // only the selected id is highlighted.
                RafiqDesign.button(tab, dark, id.equals(selected));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2,-2);
                params.setMargins(RafiqDesign.dp(activity,4), RafiqDesign.dp(activity,8), RafiqDesign.dp(activity,4), RafiqDesign.dp(activity,12));
                tabs.addView(tab, params);
            }
        }
        load(content);
    }

    /**
     * Any kind without its own case, which includes "decision", gets the default comparison text.
     */
    private String intro(String kind) { return switch (kind) { case "pace" -> "تفضيلات المشي والشرح تساعد المرشد على تنسيق رحلة تناسبك."; case "field" -> "ملاحظات من الميدان، مع المصدر ووقت آخر تحقق."; case "buddy" -> "صحبة اختيارية داخل فوجك، وتأكيد بموافقة الطرفين."; case "broadcast" -> "شرح المرشد محفوظ هنا للاستماع إليه مجدداً، بعد مراجعته ونشره."; case "history" -> "اكتشف تاريخ المكان من مواد موثقة يراجعها الفريق."; default -> "قارن البدائل قبل اعتماد تغييرات البرنامج."; }; }

    /**
     * Clears the container and fills it in three steps: intro text, an optional add button, then a
     * loading line that the API response replaces. The incremented token makes any earlier load
     * still in flight stale.
     */
    private void load(LinearLayout content) {
        content.removeAllViews(); String section = selected; int token = ++generation;
        content.addView(text(intro(section), 15));
        // Staff can create records in every section; other users only in pace, field and buddy.
        // The pace button uses its own label.
        if (staff || Arrays.asList("pace", "field", "buddy").contains(section)) {
            Button add = button(section.equals("pace") ? "حدّد تفضيلات رحلتك" : "إضافة مشاركة", () -> create(section, content));
            RafiqDesign.button(add, dark, true); content.addView(add);
        }
        TextView status = text("جارٍ تحميل مشاركات الفوج…", 14); content.addView(status);
        api.get("companion?group_id=" + gid + "&kind=" + section, (response, error) -> {
            // Ignore responses that arrive after a tab switch, pause or newer reload.
            if (!active() || token != generation || !section.equals(selected)) return;
            // The loading line is removed before either error or result views are added, so it
            // never stays next to them.
            content.removeView(status);
            // On failure the error text and a retry button are shown, and the retry reloads this
            // same container.
            if (error != null) { content.addView(text(error.message, 14)); content.addView(button("إعادة المحاولة", () -> load(content))); return; }
            JSONArray items = response.optJSONArray("items");
            // A missing or empty items array shows the empty-state text; otherwise each entry
            // becomes a card in server order.
            if (items == null || items.length() == 0) content.addView(text("لا توجد مشاركات بعد. ابدأ بطلبك، وستظهر متابعة الفريق هنا.", 16));
            else for (int i = 0; i < items.length(); i++) card(content, items.optJSONObject(i));
            // A refresh button always ends a successful list, whether it is empty or not.
            content.addView(button("تحديث المشاركات", () -> load(content)));
        });
    }

    /**
     * Maps server status codes to labels; an unknown code is shown as it is.
     */
    private String status(String value) { return new HashMap<String,String>() {{ put("requested","طلب ينتظر الترتيب"); put("draft","مسودة"); put("unconfirmed","غير مؤكدة"); put("confirmed","مؤكدة"); put("expired","انتهت الصلاحية؛ تحتاج تحققاً"); put("published","منشور"); put("approved","معتمد"); put("handling","يتكفل به المرشد"); put("ended","منتهية"); put("open","متاح باختيار صاحبه"); put("proposed","ينتظر القبول المتبادل"); put("matched","تم القبول المتبادل"); put("withdrawn","انسحب"); put("reported","أُرسل بلاغ للفريق"); }}.getOrDefault(value, value); }

    /**
     * Draws one record. Entries that are null or have no payload object are skipped without any
     * view. Ownership is decided by comparing owner_id with this user's id.
     */
    private void card(LinearLayout content, JSONObject item) {
        if (item == null) return; JSONObject payload = item.optJSONObject("payload"); if (payload == null) return;
        String kind = item.optString("kind"), state = item.optString("status"); boolean owner = uid.equals(item.optString("owner_id"));
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(RafiqDesign.dp(activity,18),RafiqDesign.dp(activity,14),RafiqDesign.dp(activity,18),RafiqDesign.dp(activity,18));
        card.setBackground(RafiqDesign.border(activity, dark ? 0xFF352E20 : 0xFFFFFFFF, dark ? 0xFF5C5037 : 0xFFF0EBE2, 18));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1,-2); cardParams.topMargin = RafiqDesign.dp(activity,14); content.addView(card, cardParams); RafiqDesign.enter(card, 0, RafiqDesign.motion(false));
        // The title falls back to the owner's name, and then to a generic label.
        card.addView(text(payload.optString("title", item.optString("owner_name", "مشاركة من الفوج")), 18));
        // The status label and formatted update time share one small line.
        card.addView(text(status(state) + " · " + date(item.optString("updated_at")), 12));
        // Payload fields always appear in this fixed order, and only those that are present.
        // display() turns enum-like values such as "slow" into labels.
        for (String key : new String[]{"pace","format","detail","reception","note","place","source","observed_at","verified_at","alternative","date","rights","text","translation","reply","language","interests"}) if (payload.has(key)) card.addView(text(fieldName(key)+": "+display(payload,key), 15));
        if (kind.equals("field") && item.has("expires_at")) card.addView(text("الصلاحية: "+item.optString("expires_at"), 13));
        if (kind.equals("decision")) {
            JSONArray alternatives = item.optJSONArray("alternatives");
            if (alternatives != null) for (int i = 0; i < alternatives.length(); i++) {
                // Shows each alternative's label, time range and affected headcount. The warnings
                // array is concatenated as JSON text, or the word null when it is absent.
                JSONObject alternative = alternatives.optJSONObject(i); card.addView(text(alternative.optString("label")+" · "+alternative.optString("starts_at")+" → "+alternative.optString("ends_at")+"\nيتأثر "+alternative.optInt("affected_people")+" معتمر\n"+alternative.optJSONArray("warnings"),14));
                // Approval buttons exist only for staff, and only while the decision is still a
                // draft.
                if (staff && state.equals("draft")) card.addView(button("اعتماد: "+alternative.optString("label"), () -> decisionApproval(item, alternative, content)));
            }
        }
        // An approved pace record lists the arrangements staff attached when approving it.
        if (kind.equals("pace") && state.equals("approved")) { JSONArray plan = item.optJSONArray("arrangements"); for (int i=0;plan!=null&&i<plan.length();i++){JSONObject request=plan.optJSONObject(i); card.addView(text(request.optString("title")+"\n"+request.optString("starts_at")+" · "+request.optString("location")+"\n"+request.optString("note"),15));} }
        // The button text says a guide pointer exists when the payload carries one.
        if (payload.has("image_id")) card.addView(button("عرض الصورة" + (payload.has("pointer")?" ومؤشر المرشد":""), () -> image(item)));
        // Fetches the clip as base64 only when tapped, decodes it and plays it. A decoding or
        // playback exception shows a toast rather than crashing.
        if (payload.has("media_id")) card.addView(button("▶ استمع للمقطع · "+payload.optInt("media_seconds")+" ثانية", () -> api.get("companion-media?record_id="+item.optString("id"), (mediaResponse, mediaError) -> { if (!active()) return; if (mediaError != null) { toast(mediaError.message); return; } try { if (voice == null) voice = new VoiceNoteUi(activity); voice.play(Base64.decode(mediaResponse.getString("data_base64"), Base64.DEFAULT), payload.optString("title")); } catch (Exception error) { toast("تعذر تشغيل المقطع"); } })));
        // The historical comparison opens only for published history records.
        if (kind.equals("history") && state.equals("published")) card.addView(button("افتح المقارنة التاريخية", () -> HistoryCompareUi.show(activity, payload, platform)));
        if (staff) {
            // Staff approve pace requests through paceApproval, which first has them choose a
            // guide.
            if (kind.equals("pace") && state.equals("requested")) card.addView(button("تنسيق واعتماد البرنامج", () -> paceApproval(item, content)));
            if (kind.equals("assist") && state.equals("requested")) card.addView(button("أتكفل بالمساعدة", () -> act(item,"take",new JSONObject(),content)));
            // A guide reply is sent with the "reply" action. A pointer is attached only when both
            // x and y are filled in; a non-integer entry lands in the catch, shows the range hint
            // and sends nothing.
            if (kind.equals("assist") && state.equals("handling")) card.addView(button("أضف توجيهاً للصورة", () -> form("توجيه المعتمر", new String[]{"reply","x","y"}, new String[]{"التوجيه","موضع المؤشر أفقي 0–100 (اختياري)","موضع المؤشر عمودي 0–100 (اختياري)"}, values -> { try { JSONObject reply = obj("reply", values.optString("reply")); if (!values.optString("x").isEmpty() && !values.optString("y").isEmpty()) reply.put("pointer", obj("x",Integer.parseInt(values.optString("x")),"y",Integer.parseInt(values.optString("y")))); act(item,"reply",reply,content); } catch (Exception error) { toast("أدخل موضعاً بين 0 و100"); } })));
            // Sends "renew" for an expired field note and "confirm" otherwise, with a new expiry
            // one hour from now.
            if (kind.equals("field")) card.addView(button("تحققت منها · تأكيد لساعة", () -> act(item,state.equals("expired")?"renew":"confirm",obj("expires_at",Instant.now().plusSeconds(3600).toString()),content)));
            // Drafts of broadcasts and history items are published by staff with an empty input.
            if ((kind.equals("broadcast") || kind.equals("history")) && state.equals("draft")) card.addView(button("راجعت المحتوى والمصدر · نشر", () -> act(item,"publish",new JSONObject(),content)));
        }
        // Buddy flow: a non-owner proposes on an open offer, then the owner accepts a proposal.
        // Anyone can report a buddy record through the note form.
        if (kind.equals("buddy")) {
            if (state.equals("open") && !owner) card.addView(button("اقتراح الصحبة", () -> act(item,"propose",new JSONObject(),content)));
            if (state.equals("proposed") && owner) card.addView(button("قبول الاقتراح", () -> act(item,"accept",new JSONObject(),content)));
            if (state.equals("matched")) card.addView(text("تم القبول المتبادل. يمكن مراسلة الشريك من قائمة المحادثات الخاصة داخل الفوج.",14));
            card.addView(button("إبلاغ الفريق", () -> form("إبلاغ", new String[]{"note"}, new String[]{"سبب البلاغ"}, values -> act(item,"report",values,content))));
        }
        // An assist request can be ended by its owner or by staff until its status is ended.
        if (kind.equals("assist") && !state.equals("ended") && (owner || staff)) card.addView(button("إنهاء المساعدة", () -> act(item,"end",new JSONObject(),content)));
        // Withdraw is offered to the owner, or to a buddy record's partner, unless the status is
        // already withdrawn or ended. It is also hidden on an approved pace record.
        if ((!kind.equals("pace") || !state.equals("approved")) && (owner || (kind.equals("buddy") && uid.equals(payload.optString("partner_id")))) && !state.equals("withdrawn") && !state.equals("ended")) card.addView(button("سحب طلبي / الانسحاب", () -> act(item,"withdraw",new JSONObject(),content)));
    }

    /**
     * Parses an offset timestamp, converts it to the Asia/Riyadh zone and formats day, short
     * Arabic month and 24-hour time. Any parse failure, including an empty string, returns the raw
     * text.
     */
    private String date(String raw) { try { return OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.of("Asia/Riyadh")).format(DateTimeFormatter.ofPattern("d MMM · HH:mm", new Locale("ar"))); } catch (Exception ignored) { return raw; } }
    /**
     * Known codes for pace, format and detail get Arabic labels; anything else is returned
     * unchanged.
     */
    private String display(JSONObject item, String key) { String value = item.optString(key); if (value.equals("slow")) return "على مهل"; if (value.equals("normal")) return "متوسط"; if (value.equals("fast")) return "سريع"; if (value.equals("text")) return "نص"; if (value.equals("audio")) return "صوت"; if (value.equals("short")) return "مختصر"; if (value.equals("extended")) return "مفصل"; return value; }
    /**
     * Unknown keys are shown under their own name.
     */
    private String fieldName(String key) { return new HashMap<String,String>() {{ put("pace","وتيرة المشي"); put("format","الشرح"); put("detail","التفصيل"); put("reception","احتياج الاستقبال"); put("note","ملاحظة"); put("place","المكان"); put("source","المصدر"); put("observed_at","وقت الملاحظة"); put("verified_at","آخر تحقق"); put("alternative","بديل متحقق"); put("date","تاريخ المادة"); put("rights","حقوق الاستخدام"); put("text","النص الأصلي المراجع"); put("translation","ترجمة مراجعة"); put("reply","توجيه المرشد"); put("language","اللغة"); put("interests","الاهتمامات"); }}.getOrDefault(key,key); }

    /**
     * Shows a dialog with one text input per key and passes the trimmed values, keyed in the same
     * order, to result. Cancelling never calls result.
     */
    private void form(String title, String[] keys, String[] labels, FormResult result) {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(RafiqDesign.dp(activity,20),RafiqDesign.dp(activity,12),RafiqDesign.dp(activity,20),RafiqDesign.dp(activity,16));
        Map<String, EditText> fields = new LinkedHashMap<>();
        // Inputs wrap to at most five lines and accept at most 6000 characters; text size follows
        // the "senior" preference.
        for (int i = 0; i < keys.length; i++) { layout.addView(text(labels[i],14)); EditText input = new EditText(activity); input.setTextSize(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior",false)?18:14); input.setTypeface(RafiqDesign.font(false)); input.setIncludeFontPadding(false); input.setTextColor(dark?0xFFF8F5F0:0xFF2D2A23); input.setPadding(RafiqDesign.dp(activity,12),RafiqDesign.dp(activity,7),RafiqDesign.dp(activity,12),RafiqDesign.dp(activity,7)); input.setBackground(RafiqDesign.border(activity,dark?0xFF483E2B:0xFFFAF9F6,dark?0xFF65583D:0xFFEFEADF,12)); input.setMaxLines(5); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6000)});
            // Date keys are not focusable, so tapping opens a date picker and then a time picker
            // instead of a keyboard. Both start at the current time in Asia/Riyadh. Because
            // Calendar months start at zero, month index 0 is written as 01, and the result always
            // ends in seconds 00 and offset +03:00.
            if (keys[i].equals("starts_at") || keys[i].equals("fixed_at")) { input.setFocusable(false); input.setHint("اختر التاريخ والساعة بتوقيت مكة"); input.setOnClickListener(v -> { Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh")); new DatePickerDialog(activity,(d,y,m,day)->new TimePickerDialog(activity,(t,h,min)->input.setText(String.format(Locale.ROOT,"%04d-%02d-%02dT%02d:%02d:00+03:00",y,m+1,day,h,min)), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show(), now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show(); }); }
            layout.addView(input); fields.put(keys[i], input); }
        // The positive button gets a null listener here and a real one in onShow, because its
        // button view exists only after the dialog is shown.
        ScrollView scroller = new ScrollView(activity); scroller.addView(layout); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroller).setNegativeButton("إلغاء", null).setPositiveButton("متابعة", null).create();
        // result.done runs before the dialog is dismissed, and a key that fails to store is
        // skipped silently.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { JSONObject values = new JSONObject(); for (String key : fields.keySet()) try { values.put(key, fields.get(key).getText().toString().trim()); } catch (Exception ignored) {} result.done(values); dialog.dismiss(); })); dialog.show(); RafiqDesign.polish(dialog,dark);
    }

    /**
     * Opens the entry flow for the given kind. Each branch collects a payload and passes it to
     * save or saveExtra.
     */
    private void create(String kind, LinearLayout content) {
        if (kind.equals("pace")) {
            // The code arrays match the spinner label order, so a selected position maps to the
            // value sent: position 2 of pace sends "fast".
            String[] speeds={"slow","normal","fast"},formats={"audio","text"},details={"short","extended"}; LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
            Spinner pace=spinner(layout,"وتيرة المشي",new String[]{"على مهل","متوسط","سريع"}); Spinner format=spinner(layout,"أفضل الشرح",new String[]{"الصوت","النص"}); Spinner detail=spinner(layout,"مدة الشرح",new String[]{"مختصر","مفصل"}); EditText note=new EditText(activity); note.setHint("احتياج الاستقبال أو ملاحظة (اختياري)"); note.setTextSize(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("senior",false)?18:14); layout.addView(note); ScrollView scroller=new ScrollView(activity); layout.setPadding(RafiqDesign.dp(activity,20),0,RafiqDesign.dp(activity,20),RafiqDesign.dp(activity,16)); scroller.addView(layout);
            // The note is sent even when empty, and pace requests never carry an image.
            RafiqDesign.polish(new AlertDialog.Builder(activity).setTitle("رحلة بإيقاعك").setView(scroller).setMessage("تفضيلاتك تصل للفريق كطلب؛ تُعتمد بعد تنسيق المرافق والموعد والعودة.").setPositiveButton("أرسل تفضيلاتي",(dd,w)->save(kind,obj("pace",speeds[pace.getSelectedItemPosition()],"format",formats[format.getSelectedItemPosition()],"detail",details[detail.getSelectedItemPosition()],"note",note.getText().toString()),null,content)).setNegativeButton("إلغاء",null).show(),dark);
        } else if (kind.equals("assist")) form("شوف معي · طلب مساعدة", new String[]{"title","note"}, new String[]{"ما الذي تحتاج المساعدة فيه؟","وصف مختصر"}, values -> new AlertDialog.Builder(activity).setMessage("تحب ترفق صورة للمرشد؟ لن تبدأ مشاركة كاميرا أو تسجيل تلقائياً.").setPositiveButton("اختيار صورة",(dd,w)->host.pickImage(data->save(kind,values,data,content))).setNegativeButton("أرسل بدون صورة",(dd,w)->save(kind,values,null,content)).show());
        else if (kind.equals("field")) form("ملاحظة ميدانية", new String[]{"title","place","source","note","alternative"}, new String[]{"الوصف","المكان","المصدر (مثلاً مشاهدة شخصية)","تفاصيل","بديل تحققتم منه (اختياري)"}, values -> { try{values.put("observed_at", Instant.now().toString());}catch(Exception ignored){} save(kind,values,null,content); });
        else if (kind.equals("buddy")) form("صحبة اختيارية داخل الفوج", new String[]{"interests","language","pace","note"}, new String[]{"ما الذي ترغب في مشاركته؟","لغة التواصل","وتيرة المشي","ملاحظة دون معلومات خاصة"}, values -> save(kind,values,null,content));
        else if (kind.equals("broadcast")) form("مقطع شرح للفوج", new String[]{"title","text","translation","language"}, new String[]{"عنوان الشرح","النص الأصلي المراجع","ترجمة مراجعة (اختيارية)","لغة النص / الترجمة"}, values -> new AlertDialog.Builder(activity).setMessage("أضف مقطع صوت أصلي حتى دقيقتين؟ يُنشر بعد مراجعتك.").setPositiveButton("تسجيل",(dd,w)->{ if(voice==null)voice=new VoiceNoteUi(activity); LinearLayout recorder=new LinearLayout(activity); recorder.setOrientation(LinearLayout.VERTICAL); content.addView(recorder,0,new LinearLayout.LayoutParams(-1,-2)); voice.record(recorder, extra->{ content.removeView(recorder); if(extra!=null&&active()&&content==visibleContent)saveExtra(kind,values,extra,content);}); }).setNegativeButton("نص فقط",(dd,w)->save(kind,values,null,content)).show());
        else if (kind.equals("history")) form("مادة تاريخية موثقة", new String[]{"title","place","modern_url","historic_url","date","source","rights","text","alt","audio_url"}, new String[]{"العنوان","المكان","رابط HTTPS للصورة الحديثة","رابط HTTPS للمادة التاريخية","تاريخ المادة","المصدر الموثق","حقوق الاستخدام","الشرح المراجع","وصف بديل للصور","رابط صوت HTTPS (اختياري)"}, values -> { try{values.put("material_type","historical");}catch(Exception ignored){} save(kind,values,null,content); });
        else { if(decisionScheduleId.isEmpty()) api.get("schedule?group_id="+gid,(r,e)->{ if(!active())return; if(e!=null)toast(e.message); else { JSONArray items=r.optJSONArray("items"); if(items==null||items.length()==0)toast("أضف موعداً في البرنامج أولاً."); else { String[] labels=new String[items.length()]; for(int i=0;i<labels.length;i++)labels[i]=items.optJSONObject(i).optString("title"); new AlertDialog.Builder(activity).setTitle("الموعد المتأثر").setItems(labels,(dd,w)->{decisionScheduleId=items.optJSONObject(w).optString("id");create(kind,content);}).show(); } }}); else form("قارن بديلين قبل تعديل البرنامج", new String[]{"title","delay_minutes","duration_minutes","fixed_at","capacity","people","guides"}, new String[]{"الموقف","التأخير بالدقائق","مدة النشاط بالدقائق","الموعد الثابت ISO مثال 2026-10-25T18:00:00+03:00","سعة النقل المؤكدة","عدد المعتمرين المتأثرين","عدد المرافقين المتاحين"}, values -> { try { values.put("schedule_id",decisionScheduleId); decisionScheduleId=""; for(String key:new String[]{"delay_minutes","duration_minutes","capacity","people","guides"})values.put(key,Integer.parseInt(values.getString(key))); new AlertDialog.Builder(activity).setMessage("هل تأكد توفر النقل والحجز والموارد؟").setPositiveButton("نعم تحققت",(d,w)->{try{values.put("transport_confirmed",true).put("resources_confirmed",true);}catch(Exception x){}save(kind,values,null,content);}).setNegativeButton("لم أتأكد بعد",(d,w)->save(kind,values,null,content)).show(); } catch(Exception error){toast("أدخل أعداداً صحيحة.");} }); }
    }

    /**
     * Adds a label and a spinner to parent; the spinner shows the given strings in order and
     * starts on the first.
     */
    private Spinner spinner(LinearLayout parent, String label, String[] values){ parent.addView(text(label,14)); Spinner spinner=new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,values)); parent.addView(spinner); return spinner; }
    /**
     * Each call creates a new client_id, while retries from submit keep the same one. Field notes
     * get an expiry one hour from now, and an image is sent as unwrapped base64.
     */
    private void save(String kind, JSONObject payload, byte[] image, LinearLayout content) { JSONObject body=obj("group_id",gid,"kind",kind,"payload",payload,"client_id",UUID.randomUUID().toString()); try{if(image!=null)body.put("image_base64",Base64.encodeToString(image,Base64.NO_WRAP)); if(kind.equals("field"))body.put("expires_at",Instant.now().plusSeconds(3600).toString());}catch(Exception ignored){} submit("companion",body,content); }
    /**
     * Copies every key from the recording result to the top level of the body, overwriting any
     * body key with the same name.
     */
    private void saveExtra(String kind, JSONObject payload, JSONObject extra, LinearLayout content) { JSONObject body=obj("group_id",gid,"kind",kind,"payload",payload,"client_id",UUID.randomUUID().toString()); for(java.util.Iterator<String> keys=extra.keys(); keys.hasNext();){String key=keys.next(); try{body.put(key,extra.get(key));}catch(Exception ignored){}} submit("companion",body,content); }
    /**
     * Adds id, the revision the card was drawn with, the action and a new client_id directly into
     * input, which is then posted.
     */
    private void act(JSONObject item, String action, JSONObject input, LinearLayout content) { try{input.put("id",item.getString("id")).put("revision",item.getInt("revision")).put("action",action).put("client_id",UUID.randomUUID().toString());}catch(Exception ignored){} submit("companion-action", input, content); }
    /**
     * On error, a retry dialog resends the same body, including the same client_id. On success the
     * list reloads only if this container is still the visible one.
     */
    private void submit(String endpoint, JSONObject body, LinearLayout content) { if (!active()) return; api.post(endpoint, body, (r,e) -> { if (!active()) return; if(e!=null)new AlertDialog.Builder(activity).setMessage(e.message+"\nيمكن إعادة نفس الطلب دون تكراره.").setPositiveButton("إعادة المحاولة", (d,w)->submit(endpoint,body,content)).setNegativeButton("إغلاق",null).show(); else if(content==visibleContent) load(content); }); }

    /**
     * Lists the group's guides whose active flag is true, treating a missing flag as true. The
     * picked row index w selects from guides, which runs parallel to labels. Its id is added to
     * the coordination form values before approval.
     */
    private void paceApproval(JSONObject item, LinearLayout content){ api.get("users?group_id="+gid,(r,e)->{if(!active())return; if(e!=null)toast(e.message); else{ JSONArray users=r.optJSONArray("users"); java.util.List<JSONObject> guides=new ArrayList<>(); java.util.List<String> labels=new ArrayList<>(); for(int i=0;users!=null&&i<users.length();i++){JSONObject user=users.optJSONObject(i); if("guide".equals(user.optString("role"))&&user.optBoolean("active",true)){guides.add(user);labels.add(user.optString("name"));}} if(guides.isEmpty())toast("عيّن مرشداً لهذا الفوج أولاً."); else new AlertDialog.Builder(activity).setTitle("المرافق المسؤول").setItems(labels.toArray(new String[0]),(d,w)->form("تنسيق النشاط",new String[]{"title","meeting","starts_at","return_plan"},new String[]{"عنوان النشاط والأشخاص المعنيون","نقطة اللقاء","الموعد مع المنطقة الزمنية ISO","خطة العودة"},values->{try{values.put("guide_id",guides.get(w).getString("id"));}catch(Exception ignored){}act(item,"approve",values,content);})).show(); } }); }
    /**
     * Alternatives not marked can_approve stop at a toast. Otherwise the schedule entry named in
     * the payload is looked up, the last match winning, and its version is sent with the chosen
     * alternative.
     */
    private void decisionApproval(JSONObject item, JSONObject alternative, LinearLayout content){ if(!alternative.optBoolean("can_approve")){toast("عالج التحذيرات قبل الاعتماد."); return;} api.get("schedule?group_id="+gid,(r,e)->{ if(!active())return; if(e!=null)toast(e.message); else{ JSONObject payload=item.optJSONObject("payload"); JSONArray items=r.optJSONArray("items"); JSONObject schedule=null; for(int i=0;items!=null&&i<items.length();i++)if(items.optJSONObject(i).optString("id").equals(payload.optString("schedule_id")))schedule=items.optJSONObject(i); if(schedule==null){toast("الموعد غير موجود؛ اختر معرّفه الصحيح.");return;} JSONObject currentSchedule=schedule; new AlertDialog.Builder(activity).setMessage("تأكدت من التنسيق مع النقل والمرافقين والخدمات وأعتمد تغيير الموعد؟").setPositiveButton("اعتماد وإشعار الفوج",(d,w)->act(item,"approve",obj("choice",alternative.optString("id"),"coordination_confirmed",true,"schedule_version",currentSchedule.optInt("version")),content)).setNegativeButton("إلغاء",null).show(); } }); }
    /**
     * First reads only the image size, then doubles inSampleSize until both sides are 1024 or
     * less: 3000x2000 goes 1, 2, 4 and decodes at 750x500. The custom view scales the bitmap to
     * fit, centres it, and draws the pointer at x and y percent of the drawn area. The 330dp
     * height is set after show() because the view has layout params only once the dialog adds it.
     */
    private void image(JSONObject item) { api.get("companion-image?record_id="+item.optString("id"),(r,e)->{ if(!active()) return; if(e!=null)toast(e.message); else try { byte[] data=Base64.decode(r.getString("data_base64"),Base64.DEFAULT); BitmapFactory.Options options=new BitmapFactory.Options(); options.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,options); options.inSampleSize=1; while(options.outWidth/options.inSampleSize>1024||options.outHeight/options.inSampleSize>1024)options.inSampleSize*=2; options.inJustDecodeBounds=false; Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options); JSONObject pointer=item.optJSONObject("payload").optJSONObject("pointer"); Bitmap source=bitmap; View view=new View(activity){Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); if(source==null)return; float scale=Math.min(getWidth()/(float)source.getWidth(),getHeight()/(float)source.getHeight()); float w=source.getWidth()*scale,h=source.getHeight()*scale,left=(getWidth()-w)/2,top=(getHeight()-h)/2; canvas.drawBitmap(source,null,new RectF(left,top,left+w,top+h),paint); if(pointer!=null){paint.setColor(0xFFFFB000);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(5);canvas.drawCircle(left+w*pointer.optInt("x")/100f,top+h*pointer.optInt("y")/100f,18,paint);paint.setStyle(Paint.Style.FILL);}}}; view.setContentDescription("صورة المعتمر ومؤشر المرشد المرتبط بها"); new AlertDialog.Builder(activity).setView(view).setPositiveButton("إغلاق",null).create().show(); view.getLayoutParams().height=RafiqDesign.dp(activity,330); view.requestLayout(); } catch(Exception error){toast("تعذر عرض الصورة");} }); }
    /**
     * Uses the long duration so longer server messages stay readable.
     */
    private void toast(String message){Toast.makeText(activity,message,Toast.LENGTH_LONG).show();}
    /**
     * Reloads only when returning from a pause and the last content area is still attached.
     * Otherwise the flag is simply cleared.
     */
    void resume(){boolean wasPaused=paused;paused=false;if(wasPaused&&visibleContent!=null&&visibleContent.isAttachedToWindow())load(visibleContent);}
    /**
     * Raising generation makes any load response still in flight stale. Queued handler work and
     * any voice recording or playback are cancelled as well.
     */
    void pause(){paused=true;generation++;handler.removeCallbacksAndMessages(null);if(voice!=null)voice.cancel();}
}

/*
 * Builds a whole chat screen in code as a vertical LinearLayout. From top to bottom it holds a
 * header, an announcement or pin banner, a search bar, a scrolling message list, a jump-to-bottom
 * button, reply, attachment and recording strips, and the composer. Every network, storage, picker
 * and recorder operation goes through the Host interface, and the screen reacts in Host's
 * callbacks. render() stores the server payload and the pending queue; renderMessages then merges
 * them, fingerprints the result and reuses or rebuilds one bubble view per message. A
 * self-repeating 1200 ms handler task and scroll events send read acknowledgements, and a
 * debounced checkpoint reports draft changes. Every public entry point and callback checks the
 * closed flag, which close() sets once.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be built on a thread with a Looper, in practice the UI thread, because the field
 * initialiser creates a Handler bound to the constructing thread. All fields are mutated from view
 * listeners, Host callbacks and posted runnables.
 */
public final class ChatUi extends LinearLayout {
    /**
     * Each operation reports back through JsonResult, SendResult or ImageResult. These carry
     * either a value or an error string, and the screen only acts on them while it is not closed.
     */
    public interface Host {
        void request(String action, JSONObject body, JsonResult result);
        /**
         * Called by loadOlder with the id of the oldest loaded message as a cursor and the current
         * search text. The result's messages are prepended and its has_more replaces the stored
         * flag.
         */
        void older(String beforeId, String search, JsonResult result);
        void loadImage(String messageId, ImageResult result);
        void send(String text, String imageBase64, String clientId,
                  JSONObject extras, SendResult result);
        void refresh();
        /**
         * Invoked by the 350 ms debounced checkpoint after typing or scrolling, and directly after
         * a voice note or dictation lands in the draft. The default does nothing.
         */
        default void draftChanged() {}
        void pickImage(ImageResult result);
        void recordVoice(android.view.ViewGroup mount, JsonResult result);
        /**
         * The default fails at once with an error string, so the dictation entry of the attachment
         * menu only shows a toast unless an implementation overrides it.
         */
        default void dictate(JsonResult result) {
            result.done(null, "الإملاء غير متاح");
        }
        void pickDocument(JsonResult result);
        /**
         * Receives true when the held microphone is released and false when the gesture is
         * cancelled. The recording result still arrives through the callback given to recordVoice.
         */
        default void finishVoiceRecording(boolean send) {}
        void cancelVoiceRecording();
        void openMedia(String mediaId, String mime, String fileName);
        void showOutbox();
        void chooseConversation();
        void syncPending();
    }
    /**
     * Callers differ in how they test for failure. loadOlder, pickDocument and dictation check for
     * a null value, while ackVisible and mutate check for a non-null error.
     */
    public interface JsonResult { void done(JSONObject value, String error); }
    public interface SendResult { void done(boolean ok, boolean queued, String error); }
    public interface ImageResult {
        void done(byte[] data, String caption, String error);
    }

    private final Activity activity;
    private final Host host;
    /**
     * Selects between the two hard-coded palettes for every colour chosen in this class.
     */
    private final boolean dark;
    /**
     * Senior mode adds 3 to text sizes, uses 52 dp controls instead of 40 dp, and enlarges
     * avatars, paddings and the popup targets.
     */
    private final boolean senior;
    /**
     * Compared with each message's sender_id to decide which bubbles are the user's own and which
     * messages may be acknowledged as read. It is also part of the per-group mute preference key.
     */
    private final String accountId;
    private final int card;
    private final int ink;
    private final int muted;
    private final int paper;

    private final ScrollView scroller;
    private final LinearLayout messageList;
    private final EditText composer;
    private final Button sendButton;
    private final Button micButton;
    private final android.widget.TextView counter;
    private final android.widget.TextView status;
    private final View statusDot;
    private final LinearLayout announcementsBox;
    private final LinearLayout replyBox;
    private final android.widget.TextView replyLabel;
    private final LinearLayout attachmentBox;
    private final LinearLayout recordingMount;
    private final LinearLayout composerBar;
    private final Button attachButton;
    private final android.widget.LinearLayout searchBar;
    private final EditText search;
    private final Button newMessages;
    /**
     * Insertion-ordered cache of decoded images keyed by image id, capped at eight by
     * rememberThumbnail. The identity hash of the cached bitmap is part of each render token, so
     * caching a new bitmap forces that bubble to be rebuilt.
     */
    private final Map<String, Bitmap> thumbnails = new LinkedHashMap<>();
    /**
     * Rebuilt on every merged() call. It maps a queued message's client id to its queued data
     * object, so a pending image can be previewed from its stored base64.
     */
    private final Map<String, JSONObject> queuedImages = new LinkedHashMap<>();
    /**
     * Prefixed ids ("server:" or "queue:") shown by the last full render. A later render compares
     * against them to tell whether anything new appeared.
     */
    private final Set<String> renderedIds = new HashSet<>();
    private String lastQuery = "";
    /**
     * Message id to scroll to and flash after the next render. It stays set until a render finds a
     * bubble for it.
     */
    private String focusTarget = "";

    /**
     * The last payload passed to render. Later code reads messages, has_more, pins, link_id,
     * group_id, can_moderate and can_react from it.
     */
    private JSONObject response = new JSONObject();
    /**
     * Raw server message objects by id, cleared and refilled by merged() on each render.
     */
    private final Map<String, JSONObject> metadata = new LinkedHashMap<>();
    /**
     * Server message id mapped to its row view for the current render. It is used for scroll-to
     * targets and read acknowledgements, and pending messages are never entered.
     */
    private final Map<String, View> bubbles = new LinkedHashMap<>();
    /**
     * Ids already acknowledged as read. An id is added before its request is sent and removed
     * again if the request fails, so a later pass retries it.
     */
    private final Set<String> readIds = new HashSet<>();
    /**
     * Runs both the periodic read loop and the draft checkpoint. close() removes every callback
     * and message on it.
     */
    private final Handler visibilityHandler = new Handler();
    /**
     * Pending outbox entries from the host. Only entries whose path is "chat" become pending
     * bubbles or count toward the status line.
     */
    private JSONArray queue = new JSONArray();
    /**
     * Base64 of the picked image, empty when none. Picking an image removes any media_* fields
     * from extras, and showing a media draft clears this, so at most one kind is attached.
     */
    private String attachment = "";
    private String attachmentName = "";
    /**
     * Extra fields sent with the message: reply_to plus the media_base64, media_mime, media_name
     * and media_seconds of a voice note or document.
     */
    private JSONObject extras = new JSONObject();
    private String replyName = "";
    private String replyText = "";
    /**
     * Created on the first send attempt and kept when a send fails, so a retry reuses the same id.
     * It is cleared only after a successful send.
     */
    private String clientId = "";
    /**
     * Setting this to an empty string makes the next renderMessages pass treat the content as
     * changed and rebuild.
     */
    private String lastFingerprint = "";
    /**
     * A non-empty error turns the status dot red, stops read acknowledgements and skips the
     * older-message merge in render.
     */
    private String lastError = "";
    private boolean sending;
    /**
     * holdingNote is true between a microphone press and its release or cancel. sendOnRelease
     * tells the recording callback to send the note as soon as it arrives.
     */
    private boolean holdingNote;
    private boolean sendOnRelease;
    private boolean voiceActive;
    private android.widget.PopupWindow messagePopup;
    /**
     * True until the first renderMessages pass, which always rebuilds and scrolls to the bottom.
     */
    private boolean firstRender = true;
    private boolean loadingOlder;
    private boolean closed;
    /**
     * True when the last render came from saved data; read acknowledgements are suppressed while
     * it is set.
     */
    private boolean cached;
    /**
     * Scroll offset restored from a draft, consumed by the next render; -1 means there is nothing
     * to restore. restoreBottom chooses the bottom over the exact offset.
     */
    private int restoreY = -1;
    private boolean restoreBottom = true;
    private boolean canModerate;


    /**
     * Views are added in display order: header, announcements, search bar, message list (which
     * takes all remaining height), jump button, reply strip, attachment strip, recording mount and
     * composer bar, with the length counter last.
     */
    public ChatUi(Activity activity, boolean dark, boolean senior,
                  String accountId, String conversationName, Host host) {
        super(activity);
        this.activity = activity;
        this.dark = dark;
        this.senior = senior;
        this.accountId = accountId;
        this.host = host;
        // All four palette colours come from the dark flag. For example, ink is near-white in dark
        // mode and a dark brown otherwise.
        ink = dark ? 0xfff8f5ef : 0xff4c422d;
        muted = dark ? 0xffcbc0a9 : 0xff978b73;
        paper = dark ? 0xff2c261b : 0xfffaf9f6;
        card = dark ? 0xff3f3726 : 0xffffffff;
        setOrientation(VERTICAL);
        setLayoutDirection(Localization.layoutDirection(activity));
        setBackgroundColor(paper);
        setPadding(dp(7), dp(2), dp(7), dp(3));
        setClipToPadding(false);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(VERTICAL);
        top.setPadding(dp(5), dp(1), dp(3), dp(1));
        top.setBackground(RafiqDesign.border(activity, card,
                dark ? 0xff5c5038 : 0xfff3efe6, 18));
        top.setElevation(0f);
        LinearLayout row = row();
        // The icon name follows the language so the arrow points the correct way for left-to-right
        // French and right-to-left Arabic.
        row.addView(icon(Localization.isFrench(activity) ? "back-ltr" : "back-rtl",
                t("رجوع", "Retour"), false,
                activity::onBackPressed), new LinearLayout.LayoutParams(
                dp(controlSize()), dp(controlSize())));
        GroupMark groupMark = new GroupMark(activity);
        groupMark.setContentDescription(t("تبديل المحادثة", "Changer de conversation"));
        // Both the group mark and the title area open the conversation chooser, and both ignore
        // taps once the screen is closed.
        groupMark.setOnClickListener(ignored -> {
            if (!closed) host.chooseConversation();
        });
        row.addView(groupMark, new LinearLayout.LayoutParams(
                dp(senior ? 40 : 32), dp(senior ? 40 : 32)));
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(VERTICAL);
        titleBox.setPadding(dp(6), 0, dp(2), 0);
        android.widget.TextView title = sourceLabel(conversationName, 13, true);
        title.setMaxLines(1);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleBox.addView(title, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout presence = row();
        presence.setPadding(0, dp(1), 0, 0);
        statusDot = new View(activity);
        statusDot.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        statusDot.setBackground(shape(0xffc19e57, 4));
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                dp(5), dp(5));
        dotParams.setMarginEnd(dp(5));
        presence.addView(statusDot, dotParams);
        // The status line is a polite live region, so accessibility services announce the
        // connection text that renderMessages writes here.
        status = label(t("جارٍ الاتصال…", "Connexion…"), 9, false);
        status.setTextColor(muted);
        status.setMaxLines(1);
        status.setEllipsize(android.text.TextUtils.TruncateAt.END);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        presence.addView(status, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        titleBox.addView(presence, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleBox.setFocusable(true);
        titleBox.setContentDescription(conversationName + ". "
                + t("تبديل المحادثة", "Changer de conversation"));
        titleBox.setOnClickListener(ignored -> {
            if (!closed) host.chooseConversation();
        });
        row.addView(titleBox, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(icon("more", "خيارات المحادثة", false,
                this::conversationMenu), new LinearLayout.LayoutParams(dp(controlSize()), dp(controlSize())));
        top.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topParams.bottomMargin = dp(5);
        addView(top, topParams);

        announcementsBox = new LinearLayout(activity);
        announcementsBox.setOrientation(VERTICAL);
        announcementsBox.setVisibility(GONE);
        addView(announcementsBox, new LinearLayout.LayoutParams(-1, -2));

        searchBar = row();
        searchBar.setBackground(RafiqDesign.border(activity, card,
                dark ? 0xff5c5038 : 0xfff3eee5, 18));
        searchBar.setPadding(dp(4), 0, dp(4), 0);
        searchBar.setVisibility(GONE);
        search = new EditText(activity);
        styleInput(search, t("ابحث في الرسائل المحمّلة",
                "Rechercher dans les messages chargés"));
        search.setSingleLine(true);
        search.setBackgroundColor(0x00000000);
        // Each keystroke re-renders. The query is the first part of the fingerprint, so any change
        // in the filter rebuilds the list.
        search.addTextChangedListener(watcher(() -> renderMessages(false)));
        searchBar.addView(search, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        searchBar.addView(icon("close", "إغلاق البحث", false,
                this::toggleSearch), new LinearLayout.LayoutParams(
                dp(controlSize()), dp(controlSize())));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchParams.bottomMargin = dp(6);
        addView(searchBar, searchParams);

        scroller = new ScrollView(activity);
        // fillViewport lets the empty-conversation view stretch to the full height when there are
        // few messages.
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.setVerticalScrollBarEnabled(false);
        messageList = new LinearLayout(activity);
        messageList.setOrientation(VERTICAL);
        messageList.setPadding(dp(1), dp(2), dp(1), dp(6));
        scroller.addView(messageList, new FrameLayout.LayoutParams(
                -1, -2));
        // Zero height with weight 1 gives the scroller every pixel left over by the fixed rows
        // above and below it.
        addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));

        newMessages = button(tr("رسائل جديدة · انتقل للأسفل"), false,
                () -> scrollBottom());
        newMessages.setVisibility(GONE);
        addView(newMessages, new LinearLayout.LayoutParams(-1, -2));
        // A vertical scroll closes the message popup, because that popup sits at fixed screen
        // coordinates. The listener also hides the jump button near the bottom, acknowledges newly
        // visible messages and schedules a checkpoint so the new scroll position can be saved.
        scroller.setOnScrollChangeListener((v, x, y, ox, oy) -> {
            if (y != oy) dismissMessagePopup();
            if (nearBottom()) newMessages.setVisibility(GONE);
            ackVisible();
            checkpoint();
        });

        replyBox = new LinearLayout(activity);
        replyBox.setOrientation(HORIZONTAL);
        replyBox.setGravity(Gravity.CENTER_VERTICAL);
        replyBox.setPadding(dp(9), dp(2), dp(7), dp(2));
        replyBox.setBackground(RafiqDesign.border(activity,
                dark ? 0xff423d32 : 0xfff1ece3,
                dark ? 0xff5a4e3c : 0xffe3d6be, 18));
        replyLabel = sourceLabel("", 12, false);
        replyBox.addView(replyLabel, new LinearLayout.LayoutParams(0, -2, 1));
        replyBox.addView(icon("close", "إلغاء الرد", false,
                this::clearReply), new LinearLayout.LayoutParams(dp(controlSize()), dp(controlSize())));
        replyBox.setVisibility(GONE);
        addView(replyBox, new LinearLayout.LayoutParams(-1, -2));

        attachmentBox = new LinearLayout(activity);
        attachmentBox.setOrientation(VERTICAL);
        attachmentBox.setPadding(dp(9), dp(5), dp(9), dp(5));
        attachmentBox.setBackground(RafiqDesign.border(activity, card,
                dark ? 0xff5c5038 : 0xfff3eee5, 18));
        attachmentBox.setVisibility(GONE);
        addView(attachmentBox, new LinearLayout.LayoutParams(-1, -2));

        recordingMount = new LinearLayout(activity);
        recordingMount.setOrientation(VERTICAL);
        recordingMount.setVisibility(GONE);
        addView(recordingMount, new LinearLayout.LayoutParams(-1, -2));

        composerBar = row();
        composerBar.setBackground(RafiqDesign.border(activity, card,
                dark ? 0xff6d5f42 : 0xfff0eadf, 20));
        composerBar.setElevation(0);
        composerBar.setPadding(dp(2), 0, dp(2), 0);
        attachButton = icon("plus", "إرفاق", false, this::attachmentMenu);
        composerBar.addView(attachButton, new LinearLayout.LayoutParams(dp(controlSize()), dp(controlSize())));
        composer = new EditText(activity);
        styleInput(composer, tr("رسالة…"));
        composer.setBackgroundColor(0x00000000);
        composer.setPadding(dp(6), dp(4), dp(4), dp(4));
        composer.setMinWidth(0);
        composer.setMinimumWidth(0);
        composer.setSingleLine(false);
        composer.setMinLines(1);
        composer.setMaxLines(senior ? 3 : 4);
        composer.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        composer.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG);
        // Caps typed characters at 4000, the same limit updateCounter reports for the composed
        // text including any quoted reply.
        composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        // Every edit updates the send or mic toggle and the counter, and restarts the debounced
        // draft report.
        composer.addTextChangedListener(watcher(() -> {
            updateCounter();
            checkpoint();
        }));
        composerBar.addView(composer, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        // The click action is a second way to start recording, for example when a click is
        // performed without a touch gesture. The touch listener below consumes ordinary presses.
        micButton = icon("mic", "اضغط للتسجيل وأفلت للإرسال", true, this::beginInlineVoice);
        // Pressing the microphone starts recording; releasing sends it and a
        // cancelled gesture discards it.
        micButton.setOnTouchListener((button, event) -> {
            // Returning false while closed or sending leaves the event unconsumed, and the press
            // state is not touched.
            if (closed || sending) return false;
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    holdingNote = true;
                    sendOnRelease = false;
                    button.setPressed(true);
                    beginInlineVoice();
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                    // A release whose press did not start a hold is consumed but ignored.
                    if (!holdingNote) return true;
                    holdingNote = false;
                    button.setPressed(false);
                    // The flag is set before finishing the recording, so the recordVoice callback,
                    // whenever it runs, sees it and sends the note at once.
                    sendOnRelease = true;
                    host.finishVoiceRecording(true);
                    return true;
                case android.view.MotionEvent.ACTION_CANCEL:
                    holdingNote = false;
                    sendOnRelease = false;
                    button.setPressed(false);
                    host.finishVoiceRecording(false);
                    return true;
                default:
                    // Moves and other events are consumed only during a hold, which keeps the rest
                    // of the gesture on this button.
                    return holdingNote;
            }
        });
        composerBar.addView(micButton, new LinearLayout.LayoutParams(dp(controlSize()), dp(controlSize())));
        counter = label("", 10, false);
        counter.setGravity(android.view.Gravity.END);
        counter.setVisibility(GONE);
        sendButton = icon("send", "إرسال", true, this::send);
        composerBar.addView(sendButton, new LinearLayout.LayoutParams(dp(controlSize()), dp(controlSize())));
        addView(composerBar, new LinearLayout.LayoutParams(-1, -2));
        addView(counter, new LinearLayout.LayoutParams(-1, -2));
        // Runs once at the end of construction so an empty draft starts with the mic visible and
        // the send button hidden.
        updateCounter();
        // Periodically mark messages currently on screen as read.
        visibilityHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (closed) return;
                ackVisible();
                visibilityHandler.postDelayed(this, 1200L);
            }
        }, 1200L);
    }

    /**
     * Takes effect in the post-layout step of the next renderMessages; null clears the target.
     */
    public void focusMessage(String messageId) {
        focusTarget = messageId == null ? "" : messageId;
    }

    /**
     * Removing the pending callback before posting keeps only the last event of a burst. For
     * example, five keystrokes 100 ms apart report once, 350 ms after the last one.
     */
    private void checkpoint() {
        visibilityHandler.removeCallbacks(checkpoint);
        visibilityHandler.postDelayed(checkpoint, 350L);
    }

    // Debounced draft checkpoint so rapid typing and scrolling report the
    // draft only once they settle.
    private final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            if (!closed) host.draftChanged();
        }
    };
    /**
     * View cache from the previous render. Keys are "m:" or "q:" plus the message id, and each
     * token describes what the view shows; a view is reused only when its token matches exactly.
     */
    private final Map<String, View> renderViews = new LinkedHashMap<>();
    private final Map<String, String> renderTokens = new LinkedHashMap<>();

    /**
     * Base size in dp for header and composer buttons; dp() converts it to pixels.
     */
    private int controlSize() { return senior ? 52 : 40; }
    /**
     * tr passes a string through Localization.text, while t simply returns one of two given
     * literals depending on whether the locale is French.
     */
    private String tr(String text) { return Localization.text(activity, text); }
    private String t(String arabic, String french) {
        return Localization.isFrench(activity) ? french : arabic;
    }
    /**
     * Rounds to the nearest pixel. For example, 40 dp at density 2.625 gives 105 + 0.5, which
     * truncates to 105.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
    private LinearLayout row() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color); value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * Text size is applied again here, and font padding, spacing and padding are reset, so every
     * label shares the same compact metrics.
     */
    private android.widget.TextView label(String text, int size, boolean bold) {
        android.widget.TextView value = RafiqDesign.label(activity, text, size + (senior ? 3 : 0),
                ink, bold);
        value.setTextSize(size + (senior ? 3 : 0));
        value.setTypeface(android.graphics.Typeface.create("sans-serif", bold
                ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
        value.setIncludeFontPadding(false);
        value.setLineSpacing(0f, 1f);
        value.setPadding(0, 0, 0, 0);
        return value;
    }
    /**
     * Same metrics as label but built with rawLabel and marked with Localization.keepSource. It is
     * used for user content and for text already chosen through t().
     */
    private android.widget.TextView sourceLabel(String text, int size, boolean bold) {
        android.widget.TextView value = RafiqDesign.rawLabel(activity, text,
                size + (senior ? 3 : 0), ink, bold);
        value.setTextSize(size + (senior ? 3 : 0));
        value.setTypeface(android.graphics.Typeface.create("sans-serif", bold
                ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
        value.setIncludeFontPadding(false);
        value.setLineSpacing(0f, 1f);
        value.setPadding(0, 0, 0, 0);
        Localization.keepSource(value);
        return value;
    }

    /**
     * Clicks run the action only while the screen is open. Primary buttons get white text, a
     * gradient fill and 1 dp elevation; the others get a bordered fill.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button value = new Button(activity);
        value.setAllCaps(false); value.setIncludeFontPadding(false);
        value.setText(text);
        Localization.keepSource(value);
        value.setTextSize(senior ? 17 : 12);
        value.setTypeface(android.graphics.Typeface.create("sans-serif",
                android.graphics.Typeface.BOLD));
        value.setTextColor(primary ? 0xffffffff : ink);
        value.setMinHeight(0); value.setMinimumHeight(dp(senior ? 52 : 38));
        value.setMinWidth(0); value.setMinimumWidth(0);
        value.setPadding(dp(9), dp(4), dp(9), dp(4));
        value.setStateListAnimator(null);
        value.setElevation(primary ? dp(1) : 0f);
        android.content.res.ColorStateList ripple =
                android.content.res.ColorStateList.valueOf(0x22b88a40);
        value.setBackground(new android.graphics.drawable.RippleDrawable(ripple,
                primary ? RafiqDesign.gradient(activity, 0xff75664d, 0xff6d5e41, 14)
                        : RafiqDesign.border(activity, dark ? 0xff514631 : 0xfff8f6f2,
                        dark ? 0xff6d5f42 : 0xfff0eadf, 13), null));
        value.setOnClickListener(ignored -> { if (!closed) action.run(); });
        RafiqDesign.touch(value, RafiqDesign.animations(activity));
        return value;
    }

    /**
     * The button has no text of its own. CenterIconButton draws the glyph, and the inset
     * background draws a pill 5 or 6 dp smaller than the touch area on each side.
     */
    private Button icon(String name, String description, boolean primary, Runnable action) {
        Button button = new CenterIconButton(name,
                primary ? 0xffffffff : RafiqDesign.iconInk(dark));
        button.setText("");
        button.setAllCaps(false);
        button.setContentDescription(tr(description)); button.setTooltipText(tr(description));
        button.setGravity(android.view.Gravity.CENTER);
        button.setPadding(0, 0, 0, 0); button.setMinHeight(0);
        button.setMinimumHeight(0); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setStateListAnimator(null);
        button.setElevation(0f);
        GradientDrawable drawable = primary
                ? RafiqDesign.gradient(activity, 0xff75664d, 0xff6d5e41, 16)
                : shape(dark ? 0xff514631 : 0xfff8f5ef, 16);
        button.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x229a865d),
                new android.graphics.drawable.InsetDrawable(drawable,
                        dp(senior ? 6 : 5)), null));
        button.setOnClickListener(ignored -> { if (!closed) action.run(); });
        RafiqDesign.touch(button, RafiqDesign.animations(activity));
        return button;
    }

    /**
     * Draws its ChatIcon on top of the normal button rendering, centred at 18 dp, or 22 dp in
     * senior mode. For example, an 80 px button with a 36 px glyph places the glyph at offset 22.
     */
    private final class CenterIconButton extends Button {
        private final ChatIcon glyph;
        CenterIconButton(String name, int color) {
            super(activity);
            glyph = new ChatIcon(name, color);
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            int size = dp(senior ? 22 : 18);
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            glyph.setBounds(left, top, left + size, top + size);
            glyph.draw(canvas);
        }
    }

    /**
     * Takes the first code point rather than the first char, so a character outside the Basic
     * Multilingual Plane is not cut in half. An empty cleaned name shows a bullet.
     */
    private android.widget.TextView initials(String name, int color) {
        String clean = ChatPresentation.clean(name);
        android.widget.TextView value = sourceLabel(clean.isEmpty() ? "•"
                : new String(Character.toChars(clean.codePointAt(0))), 10, true);
        value.setGravity(android.view.Gravity.CENTER);
        value.setPadding(0, 0, 0, 0);
        value.setTextColor(color);
        value.setBackground(shape(dark ? 0xff514631 : 0xfff5f2eb, 12));
        value.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    /**
     * Without a search it returns only a centred prompt. With a search active it builds a card
     * holding the group mark, a heading and a hint.
     */
    private View emptyConversation(boolean searching) {
        if (!searching) {
            android.widget.TextView value = sourceLabel(t("ابدأ المحادثة", "Commencez la discussion"), 13, false);
            value.setGravity(android.view.Gravity.CENTER); value.setTextColor(muted);
            value.setPadding(0, dp(24), 0, dp(24));
            return value;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(VERTICAL); box.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(18), dp(22), dp(18), dp(20));
        box.setBackground(RafiqDesign.border(activity, card, dark ? 0xff5c5038 : 0xfff3eee5, 25));
        GroupMark mark = new GroupMark(activity); mark.setClickable(false); mark.setFocusable(false);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(mark, new LinearLayout.LayoutParams(dp(50), dp(50)));
        android.widget.TextView heading = sourceLabel(t(searching ? "لا توجد نتائج"
                : "حديث الرحلة يبدأ هنا",
                searching ? "Aucun résultat" : "La discussion commence ici"), 17, true);
        heading.setGravity(android.view.Gravity.CENTER); LinearLayout.LayoutParams heading_params = new LinearLayout.LayoutParams(-1, -2);
        heading_params.topMargin = dp(16); box.addView(heading, heading_params);
        android.widget.TextView hint = sourceLabel(searching ? tr("ما لقينا رسالة بهذا البحث.")
                : t("شارك رسائلك، صورك وتسجيلاتك مع المحادثة المختارة.",
                "Partagez vos messages, photos et vocaux dans la discussion choisie."), 14, false);
        hint.setGravity(android.view.Gravity.CENTER); hint.setTextColor(muted);
        LinearLayout.LayoutParams hint_params = new LinearLayout.LayoutParams(-1, -2);
        hint_params.topMargin = dp(8); box.addView(hint, hint_params);
        return box;
    }
    /**
     * Two weighted 1 dp lines on either side of a centred date chip form a divider between
     * messages of different days.
     */
    private View dayChip(String text) {
        LinearLayout row = row();
        View left = new View(activity); left.setBackgroundColor(dark ? 0xff5c5038 : 0xfff3eee5);
        row.addView(left, new LinearLayout.LayoutParams(0, dp(1), 1));
        android.widget.TextView value = sourceLabel(text, 10, false);
        value.setGravity(android.view.Gravity.CENTER); value.setTextColor(muted);
        value.setPadding(dp(10), dp(3), dp(10), dp(3));
        value.setBackground(shape(dark ? 0xff483f2c : 0xfff8f5ef, 12));
        LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(-2, -2);
        chip.setMargins(dp(9), 0, dp(9), 0); row.addView(value, chip);
        View right = new View(activity); right.setBackgroundColor(dark ? 0xff5c5038 : 0xfff3eee5);
        row.addView(right, new LinearLayout.LayoutParams(0, dp(1), 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(7), dp(7), dp(7), dp(4)); row.setLayoutParams(params);
        return row;
    }

    /**
     * The notification item is offered only when the response has no link_id, so index 3 reaches
     * the else branch only in that case.
     */
    private void conversationMenu() {
        new android.app.AlertDialog.Builder(activity)
                .setItems((response.has("link_id")
                        ? new String[]{tr("بحث في المحادثة"), tr("تبديل المحادثة"),
                                tr("الوسائط والملفات")}
                        : new String[]{tr("بحث في المحادثة"), tr("تبديل المحادثة"),
                                tr("الوسائط والملفات"), tr("إعداد الإشعارات")}),
                        (target, which) -> {
                    if (which == 0) toggleSearch();
                    else if (which == 1) host.chooseConversation();
                    else if (which == 2) showSharedMedia();
                    else {
                        // The mute flag lives in the "device" preferences under a key made of the
                        // account and the group_id. The positive button stores the opposite of the
                        // value read when the dialog opened.
                        String muteKey = "chat-muted:" + accountId + ":"
                                + response.optString("group_id", "");
                        android.content.SharedPreferences prefs = activity.getSharedPreferences(
                                "device", android.content.Context.MODE_PRIVATE);
                        boolean muted = prefs.getBoolean(muteKey, false);
                        new android.app.AlertDialog.Builder(activity)
                                .setMessage(tr(muted ? "إشعارات الفوج مكتومة على هذا الجهاز"
                                        : "إشعارات الفوج مفعلة على هذا الجهاز"))
                                .setPositiveButton(tr(muted ? "تفعيل" : "كتم"),
                                        (inner, ignored) -> activity.getSharedPreferences("device",
                                                android.content.Context.MODE_PRIVATE)
                                                .edit().putBoolean(muteKey, !muted).apply())
                                .setNegativeButton(tr("إغلاق"), null).show();
                    }
                })
                .show();
    }

    /**
     * Refuses to open while closed, sending or recording. Item indices map to image, PDF, voice
     * note, quick replies and dictation, in that order.
     */
    private void attachmentMenu() {
        if (closed || sending || voiceActive) return;
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(t("أضف إلى رسالتك", "Ajouter à votre message"))
                .setItems(new String[]{tr("صورة"), tr("ملف PDF"), tr("تسجيل رسالة صوتية"),
                        t("عبارات سريعة", "Réponses rapides"), t("إملاء نص قابل للتعديل",
                                "Dicter un texte à modifier")},
                        (target, which) -> {
                    if (which == 0) pickAttachment();
                    else if (which == 1) host.pickDocument((document, error) -> {
                        if (closed) return;
                        if (document != null) {
                            replaceExtras(document);
                            showMediaDraft();
                        } else if (error != null) toast(error);
                    });
                    else if (which == 2) beginInlineVoice();
                    else if (which == 3) quickReplies();
                    else host.dictate((dictation, error) -> {
                        if (closed) return;
                        if (dictation != null) { insertQuick(dictation.optString("text")); host.draftChanged(); }
                        else if (error != null) toast(error);
                    });
                }).create();
        dialog.show(); RafiqDesign.polish(dialog, dark);
    }

    /**
     * The chosen phrase is inserted into the composer through insertQuick so the user can edit it
     * before sending.
     */
    private void quickReplies() {
        String[] replies = {
                t("أين نقطة التجمع؟", "Où se trouve le point de rendez-vous ?"),
                t("هل من تحديث عن موعد الانطلاق؟", "Y a-t-il une mise à jour de l’heure de départ ?"),
                t("أحتاج مساعدة من المرشد.", "J’ai besoin de l’aide du guide."),
                t("شكرًا، وصلتني الرسالة.", "Merci, j’ai bien reçu le message.")
        };
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(t("اختر عبارة وعدّلها قبل الإرسال",
                        "Choisissez puis modifiez avant d’envoyer"))
                .setItems(replies, (target, which) -> insertQuick(replies[which]))
                .setNegativeButton(tr("إلغاء"), null).create();
        dialog.show(); RafiqDesign.polish(dialog, dark);
    }


    /**
     * While voiceActive is set, sending, attaching and a second recording are refused, and
     * setComposerEnabled keeps the controls off. The flag is cleared only in the recorder callback
     * or by close().
     */
    private void beginInlineVoice() {
        if (closed || sending || voiceActive) return;
        voiceActive = true;
        int previousAttachment = attachmentBox.getVisibility();
        attachmentBox.setVisibility(GONE);
        // The microphone stays visible while it is held so the release can be
        // received; otherwise the composer is hidden during recording.
        composerBar.setVisibility(holdingNote ? VISIBLE : GONE);
        recordingMount.setVisibility(VISIBLE);
        composer.clearFocus();
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager) activity.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden so the recorder UI mounted below is not covered by it.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(composer.getWindowToken(), 0);
        // The recorder result is moved onto the UI thread before any view is touched.
        host.recordVoice(recordingMount, (value, error) -> activity.runOnUiThread(() -> {
            if (closed) return;
            voiceActive = false;
            recordingMount.removeAllViews();
            recordingMount.setVisibility(GONE);
            composerBar.setVisibility(VISIBLE);
            // voiceActive is cleared first because setComposerEnabled keeps every control disabled
            // while it is true.
            setComposerEnabled(!sending);
            if (value != null) {
                replaceExtras(value);
                showMediaDraft();
                host.draftChanged();
                // This is reached after a hold-and-release gesture. The flag is reset before
                // send() so a later recording is not sent automatically.
                if (sendOnRelease) {
                    sendOnRelease = false;
                    send();
                }
            } else {
                // When recording yields nothing, the image-draft strip returns to the visibility
                // it had before recording started.
                attachmentBox.setVisibility(previousAttachment);
                if (error != null && !error.isEmpty()) toast(error);
            }
        }));
    }

    /**
     * The media object itself becomes extras, so the caller's object receives reply_to. If writing
     * it fails, the media is still taken and the reply target is lost.
     */
    private void replaceExtras(JSONObject media) {
        try {
            // A recorded note or a document replaces extras completely. A reply target that was
            // already set is copied onto it first so the reply survives.
            if (extras.has("reply_to")) {
                media.put("reply_to", extras.optString("reply_to"));
            }
        } catch (Exception ignored) {}
        extras = media;
    }

    private void showMediaDraft() {
        attachment = "";
        attachmentBox.removeAllViews(); attachmentBox.setVisibility(VISIBLE);
        LinearLayout row = row();
        row.addView(sourceLabel((extras.optString("media_mime").startsWith("audio/")
                ? t("رسالة صوتية", "Message vocal") + " · "
                + extras.optInt("media_seconds") + t(" ث", " s")
                : extras.optString("media_name")) + " · "
                + t("جاهز للإرسال", "Prêt à envoyer"), 12, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Removing the attachment rebuilds extras, keeping only a non-empty reply_to so the reply
        // survives.
        row.addView(icon("close", "إزالة المرفق", false, () -> {
            String reply = extras.optString("reply_to");
            extras = new JSONObject();
            if (!reply.isEmpty()) try { extras.put("reply_to", reply); } catch (Exception ignored) {}
            attachmentBox.setVisibility(GONE);
            updateCounter();
        }), new LinearLayout.LayoutParams(dp(controlSize()), dp(controlSize())));
        attachmentBox.addView(row); updateCounter();
    }

    /**
     * Lists only messages already loaded whose media_id is present and non-empty. The labels and
     * items lists stay in the same order, so the dialog index selects the matching object.
     */
    private void showSharedMedia() {
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (JSONObject metadata : metadata.values()) {
            if ((!metadata.isNull("image_id")
                    || !metadata.isNull("media_id"))
                    && !metadata.optString("media_id").isEmpty()
                    && !metadata.isNull("media_id")) {
                items.add(metadata);
                labels.add(metadata.optString("sender_name") + " · "
                        + metadata.optString("media_name"));
            }
        }
        if (items.isEmpty()) {
            toast(tr("لا توجد ملفات في الرسائل المحملة؛ الصور متاحة داخل الرسائل."));
            return;
        }
        new android.app.AlertDialog.Builder(activity)
                .setTitle(tr("ملفات الرسائل المحملة"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    JSONObject object = items.get(which);
                    host.openMedia(object.optString("media_id"),
                            object.optString("media_mime"),
                            object.optString("media_name"));
                })
                .show();
    }

    /**
     * Acknowledges only while open, focused, shown, not cached and error-free. A bubble counts as
     * seen when it is someone else's, not yet acknowledged, and its visible height reaches the
     * smaller of half its height and 48 dp. For example, a 200 px bubble at density 2 needs
     * min(100, 96) = 96 px on screen.
     */
    private void ackVisible() {
        if (closed || !hasWindowFocus() || !isShown() || cached || !lastError.isEmpty()) return;
        Rect bounds = new Rect();
        if (!scroller.getGlobalVisibleRect(bounds)) return;
        for (Map.Entry<String, View> entry : bubbles.entrySet()) {
            JSONObject object = metadata.get(entry.getKey());
            if (object == null || readIds.contains(entry.getKey())
                    || accountId.equals(object.optString("sender_id"))) continue;
            Rect row = new Rect();
            if (!entry.getValue().getGlobalVisibleRect(row)
                    || !Rect.intersects(bounds, row)
                    || row.height() < Math.min(entry.getValue().getHeight() / 2, dp(48))) continue;
            // The id is recorded before the request so the next 1200 ms pass does not send it
            // again. Each acknowledgement carries a fresh random client_id.
            String id = entry.getKey(); readIds.add(id);
            try {
                host.request("chat-action", new JSONObject().put("id", id)
                        .put("action", "read").put("client_id", java.util.UUID.randomUUID().toString()),
                        (ignored, error) -> {
                            if (error != null) readIds.remove(id);
                        });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only one request may run at a time, and nothing is requested when no messages are loaded.
     * The oldest loaded id is the cursor, and the search text is passed along.
     */
    private void loadOlder() {
        if (loadingOlder) return;
        JSONArray current = response.optJSONArray("messages");
        if (current == null || current.length() == 0) return;
        loadingOlder = true;
        // The list height and scroll offset are captured before the request so the view can be
        // shifted by exactly the height the prepended messages add.
        int anchor = messageList.getHeight(); int position = scroller.getScrollY();
        host.older(current.optJSONObject(0).optString("id"), search.getText().toString(),
                (older, error) -> {
                    loadingOlder = false;
                    if (closed) return;
                    if (older == null) { toast(error); return; }
                    try {
                        JSONArray combined = new JSONArray();
                        JSONArray messages = older.optJSONArray("messages");
                        // The older page goes first, then the messages already held, and has_more
                        // comes from the older page.
                        if (messages != null) for (int i = 0; i < messages.length(); i++) combined.put(messages.get(i));
                        for (int i = 0; i < current.length(); i++) combined.put(current.get(i));
                        response.put("messages", combined).put("has_more", older.optBoolean("has_more"));
                        // Clearing the fingerprint forces a rebuild, and the posted scroll runs
                        // after layout. For example, a height of 3000 px and scroll 200 px that
                        // becomes 4500 px tall scrolls to 200 + 1500 = 1700, keeping the same
                        // message in view.
                        lastFingerprint = ""; renderMessages(false);
                        scroller.post(() -> scroller.scrollTo(0,
                                position + messageList.getHeight() - anchor));
                    } catch (Exception ignored) {}
                });
    }

    private void styleInput(EditText edit, String hint) {
        edit.setHint(hint); edit.setTextColor(ink); edit.setHintTextColor(muted);
        edit.setTextSize(senior ? 18 : 13); edit.setIncludeFontPadding(false);
        edit.setTypeface(android.graphics.Typeface.create("sans-serif",
                android.graphics.Typeface.NORMAL));
        edit.setLineSpacing(0f, 1f);
        edit.setPadding(dp(9), dp(4), dp(9), dp(4));
        edit.setMinHeight(dp(senior ? 46 : 32));
        edit.setBackground(shape(card, 15));
    }
    /**
     * Only onTextChanged runs the action, once per edit.
     */
    private TextWatcher watcher(Runnable run) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { run.run(); }
            @Override public void afterTextChanged(Editable s) {}
        };
    }
    private void toast(String text) {
        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_LONG).show();
    }
    /**
     * Closing the bar empties the query, which triggers a re-render through the search watcher,
     * and moves focus back to the composer.
     */
    private void toggleSearch() {
        boolean open = searchBar.getVisibility() != VISIBLE;
        searchBar.setVisibility(open ? VISIBLE : GONE);
        if (open) {
            search.requestFocus();
            RafiqDesign.enter(searchBar, 0, RafiqDesign.animations(activity));
        } else { search.setText(""); composer.requestFocus(); }
    }

    /**
     * Only the text shown before the first render changes; later loading states leave the status
     * line alone.
     */
    public void setLoading(boolean loading) {
        if (closed) return;
        if (loading && firstRender)
            status.setText(tr("جارٍ تحميل المحادثة…"));
    }

    /**
     * Once at least 100 messages are held, a fresh non-cached page is merged with them instead of
     * replacing them, as long as there was no error before. The LinkedHashMap keeps held messages
     * in their order, updates entries whose ids repeat and appends new ids after them. For
     * example, held ids 1 to 120 and incoming ids 101 to 150 give 150 messages.
     */
    public void render(JSONObject value, JSONArray pending, String error, boolean cached) {
        if (closed) return;
        if (value != null && !cached && lastError.isEmpty()) {
            try {
                JSONArray current = response.optJSONArray("messages"); JSONArray incoming = value.optJSONArray("messages");
                if (current != null && current.length() >= 100 && incoming != null && incoming.length() > 0) {
                    Map<String, JSONObject> byId = new LinkedHashMap<>();
                    for (int i = 0; i < current.length(); i++) byId.put(current.optJSONObject(i).optString("id"), current.optJSONObject(i));
                    for (int i = 0; i < incoming.length(); i++) byId.put(incoming.optJSONObject(i).optString("id"), incoming.optJSONObject(i));
                    JSONArray merged = new JSONArray(); for (JSONObject item : byId.values()) merged.put(item);
                    // The merged list is written into the incoming object, and has_more is kept
                    // from the held response so the older-messages button does not disappear.
                    value.put("messages", merged).put("has_more", response.optBoolean("has_more"));
                }
            } catch (Exception ignored) {}
        }
        // A null value becomes an empty object and a null queue an empty array, so later lookups
        // need no null checks.
        response = value == null ? new JSONObject() : value;
        queue = pending == null ? new JSONArray() : pending;
        lastError = ChatPresentation.clean(error); this.cached = cached;
        canModerate = response.optBoolean("can_moderate");
        // Announcements are laid out first. If pins exist, the box is cleared and shows only the
        // first pin, so a pin takes the place of the announcement banner.
        setAnnouncements(response.optJSONArray("announcements"));
        JSONArray pins = response.optJSONArray("pins");
        if (pins != null && pins.length() > 0) {
            announcementsBox.removeAllViews(); announcementsBox.setVisibility(VISIBLE);
            JSONObject pin = pins.optJSONObject(0);
            announcementsBox.addView(button("📌 " + ChatPresentation.oneLine(
                    pin.optString("text"), 90), false, () -> {
                // Tapping the pin scrolls to its message when it is among the rendered server
                // bubbles, and otherwise shows the pin's text in a dialog.
                View target = bubbles.get(pin.optString("id"));
                if (target != null) scroller.smoothScrollTo(0, target.getTop());
                else new android.app.AlertDialog.Builder(activity).setMessage(
                        pin.optString("text")).setPositiveButton(tr("إغلاق"), null).show();
            }));
        }
        renderMessages(false);
    }

    /**
     * Keeps at most five entries that are marked important, come from a guide, administrator or
     * owner, are not expired, and have a non-empty title or body. An expiry that is missing or
     * cannot be parsed gives 0 and never expires.
     */
    public void setAnnouncements(JSONArray announcements) {
        if (closed) return;
        announcementsBox.removeAllViews();
        java.util.List<JSONObject> important = new java.util.ArrayList<>();
        if (announcements != null) {
            for (int i = 0; i < announcements.length() && important.size() < 5; i++) {
                JSONObject item = announcements.optJSONObject(i);
                if (item == null || !"important".equals(item.optString("severity"))) continue;
                String role = item.optString("author_role");
                if (!(role.equals("guide") || role.equals("administrator")
                        || role.equals("owner"))) continue;
                long expires = millis(item.optString("expires_at"));
                if (expires > 0 && expires <= System.currentTimeMillis()) continue;
                if (ChatPresentation.clean(item.optString("title")).isEmpty()
                        && ChatPresentation.clean(item.optString("body")).isEmpty()) continue;
                important.add(item);
            }
        }
        if (important.isEmpty()) { announcementsBox.setVisibility(GONE); return; }
        announcementsBox.setVisibility(VISIBLE);
        // The banner shows the first kept announcement and adds the total in parentheses when more
        // than one passed the filter.
        JSONObject newest = important.get(0);
        String label = tr("guide".equals(newest.optString("author_role"))
                ? "إعلان مهم من المرشد" : "إعلان مهم من الوكالة");
        Button banner = button(label + " · " + newest.optString("title")
                + (important.size() > 1 ? " (" + important.size() + ")" : ""),
                false, () -> showAnnouncements(important));
        Localization.keepSource(banner);
        banner.setMaxLines(2); banner.setTextColor(dark ? 0xffffd78c : 0xff6c4d15);
        banner.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22c39337),
                shape(dark ? 0xff463b29 : 0xfffff0cc, 14), null));
        banner.setContentDescription(label + ". " + newest.optString("title")
                + tr(". اضغط لقراءة الإعلان المثبت."));
        announcementsBox.addView(banner, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Several announcements open a title list, each item opening its own detail dialog; a single
     * one opens the detail directly.
     */
    private void showAnnouncements(java.util.List<JSONObject> announcements) {
        if (closed) return;
        if (announcements.size() > 1) {
            String[] titles = new String[announcements.size()];
            for (int i = 0; i < titles.length; i++) titles[i] = announcements.get(i).optString("title");
            new android.app.AlertDialog.Builder(activity)
                    .setTitle(tr("إعلانات الفوج المهمة"))
                    .setItems(titles, (dialog, which) -> showAnnouncement(announcements.get(which)))
                    .setNegativeButton(tr("إغلاق"), null)
                    .show();
            return;
        }
        showAnnouncement(announcements.get(0));
    }

    private void showAnnouncement(JSONObject item) {
        if (closed) return;
        String author = ChatPresentation.clean(item.optString("author_name"));
        String body = ChatPresentation.clean(item.optString("body"));
        // A created_at that cannot be parsed gives 0 and the time suffix is left out. The time is
        // formatted with Locale.ROOT digits in the device's default time zone.
        long posted = millis(item.optString("created_at"));
        String message = body + (author.isEmpty() ? "" : "\n\n" + author)
                + (posted == 0 ? "" : " · "
                + new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(new Date(posted)));
        new android.app.AlertDialog.Builder(activity).setTitle(item.optString("title"))
                .setMessage(message).setPositiveButton(tr("إغلاق"), null).show();
    }

    /**
     * Replaces a space separator with 'T' so both space- and T-separated timestamps parse. A value
     * with an offset goes through OffsetDateTime, one ending in Z through Instant, and anything
     * else returns 0, which the rest of the class treats as unknown.
     */
    private long millis(String value) {
        try {
            return OffsetDateTime.parse(value.replace(' ', 'T')).toInstant()
                    .toEpochMilli();
        } catch (Exception ignored) {
            try { return Instant.parse(value.replace(' ', 'T')).toEpochMilli(); }
            catch (Exception ignoredAgain) { return 0L; }
        }
    }

    /**
     * Rebuilds metadata and queuedImages on every call. Server messages get their sender name
     * joined with the group name when there is one.
     */
    private List<ChatPresentation.Message> merged() {
        List<ChatPresentation.Message> server = new ArrayList<>();
        List<ChatPresentation.Message> pending = new ArrayList<>();
        queuedImages.clear();
        metadata.clear();
        JSONArray messages = response.optJSONArray("messages");
        if (messages != null) for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i); if (item == null) continue;
            metadata.put(item.optString("id"), item);
            server.add(new ChatPresentation.Message(item.optString("id"), item.optString("sender_id"),
                    item.optString("sender_name") + (item.optString("group_name").isEmpty()
                            ? "" : " · " + item.optString("group_name")), item.optString("text"),
                    item.optString("image_id"), millis(item.optString("created_at")), false, ""));
        }
        // Each queued "chat" entry becomes a pending message owned by the account, keyed by its
        // client_id. A media-only entry shows seconds for audio or the file name instead of empty
        // text.
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i), data = item == null
                    ? null : item.optJSONObject("data");
            if (data == null || !"chat".equals(item.optString("path"))) continue;
            String id = data.optString("client_id");
            boolean image = !ChatPresentation.clean(data.optString("image_base64")).isEmpty();
            if (image) queuedImages.put(id, data);
            pending.add(new ChatPresentation.Message(id, accountId, tr("أنت"),
                    data.optString("text").isEmpty() && data.has("media_base64")
                            ? (data.optString("media_mime").startsWith("audio/")
                            ? "🎙 " + data.optInt("media_seconds")
                            + " ثانية" : data.optString("media_name"))
                            : data.optString("text"),
                    image ? "pending:" + id : "", item.optLong("queued_at"), true,
                    item.optString("last_error")));
        }
        return ChatPresentation.merge(server, pending, search.getText().toString());
    }

    /**
     * Each call recomputes the status line, and it rebuilds the list only when the fingerprint
     * changed or on the first render. After layout, a posted step chooses where to scroll.
     */
    private void renderMessages(boolean forceBottom) {
        if (closed) return;
        // Stay at the bottom on the first render, when forced, or when the
        // reader is already near the bottom.
        boolean shouldBottom = firstRender || forceBottom || nearBottom();
        // The current offset is kept so a reader scrolled up returns to the same position after
        // the rebuild.
        int pendingOffset = scroller.getScrollY();
        List<ChatPresentation.Message> visible = merged();
        // The fingerprint joins the query with each message's id, pending flag, error, text hash,
        // sender, image id and full metadata JSON, so any change there triggers a rebuild.
        StringBuilder stateBuilder = new StringBuilder(search.getText().toString());
        for (ChatPresentation.Message message : visible) {
            stateBuilder.append('|').append(message.id).append(':')
                    .append(message.pending).append(':').append(message.error)
                    .append(':').append(message.text.hashCode()).append(':')
                    .append(message.senderName).append(':')
                    .append(message.imageId)
                    .append(metadata.containsKey(message.id)
                            ? metadata.get(message.id).toString() : "");
        }
        String fingerprint = stateBuilder.toString();
        boolean contentChanged = !fingerprint.equals(lastFingerprint);
        lastFingerprint = fingerprint;

        // Counted separately from the merged list, so queued entries hidden by a search still
        // appear in the status count.
        long pendingCount = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && "chat".equals(item.optString("path"))) pendingCount++;
        }
        // Error text wins over the cached label, which wins over the connected label. For example,
        // two queued chat entries with no error give "Discussion connectée · 2 messages en
        // attente".
        String label = !lastError.isEmpty() ? lastError
                : cached ? t("آخر رسائل محفوظة", "Derniers messages enregistrés")
                : t("المحادثة متصلة", "Discussion connectée");
        statusDot.setBackground(shape(!lastError.isEmpty() ? 0xffd96b55
                : cached ? 0xffc4984d : 0xff6e937e, 4));
        label += pendingCount > 0 ? " · " + pendingCount
                + t(" رسائل في الانتظار", " messages en attente") : "";
        status.setText(label); status.setTextColor(lastError.isEmpty()
                ? muted : dark ? 0xffffbcac : 0xffa94432);
        // With unchanged content only the status line is refreshed and the views stay as they are.
        if (!contentChanged && !firstRender) return;

        String query = search.getText().toString();
        boolean sameQuery = lastQuery.equals(query);
        lastQuery = query;
        Set<String> visibleIds = new HashSet<>();
        boolean insertedVisible = false;
        for (ChatPresentation.Message message : visible) {
            // The prefixes keep a queued client id from colliding with a server id of the same
            // text.
            String id = (message.pending ? "queue:" : "server:") + message.id;
            visibleIds.add(id);
            if (!renderedIds.contains(id)) insertedVisible = true;
        }
        renderedIds.clear(); renderedIds.addAll(visibleIds);
        // New messages are announced only when the query did not change, so filtering never shows
        // the jump button.
        boolean announceNew = sameQuery && insertedVisible;

        List<View> nextViews = new ArrayList<>();
        Map<String, View> nextById = new LinkedHashMap<>();
        Map<String, String> nextTokens = new LinkedHashMap<>();
        bubbles.clear();
        // The load-older button is first in the list, so it sits above the oldest message.
        if (response.optBoolean("has_more"))
            nextViews.add(button(tr("رسائل أقدم"), false, this::loadOlder));
        if (visible.isEmpty()) {
            nextViews.add(emptyConversation(search.getText().length() > 0));
            if (!lastError.isEmpty())
                nextViews.add(button(tr("إعادة تحميل الرسائل"), false, host::refresh));
        }
        // The sentinel never equals a formatted date or the empty key for unknown times, so the
        // first message always gets a day chip.
        String day = "__first__";
        ChatPresentation.Message previous = null;
        for (ChatPresentation.Message item : visible) {
            // The day key uses the default time zone; an unknown time (0) gets an empty key and a
            // placeholder chip.
            String current = item.at == 0 ? "" : new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.ROOT).format(new Date(item.at));
            // A message continuing the previous one on the same day is stacked
            // compactly; grouping is off while searching.
            boolean continuation = current.equals(day) && search.getText().length() == 0
                    && ChatPresentation.continues(previous, item);
            if (!current.equals(day)) {
                nextViews.add(dayChip(item.at == 0 ? tr("وقت غير متاح")
                        : new SimpleDateFormat(Localization.isFrench(activity)
                        ? "EEEE d MMMM" : "EEEE، d MMMM",
                        Localization.isFrench(activity) ? Locale.FRENCH : new Locale("ar"))
                        .format(new Date(item.at))));
                day = current;
            }
            String key = (item.pending ? "q:" : "m:") + item.id;
            // The token includes the continuation flag, so regrouping rebuilds a bubble. It also
            // includes the thumbnail identity, so a newly cached image replaces its load button.
            String token = continuation + "|" + item.text + "|" + item.error
                    + "|" + item.senderName + "|" + item.imageId + "|"
                    + (metadata.get(item.id) == null ? "" : metadata.get(item.id).toString())
                    + "|" + System.identityHashCode(thumbnails.get(item.imageId));
            View bubble = token.equals(renderTokens.get(key)) ? renderViews.get(key) : null;
            if (bubble == null) bubble = bubble(item, continuation);
            nextViews.add(bubble); nextById.put(key, bubble); nextTokens.put(key, token);
            if (!item.pending) bubbles.put(item.id, bubble);
            previous = item;
        }
        boolean shouldAnnounce = announceNew;
        // Views that are not part of the new list are removed from the end backwards so the
        // remaining indices stay valid.
        for (int i = messageList.getChildCount() - 1; i >= 0; i--) {
            if (!nextViews.contains(messageList.getChildAt(i))) messageList.removeViewAt(i);
        }
        // Each slot is checked in order. A view already in the list at another index is detached
        // first, because a view can have only one parent.
        for (int i = 0; i < nextViews.size(); i++) {
            View view = nextViews.get(i);
            if (i >= messageList.getChildCount() || messageList.getChildAt(i) != view) {
                if (view.getParent() == messageList) messageList.removeView(view);
                messageList.addView(view, i);
            }
        }
        renderViews.clear(); renderViews.putAll(nextById);
        renderTokens.clear(); renderTokens.putAll(nextTokens);
        boolean wasFirst = firstRender;
        firstRender = false;
        // Posted so positions are read after layout. A focus target wins over a restored draft
        // position, which wins over sticking to the bottom; otherwise the old offset is restored.
        scroller.post(() -> {
            if (closed) return;
            if (!focusTarget.isEmpty()) {
                View destination = bubbles.get(focusTarget);
                if (destination != null) {
                    scroller.smoothScrollTo(0, destination.getTop());
                    destination.setAlpha(0.65f);
                    destination.postDelayed(() -> destination.setAlpha(1f), 900);
                    // The target is cleared only when its bubble exists, so a message not yet
                    // loaded can still be reached by a later render.
                    focusTarget = "";
                    return;
                }
            }
            if (restoreY >= 0) {
                int target = restoreY;
                restoreY = -1;
                if (restoreBottom) scrollBottom();
                else scroller.scrollTo(0, target);
            }
            else if (shouldBottom) scrollBottom();
            else {
                scroller.scrollTo(0, pendingOffset);
                // The jump button appears only when new messages arrived while the reader stayed
                // scrolled up, and never on the first render.
                if (shouldAnnounce && !wasFirst)
                    newMessages.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Builds one message row: an avatar for others' messages, then a bubble column with an
     * optional name row, quote, body, image, media button, reactions and a time and receipt line.
     */
    private View bubble(ChatPresentation.Message message, boolean continuation) {
        JSONObject metadata = this.metadata.get(message.id);
        boolean mine = accountId.equals(message.senderId);
        // Guide, administrator and owner roles count as staff and get a distinct name colour and a
        // role badge.
        boolean staff = metadata != null
                && (metadata.optString("sender_role").equals("guide")
                || metadata.optString("sender_role").equals("administrator")
                || metadata.optString("sender_role").equals("owner"));
        LinearLayout row = row();
        row.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.TOP);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(continuation ? 2 : 6);
        row.setLayoutParams(rowParams);

        if (!mine) {
            TextView avatar = initials(message.senderName,
                    staff ? (dark ? 0xffdfc791 : 0xff86652e)
                            : dark ? 0xffded2ba : 0xff907d56);
            // A continuation hides the avatar as INVISIBLE rather than GONE, so its bubble keeps
            // the same indent as the one above.
            avatar.setVisibility(continuation ? View.INVISIBLE : View.VISIBLE);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dp(senior ? 24 : 20), dp(senior ? 24 : 20));
            avatarParams.topMargin = dp(2); avatarParams.setMarginEnd(dp(4));
            row.addView(avatar, avatarParams);
        }

        LinearLayout column = new BubbleColumn();
        column.setPadding(dp(senior ? 10 : 8), dp(senior ? 7 : 4),
                dp(senior ? 10 : 8), dp(senior ? 6 : 4));
        GradientDrawable background = mine ? RafiqDesign.gradient(activity,
                dark ? 0xff736445 : 0xff75664d,
                dark ? 0xff5d5138 : 0xff6d5e41, 18)
                : RafiqDesign.border(activity, card,
                dark ? 0xff5c5038 : 0xfff3eee5, 18);
        // Corner radii run top-left, top-right, bottom-right, bottom-left as x and y pairs.
        // top_left true rounds top-left and flattens top-right; for example, the user's own bubble
        // in a left-to-right layout gets a flat top-right corner on its aligned side.
        float normalCorner = dp(18); float flatCorner = dp(5);
        boolean arabic_layout = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        boolean top_left = arabic_layout ? !mine : mine;
        background.setCornerRadii(new float[]{
                top_left ? normalCorner : flatCorner,
                top_left ? normalCorner : flatCorner,
                top_left ? flatCorner : normalCorner,
                top_left ? flatCorner : normalCorner,
                normalCorner, normalCorner, normalCorner, normalCorner});
        column.setBackground(background);
        column.setElevation(0f);
        row.addView(column, new LinearLayout.LayoutParams(-2, -2));
        // The sender name is shown only on the first bubble of a group of messages from others,
        // and never when the response has a link_id.
        if (!continuation && !mine && !response.has("link_id")) {
            LinearLayout name_row = row();
            TextView name = sourceLabel(message.senderName.isEmpty()
                    ? tr("عضو الفوج") : message.senderName, 10, true);
            name.setTextColor(staff ? (dark ? 0xffe3c991 : 0xff86652e)
                    : dark ? 0xffe3d9c5 : 0xff907d56);
            name.setMaxWidth(dp(senior ? 180 : 155));
            name.setMaxLines(1); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            name_row.addView(name, new LinearLayout.LayoutParams(-2, -2));
            if (staff) {
                TextView badge = sourceLabel(t(metadata
                        .optString("sender_role").equals("guide")
                        ? "المرشد" : "فريق الرحلة",
                        metadata.optString("sender_role").equals("guide")
                                ? "Guide" : "Équipe"), 9, true);
                badge.setTextColor(dark ? 0xffe8ce9d : 0xff80612e);
                badge.setBackground(shape(dark ? 0xff49402f : 0xfff3eee3, 6));
                badge.setPadding(dp(4), dp(1), dp(4), dp(1));
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                badgeParams.setMarginStart(dp(4)); name_row.addView(badge, badgeParams);
            }
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
            nameParams.bottomMargin = dp(2); column.addView(name_row, nameParams);
        }
        // Quote splits the stored text into an optional quoted sender and text, plus the remaining
        // body that is shown below it.
        ChatPresentation.Quote quote = ChatPresentation.quote(message.text);
        if (quote.present()) {
            LinearLayout quoteBox = row();
            quoteBox.setPadding(dp(7), dp(5), dp(7), dp(5));
            quoteBox.setBackground(shape(mine ? 0x284b412d
                    : dark ? 0xff514631 : 0xfff7f4ef, 11));
            View side = new View(activity); side.setBackground(shape(mine
                    ? 0xffe8e0cf : 0xffbda05e, 2));
            LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(dp(2), -1);
            sideParams.setMarginEnd(dp(6)); quoteBox.addView(side, sideParams);
            TextView quotedText = sourceLabel(quote.sender + "\n" + quote.text, 11, false);
            quotedText.setTextColor(mine ? 0xfff8f5ef : muted);
            quotedText.setMaxLines(3); quoteBox.addView(quotedText,
                    new LinearLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams quoteParams = new LinearLayout.LayoutParams(-1, -2);
            quoteParams.topMargin = dp(3); quoteParams.bottomMargin = dp(4);
            column.addView(quoteBox, quoteParams);
            // The quote is tappable only when the server recorded a reply_to. It scrolls to that
            // message if it is loaded and otherwise shows a toast.
            if (metadata != null && !metadata.isNull("reply_to")) {
                quoteBox.setOnClickListener(ignored -> {
                    View target = bubbles.get(metadata.optString("reply_to"));
                    if (target != null) scroller.smoothScrollTo(0, target.getTop());
                    else toast(tr("الرسالة الأصلية أقدم؛ حمّل الرسائل السابقة."));
                });
            }
        }
        TextView body = null;
        if (!quote.body.isEmpty()) {
            body = sourceLabel(quote.body, 13, false);
            body.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG);
            body.setTextColor(mine ? 0xffffffff : ink);
            // The text is selectable, and a long press on the body opens the message popup.
            body.setTextIsSelectable(true);
            body.setOnLongClickListener(ignored -> {
                showMessagePopup(column, message);
                return true;
            });
            // Continuation bubbles have no visible name, so the sender is folded into the spoken
            // description.
            if (continuation) body.setContentDescription((mine ? tr("أنت")
                    : message.senderName) + ". " + quote.body);
            body.setLineSpacing(0f, 1.03f);
            column.addView(body, new LinearLayout.LayoutParams(-2, -2));
        }
        if (!message.imageId.isEmpty()) {
            // A minimum width gives the image or its load button room even when the message has
            // little text.
            column.setMinimumWidth(dp(210));
            imageInBubble(column, message);
        }
        if (metadata != null && !metadata.isNull("media_id")
                && !metadata.optString("media_id").isEmpty()) {
            // An audio mime type gets a play icon and a duration label; any other media gets a
            // copy icon and the file name.
            boolean voice = metadata.optString("media_mime").startsWith("audio/");
            Button file = button(voice
                    ? t("رسالة صوتية", "Message vocal") + " · "
                    + metadata.optInt("media_seconds") + t(" ث", " s")
                    : metadata.optString("media_name"), false,
                    () -> host.openMedia(metadata.optString("media_id"),
                            metadata.optString("media_mime"),
                            metadata.optString("media_name")));
            file.setTextSize(senior ? 16 : 12);
            file.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            file.setMaxLines(2);
            file.setMinimumWidth(dp(voice ? 184 : 160));
            file.setCompoundDrawablePadding(dp(8));
            ChatIcon mediaIcon = new ChatIcon(voice ? "play" : "copy",
                    RafiqDesign.iconInk(dark));
            mediaIcon.setBounds(0, 0, dp(19), dp(19));
            file.setCompoundDrawablesRelative(mediaIcon, null, null, null);
            LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(-2, -2);
            fileParams.topMargin = dp(3); fileParams.bottomMargin = dp(2);
            column.addView(file, fileParams);
            file.setOnLongClickListener(ignored -> { showMessagePopup(column, message); return true; });
        }
        if (metadata != null) {
            // Each reaction chip shows its emoji and count, and is highlighted when the user's own
            // reaction is among them. Tapping a chip opens the popup, where reactions are changed.
            JSONArray reactions = metadata.optJSONArray("reactions");
            if (reactions != null && reactions.length() > 0) {
                LinearLayout reactionRow = row();
                for (int index = 0; index < reactions.length(); index++) {
                    JSONObject reaction = reactions.optJSONObject(index);
                    if (reaction == null) continue;
                    String emoji = reaction.optString("emoji");
                    android.widget.TextView chip = sourceLabel(emoji + " "
                            + reaction.optInt("count"), 10, false);
                    boolean own = reaction.optBoolean("mine");
                    chip.setTextColor(dark ? 0xfff1ece3 : 0xff766647);
                    chip.setGravity(android.view.Gravity.CENTER);
                    chip.setPadding(dp(5), dp(2), dp(5), dp(2));
                    chip.setBackground(RafiqDesign.border(activity, own
                            ? (dark ? 0xff695b3f : 0xfff3eee5)
                            : (dark ? 0xff4f442f : 0xfff9f7f2),
                            own ? 0xffc6b99f : (dark ? 0xff736445 : 0xfff2eee5), 12));
                    chip.setContentDescription(emoji + " · "
                            + reaction.optInt("count") + " · "
                            + t("التفاعلات", "Réactions"));
                    chip.setOnClickListener(ignored -> showMessagePopup(column, message));
                    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                    chipParams.setMarginEnd(dp(4)); reactionRow.addView(chip, chipParams);
                }
                HorizontalScrollView scroll = new HorizontalScrollView(activity);
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.addView(reactionRow, new android.widget.FrameLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams reactionParams = new LinearLayout.LayoutParams(-2, -2);
                reactionParams.topMargin = dp(3); column.addView(scroll, reactionParams);
            }
        }
        LinearLayout meta = row(); meta.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Shows the time as HH:mm, prefixed with a pin mark when pinned and followed by an edited
        // marker when edited_at is set.
        String time = message.at == 0 ? "" : new SimpleDateFormat("HH:mm", Locale.ROOT)
                .format(new Date(message.at));
        if (metadata != null) {
            if (metadata.optBoolean("pinned")) time = "📌 " + time;
            if (!metadata.isNull("edited_at")) time += " · " + tr("معدلة");
        }
        TextView timeText = sourceLabel(time, 9, false);
        timeText.setTextColor(mine ? 0xfff0ebe1 : muted); timeText.setPadding(0, 0, 0, 0); timeText.setTextDirection(View.TEXT_DIRECTION_LTR);
        meta.addView(timeText, new LinearLayout.LayoutParams(-2, -2));
        // Only the user's own bubbles get a receipt. ChatPresentation.receipt chooses the state
        // from pending, error, delivered_count and read_count, and the icon follows it:
        // double-check for read or delivered, check for sent, error for failed, clock otherwise.
        if (mine) {
            int readCount = metadata == null ? 0 : metadata.optInt("read_count");
            ChatPresentation.Receipt receipt = ChatPresentation.receipt(message.pending,
                    !message.error.isEmpty(), metadata == null ? 0
                            : metadata.optInt("delivered_count"), readCount);
            String label_text = receipt == ChatPresentation.Receipt.READ
                    ? t("قُرئت بواسطة ", "Lu par ") + readCount
                    : receipt == ChatPresentation.Receipt.DELIVERED
                    ? t("وصلت إلى المستلم", "Livré au destinataire")
                    : receipt == ChatPresentation.Receipt.SENT
                    ? t("أُرسلت إلى الخادم", "Envoyé au serveur")
                    : receipt == ChatPresentation.Receipt.FAILED
                    ? t("لم يتأكد الإرسال؛ اضغط للمراجعة",
                            "Envoi non confirmé ; toucher pour vérifier")
                    : t("بانتظار المزامنة", "En attente de synchronisation");
            ImageView state = new ImageView(activity);
            String receiptIcon =
                    receipt == ChatPresentation.Receipt.READ
                            || receipt == ChatPresentation.Receipt.DELIVERED
                    ? "double-check"
                    : receipt == ChatPresentation.Receipt.SENT ? "check"
                    : receipt == ChatPresentation.Receipt.FAILED ? "error" : "clock";
            state.setImageDrawable(new ChatIcon(receiptIcon,
                    receipt == ChatPresentation.Receipt.READ ? 0xffd4cab7
                            : receipt == ChatPresentation.Receipt.FAILED ? 0xffffcf9e
                            : 0xffede7db));
            state.setContentDescription(label_text);
            state.setTooltipText(label_text);
            LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(dp(15), dp(11));
            stateParams.setMarginStart(dp(3));
            meta.addView(state, stateParams);
            // A pending bubble opens the sync dialog when tapped; a sent one shows its receipt
            // text when the time line is tapped.
            if (message.pending) column.setOnClickListener(ignored -> pendingActions(message));
            else meta.setOnClickListener(ignored -> toast(label_text));
        }
        boolean mediaAttachment = metadata != null && !metadata.isNull("media_id")
                && !metadata.optString("media_id").isEmpty();
        // Only plain text, with no quote, image or media, is eligible to share its line with the
        // time.
        boolean shortTextMessage = body != null && !quote.present()
                && message.imageId.isEmpty() && !mediaAttachment;
        if (shortTextMessage) {
            // Plain text shares its line with the time and receipt when it fits.
            int bodyIndex = column.indexOfChild(body);
            column.removeView(body);
            // MessageLine takes the body's place at the same index and adopts both the body and
            // the time line as children.
            column.addView(new MessageLine(body, meta),
                    bodyIndex, new LinearLayout.LayoutParams(-2, -2));
        } else {
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
            metaParams.topMargin = dp(2); column.addView(meta, metaParams);
        }
        // The long press is set on both the column and the row, so pressing the bubble or the
        // space beside it opens the same popup.
        column.setOnLongClickListener(ignored -> {
            showMessagePopup(column, message);
            return true;
        });
        row.setOnLongClickListener(ignored -> {
            showMessagePopup(column, message);
            return true;
        });
        return row;
    }

    /**
     * Draws a fixed group pictogram in a 50 by 50 unit space scaled to the view's size: a faint
     * circle, two small figures drawn as arcs and a white central figure.
     */
    private final class GroupMark extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path head = new android.graphics.Path();
        GroupMark(Context context) {
            super(context);
            setFocusable(true); setClickable(true);
            setBackground(RafiqDesign.gradient(context, 0xffb5a584, 0xff7e6d4b, 18));
            setElevation(0f); RafiqDesign.touch(this, RafiqDesign.animations(context));
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            canvas.save(); canvas.scale(getWidth() / 50f, getHeight() / 50f);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(0x33d6b778); canvas.drawCircle(39f, 10f, 19f, paint);
            paint.setColor(0xffdfd1b4); canvas.drawCircle(17f, 20f, 4f, paint);
            canvas.drawCircle(33f, 20f, 4f, paint);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeWidth(1.7f);
            canvas.drawArc(10f, 24f, 24f, 38f, 185f, 170f, false, paint);
            canvas.drawArc(26f, 24f, 40f, 38f, 185f, 170f, false, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(0xffffffff); canvas.drawCircle(25f, 18f, 5f, paint);
            head.reset(); head.moveTo(16f, 36f);
            head.cubicTo(16f, 26f, 34f, 26f, 34f, 36f); head.close();
            canvas.drawPath(head, paint); canvas.restore();
        }
    }

    /**
     * Caps each bubble at 81% of the chat's content width, never more than 310 dp (360 dp in
     * senior mode), never more than the width offered, and never less than 64 dp. For example, a
     * 1080 px chat with 21 px padding on each side gives 1038 × 0.81 = 840 px, below the 930 px
     * cap at density 3.
     */
    private final class BubbleColumn extends LinearLayout {
        BubbleColumn() { super(activity); setOrientation(VERTICAL); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Bubbles take at most 81% of the chat's own content width.
            int parent = ChatUi.this.getWidth() - ChatUi.this.getPaddingLeft()
                    - ChatUi.this.getPaddingRight();
            // Before the chat has been laid out its width is 0, so the screen width is used
            // instead.
            if (parent <= 0) parent = getResources().getDisplayMetrics().widthPixels;
            int maximum = Math.min(dp(senior ? 360 : 310), (int)(parent * 0.81f));
            int size = MeasureSpec.getSize(widthSpec);
            if (size > 0) maximum = Math.min(maximum, size);
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(dp(64), maximum), MeasureSpec.AT_MOST), heightSpec);
        }
    }

    /**
     * Places a short body and its time line side by side when both fit on one line, and stacks the
     * time under the body otherwise.
     */
    private final class MessageLine extends ViewGroup {
        private final View body;
        private final View meta;
        private boolean single; private int gap;
        MessageLine(View body, View meta) {
            super(activity);
            this.body = body; this.meta = meta;
            addView(body, new LayoutParams(-2, -2));
            addView(meta, new LayoutParams(-2, -2));
            setMinimumHeight(dp(senior ? 28 : 22));
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int maxW = View.MeasureSpec.getSize(widthSpec);
            if (maxW <= 0) maxW = dp(260);
            gap = dp(7);
            meta.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int bodyMax = Math.max(dp(24), maxW - meta.getMeasuredWidth() - gap);
            body.measure(MeasureSpec.makeMeasureSpec(bodyMax, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            single = body instanceof android.widget.TextView
                    && ((android.widget.TextView) body).getLineCount() == 1
                    && ((android.widget.TextView) body).getText().toString().indexOf('\n') < 0
                    && body.getMeasuredWidth() + meta.getMeasuredWidth() + gap <= maxW;
            // When the body does not fit on one line, it is measured again with the full width
            // because the time line moves below it.
            if (!single) body.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = single ? body.getMeasuredWidth() + meta.getMeasuredWidth() + gap
                    : Math.max(body.getMeasuredWidth(), meta.getMeasuredWidth());
            int height = single ? Math.max(body.getMeasuredHeight(), meta.getMeasuredHeight())
                    : body.getMeasuredHeight() + dp(2) + meta.getMeasuredHeight();
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(
                    Math.max(getSuggestedMinimumHeight(), height), heightSpec));
        }
        /**
         * In right-to-left layouts the body goes to the right and the time to the left; a single
         * line centres both vertically.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, height = bottom - top;
            int bodyWidth = body.getMeasuredWidth(), bodyHeight = body.getMeasuredHeight();
            int metaWidth = meta.getMeasuredWidth(), metaHeight = meta.getMeasuredHeight();
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int bodyLeft = rtl ? width - bodyWidth : 0;
            int bodyTop = single ? (height - bodyHeight) / 2 : 0;
            body.layout(bodyLeft, bodyTop, bodyLeft + bodyWidth, bodyTop + bodyHeight);
            int metaLeft = rtl ? 0 : width - metaWidth;
            int metaTop = single ? (height - metaHeight) / 2 : bodyHeight + dp(2);
            meta.layout(metaLeft, metaTop, metaLeft + metaWidth, metaTop + metaHeight);
        }
    }

    /**
     * The early return covers calls made while the constructor has not yet assigned the counter or
     * the buttons.
     */
    private void updateCounter() {
        if (counter == null || sendButton == null || micButton == null) return;
        String typedText = composer.getText().toString();
        // The send button replaces the mic once there is a sendable draft, and stays visible
        // during a send so the mic cannot start a recording then.
        boolean readyToSend = ChatPresentation.hasSendableDraft(
                typedText, !attachment.isEmpty(), extras.has("media_base64"));
        sendButton.setVisibility(readyToSend || sending ? VISIBLE : GONE);
        micButton.setVisibility(readyToSend || sending ? GONE : VISIBLE);
        int length;
        // When compose rejects the draft, an estimate is shown in warning colour instead: typed
        // length plus reply name plus up to 260 one-line reply characters plus 18. The counter
        // appears only from 3500 characters.
        try {
            length = ChatPresentation.compose(composer.getText().toString(),
                    replyName, replyText).length();
            counter.setTextColor(muted);
        } catch (IllegalArgumentException unavailable) {
            length = composer.length() + replyName.length()
                    + ChatPresentation.oneLine(replyText, 260).length() + 18;
            counter.setTextColor(dark ? 0xffffbcac : 0xffa94432);
        }
        counter.setText(length + " / 4000");
        counter.setVisibility(length >= 3500 ? VISIBLE : GONE);
        counter.setContentDescription(t("طول الرسالة ", "Longueur du message ")
                + length + t(" من 4000 حرف", " sur 4000 caractères"));
    }
    /**
     * The reply target goes into extras as reply_to, and the quoted name and text are kept for
     * compose. An empty message text is quoted with an attached-image placeholder.
     */
    private void replyTo(ChatPresentation.Message message) {
        replyName = accountId.equals(message.senderId) ? tr("أنت")
                : !message.senderName.isEmpty() ? message.senderName : tr("عضو الفوج");
        try { extras.put("reply_to", message.id); } catch (Exception ignored) {}
        replyText = message.text.isEmpty() ? tr("صورة مرفقة") : message.text;
        replyLabel.setText(tr("ردّ مقتبس على ") + replyName + "\n"
                + ChatPresentation.oneLine(ChatPresentation.quote(replyText).body, 100));
        replyBox.setVisibility(VISIBLE); composer.requestFocus(); updateCounter();
    }
    private void clearReply() {
        replyName = ""; replyText = ""; extras.remove("reply_to");
        replyBox.setVisibility(GONE); updateCounter();
    }

    /**
     * Reactions are always offered outside link conversations; inside one they are offered only
     * when can_react is true.
     */
    private boolean reactionsAvailable() {
        return !response.has("link_id") || response.optBoolean("can_react");
    }

    /**
     * Returns the emoji of the first reaction flagged as the user's own, or an empty string when
     * there is none.
     */
    private String ownReaction(JSONObject object) {
        JSONArray reactions = object.optJSONArray("reactions");
        if (reactions != null) for (int i = 0; i < reactions.length(); i++) {
            JSONObject item = reactions.optJSONObject(i);
            if (item != null && item.optBoolean("mine")) return item.optString("emoji");
        }
        return "";
    }

    /**
     * The field is cleared before dismissing, so the dismiss listener's identity check cannot
     * clear a newer popup.
     */
    private void dismissMessagePopup() {
        android.widget.PopupWindow popup = messagePopup;
        if (popup != null) {
            messagePopup = null;
            popup.dismiss();
        }
    }

    /**
     * A pending message goes to the sync dialog instead. An unknown or deleted message gets no
     * popup.
     */
    private void showMessagePopup(View anchor, ChatPresentation.Message message) {
        if (closed) return;
        if (message.pending) { pendingActions(message); return; }
        JSONObject metadata = this.metadata.get(message.id);
        if (metadata == null || !metadata.isNull("deleted_at")) return;
        dismissMessagePopup();
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(VERTICAL);
        panel.setLayoutDirection(getLayoutDirection());
        panel.setPadding(dp(6), dp(6), dp(6), dp(5));
        panel.setBackground(RafiqDesign.border(activity, card,
                dark ? 0xff6c5e41 : 0xfff3eee5, 26));
        int target = senior ? 52 : 48;
        if (reactionsAvailable()) {
            LinearLayout emojiRow = row();
            // The current own reaction is highlighted, and tapping it again sends an empty emoji,
            // which asks to remove it.
            String own = ownReaction(metadata);
            for (String emoji : new String[]{"👍", "❤️", "🤲", "✅", "🙏"}) {
                TextView option = sourceLabel(emoji, 22, false);
                option.setGravity(Gravity.CENTER);
                option.setPadding(0, 0, 0, 0);
                option.setTypeface(android.graphics.Typeface.DEFAULT);
                option.setBackground(new android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(0x229a865d),
                        new android.graphics.drawable.InsetDrawable(
                                shape(emoji.equals(own) ? dark ? 0xff6a5c3f : 0xfff2eee5 : 0, 19),
                                dp(3)),
                        null));
                option.setContentDescription(emoji + " · " + t(emoji.equals(own)
                        ? "إزالة تفاعلي" : "تفاعل", emoji.equals(own)
                        ? "Retirer ma réaction" : "Réagir"));
                option.setFocusable(true);
                option.setOnClickListener(ignored -> {
                    dismissMessagePopup();
                    mutate(metadata, "react", emoji.equals(own) ? "" : emoji);
                });
                option.setOnTouchListener((view, event) -> {
                    if (RafiqDesign.animations(activity)) {
                        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                            view.animate().scaleX(1.22f).scaleY(1.22f)
                                    .setDuration(100).start();
                        } else if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                                || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                            view.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                        }
                    }
                    // Returning false lets the click listener still receive the tap after the
                    // scale animation.
                    return false;
                });
                emojiRow.addView(option, new LinearLayout.LayoutParams(dp(target), dp(target)));
            }
            panel.addView(emojiRow, new LinearLayout.LayoutParams(-2, -2));
        }
        LinearLayout actions = row();
        actions.addView(popupAction("reply", t("رد", "Répondre"), () -> {
            dismissMessagePopup(); replyTo(message);
        }), new LinearLayout.LayoutParams(0, dp(senior ? 48 : 38), 1));
        actions.addView(popupAction("copy", t("نسخ", "Copier"), () -> {
            dismissMessagePopup(); copyMessage(message);
        }), new LinearLayout.LayoutParams(0, dp(senior ? 48 : 38), 1));
        actions.addView(popupAction("more", t("المزيد", "Plus"), () -> {
            dismissMessagePopup(); messageActions(message);
        }), new LinearLayout.LayoutParams(0, dp(senior ? 48 : 38), 1));
        panel.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        // Five emoji targets plus 12 dp of padding set the panel width, and the panel is measured
        // at that width so its height is known before placement.
        int width = dp(target * 5 + 12);
        android.widget.PopupWindow popup = new android.widget.PopupWindow(
                panel, width, -2, true);
        messagePopup = popup;
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(14));
        popup.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setClippingEnabled(true);
        // Only the popup that is still current clears the field, so a late dismiss of an older
        // popup has no effect.
        popup.setOnDismissListener(() -> { if (messagePopup == popup) messagePopup = null; });
        Rect display = new Rect();
        anchor.getWindowVisibleDisplayFrame(display);
        panel.measure(View.MeasureSpec.makeMeasureSpec(dp(target * 5 + 12),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centres the popup over the anchor, then clamps it 8 dp inside the visible frame. For
        // example, an anchor at x 100 with width 400 and an 800 px popup gives -100, which is
        // clamped to the left edge plus 8 dp.
        int x = location[0] + anchor.getWidth() / 2 - popup.getWidth() / 2;
        x = Math.max(display.left + dp(8),
                Math.min(x, display.right - popup.getWidth() - dp(8)));
        // The panel goes 9 dp above the anchor. If that would go past the frame top, it goes 6 dp
        // below the anchor, limited so it stays above the frame bottom.
        int y = location[1] - panel.getMeasuredHeight() - dp(9);
        if (y < display.top + dp(6)) {
            y = Math.min(location[1] + anchor.getHeight() + dp(6),
                    display.bottom - panel.getMeasuredHeight() - dp(6));
        }
        popup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, x, Math.max(
                display.top + dp(6), y));
        if (RafiqDesign.animations(activity)) {
            panel.setPivotY(panel.getMeasuredHeight());
            panel.setAlpha(0f); panel.setScaleX(.92f); panel.setScaleY(.92f);
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(210)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(.7f))
                    .start();
        }
    }

    /**
     * Builds a compact icon-and-text action for the popup. The action runs on click without a
     * closed check, because the popup is dismissed on close.
     */
    private View popupAction(String name, String text, Runnable action) {
        LinearLayout item = row();
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(3), 0, dp(3), 0);
        item.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x189a865d),
                shape(0, 16), null));
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new ChatIcon(name, RafiqDesign.iconInk(dark)));
        item.addView(image, new LinearLayout.LayoutParams(dp(15), dp(15)));
        TextView label = sourceLabel(text, 10, true);
        label.setPadding(dp(4), 0, dp(4), 0);
        item.addView(label, new LinearLayout.LayoutParams(-2, -2));
        item.setContentDescription(text);
        item.setFocusable(true);
        item.setOnClickListener(ignored -> action.run());
        return item;
    }

    /**
     * Copies the full stored text of the message, including any quoted part, as plain text.
     */
    private void copyMessage(ChatPresentation.Message message) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) activity.getSystemService(
                        android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData
                .newPlainText("Rafiq", message.text));
    }

    /**
     * A cached bitmap is shown inline and opens a zoomable preview. Otherwise a button loads the
     * image on demand, from the queued base64 for pending messages or through the host for server
     * ones.
     */
    private void imageInBubble(LinearLayout column, ChatPresentation.Message message) {
        Bitmap bitmap = thumbnails.get(message.imageId);
        if (bitmap != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap); image.setAdjustViewBounds(true);
            image.setMaxHeight(dp(210));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setContentDescription(tr("صورة مرفقة؛ اضغط لتكبيرها"));
            column.addView(image, new LinearLayout.LayoutParams(-1, dp(170)));
            image.setOnClickListener(ignored ->
                    preview(bitmap, tr("صورة المحادثة")));
            return;
        }
        Button load = button(tr(message.pending ? "معاينة الصورة المنتظرة"
                : "معاينة الصورة"), false, () -> {});
        column.addView(load, new LinearLayout.LayoutParams(-1, -2));
        load.setOnClickListener(ignored -> {
            if (closed) return; load.setEnabled(false);
            load.setText(tr("جارٍ فتح الصورة…"));
            ImageResult done = (data, caption, error) -> {
                if (closed) return; load.setEnabled(true);
                load.setText(tr(message.pending ? "معاينة الصورة المنتظرة" : "معاينة الصورة"));
                if (data == null || data.length == 0) {
                    toast(error == null || error.isEmpty() ? tr("تعذر تحميل الصورة")
                            : error); return;
                }
                // Decoding to at most 1024 px per side, then caching and clearing the fingerprint,
                // makes the next render swap the button for the inline image.
                Bitmap decoded = decode(data, 1024);
                if (decoded == null) { toast(tr("تعذر عرض الصورة")); return; }
                rememberThumbnail(message.imageId, decoded);
                preview(decoded, caption == null || caption.isEmpty()
                        ? tr("صورة المحادثة") : caption);
                lastFingerprint = ""; renderMessages(false);
            };
            if (message.pending) {
                try {
                    JSONObject image = queuedImages.get(message.id);
                    // A missing queued image decodes to an empty array, which takes the
                    // load-failure path.
                    done.done(Base64.decode(image == null ? ""
                            : image.optString("image_base64"), Base64.DEFAULT),
                            tr("صورة بانتظار الإرسال"), "");
                } catch (Exception error) {
                    done.done(null, "", tr("تعذر قراءة المرفق المنتظر"));
                }
            } else host.loadImage(message.imageId, done);
        });
    }
    /**
     * Because the map keeps insertion order, its first key is the oldest entry.
     */
    private void rememberThumbnail(String imageId, Bitmap bitmap) {
        // Keep at most eight decoded images; the oldest entry is dropped first.
        while (thumbnails.size() >= 8) {
            String oldest = thumbnails.keySet().iterator().next();
            thumbnails.remove(oldest);
        }
        thumbnails.put(imageId, bitmap);
    }

    /**
     * A bounds-only pass reads the size, then the sample size doubles until both sides fit. For
     * example, 4000×3000 with a maximum of 1024 gives a sample of 4 and about 1000×750. RGB_565
     * uses 2 bytes per pixel and drops alpha, and a failed or out-of-memory decode returns null.
     */
    private Bitmap decode(byte[] data, int maximum) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > maximum
                    || bounds.outHeight / bounds.inSampleSize > maximum)
                bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false; bounds.inPreferredConfig =
                    Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        } catch (Exception | OutOfMemoryError error) { return null; }
    }
    private void preview(Bitmap bitmap, String title) {
        PhotoZoomView image = new PhotoZoomView(activity, bitmap);
        image.setMinimumHeight(dp(340));
        new android.app.AlertDialog.Builder(activity).setTitle(title)
                .setView(image).setPositiveButton(tr("إغلاق"), null).show();
    }
    /**
     * Everyone gets reply and copy. The author gets edit and delete, a moderator gets delete on
     * others' messages, and a moderator gets pin or unpin on messages without a recipient_id. The
     * choice is dispatched by comparing localized labels, and the final else handles pinning.
     */
    private void messageActions(ChatPresentation.Message message) {
        if (message.pending) { pendingActions(message); return; }
        JSONObject metadata = this.metadata.get(message.id);
        if (metadata == null || !metadata.isNull("deleted_at")) return;
        java.util.List<String> actions = new java.util.ArrayList<>();
        actions.add(tr("رد")); actions.add(tr("نسخ"));
        if (accountId.equals(message.senderId)) {
            actions.add(tr("تعديل")); actions.add(tr("حذف"));
        } else if (canModerate) actions.add(tr("حذف"));
        if (canModerate && metadata.isNull("recipient_id")) {
            actions.add(tr(metadata.optBoolean("pinned") ? "إلغاء التثبيت" : "تثبيت"));
        }
        new android.app.AlertDialog.Builder(activity)
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    String action = actions.get(which);
                    if (action.equals(tr("رد"))) replyTo(message);
                    else if (action.equals(tr("نسخ"))) copyMessage(message);
                    else if (action.equals(tr("تعديل"))) {
                        EditText edit = new EditText(activity);
                        edit.setText(message.text);
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle(tr("تعديل الرسالة خلال 24 ساعة")).setView(edit)
                                .setPositiveButton(tr("حفظ"), (ignored, ignored_which) ->
                                        mutate(metadata, "edit", edit.getText().toString()))
                                .setNegativeButton(tr("إلغاء"), null).show();
                    } else if (action.equals(tr("حذف"))) {
                        new android.app.AlertDialog.Builder(activity)
                                .setMessage(tr("حذف الرسالة من المحادثة؟ سيبقى موضعها ظاهرًا كمحذوفة."))
                                .setPositiveButton(tr("حذف"), (ignored, ignored_which) ->
                                        mutate(metadata, "delete", ""))
                                .setNegativeButton(tr("إلغاء"), null).show();
                    } else mutate(metadata, "pin", "");
                }).show();
    }
    /**
     * Sends the message id, a fresh client_id and the edited_at value last seen, with emoji or
     * text added for react and edit. A failure shows the error, and success asks the host to
     * refresh.
     */
    private void mutate(JSONObject metadata, String action, String value) {
        try {
            JSONObject body = new JSONObject().put("id", metadata.getString("id"))
                    .put("action", action).put("client_id", java.util.UUID.randomUUID().toString())
                    .put("expected_edited_at", metadata.isNull("edited_at") ? ""
                            : metadata.optString("edited_at"));
            if (action.equals("react")) body.put("emoji", value);
            if (action.equals("edit")) body.put("text", value);
            host.request("chat-action", body, (ignored, error) -> {
                if (error != null) toast(error); else host.refresh();
            });
        } catch (Exception ignored) {}
    }
    /**
     * Explains an unconfirmed message and offers to sync now or open the outbox. Retries keep the
     * queued client id.
     */
    private void pendingActions(ChatPresentation.Message message) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(tr("هذه الرسالة لم يؤكدها الخادم"))
                .setMessage(message.error.isEmpty()
                        ? tr("محفوظة في قائمة المزامنة. إعادة المحاولة تستخدم نفس معرّف الرسالة لتفادي التكرار.")
                        : message.error + tr("\nتبقى محفوظة للمراجعة. لا يُعرض تأكيد قراءة أو تسليم للطرف الآخر."))
                .setPositiveButton(tr("مزامنة الآن"), (ignored, which) -> host.syncPending())
                .setNeutralButton(tr("فتح قائمة المزامنة"),
                        (ignored, which) -> host.showOutbox())
                .setNegativeButton(tr("إغلاق"), null).show();
    }
    /**
     * Appends on a new line when the composer already has text, then puts the cursor at the end.
     */
    private void insertQuick(String text) {
        String existing = composer.getText().toString();
        composer.setText(existing.isEmpty() ? text : existing + "\n" + text);
        composer.setSelection(composer.length());
        composer.requestFocus();
    }
    /**
     * The image is decoded at up to 640 px both to check that it is readable and to build the
     * preview. Its media_* fields are removed from extras so only the image is sent, while
     * reply_to is kept.
     */
    private void pickAttachment() {
        if (sending) return;
        host.pickImage((data, name, error) -> {
            if (closed) return;
            if (data == null || data.length == 0) {
                if (error != null && !error.isEmpty()) toast(error); return;
            }
            Bitmap preview = decode(data, 640);
            if (preview == null) {
                toast(tr("الصورة غير قابلة للعرض. اختار صورة PNG أو JPEG."));
                return;
            }
            extras.remove("media_base64"); extras.remove("media_mime");
            extras.remove("media_name"); extras.remove("media_seconds");
            attachment = Base64.encodeToString(data, Base64.NO_WRAP);
            attachmentName = name == null ? tr("صورة مرفقة") : name;
            renderAttachment(preview);
        });
    }
    /**
     * An empty attachment hides the strip. Otherwise it shows the name trimmed to 50 characters, a
     * remove button and a tappable preview.
     */
    private void renderAttachment(Bitmap preview) {
        attachmentBox.removeAllViews();
        if (attachment.isEmpty()) { attachmentBox.setVisibility(GONE); return; }
        attachmentBox.setVisibility(VISIBLE);
        LinearLayout row = row();
        row.addView(sourceLabel(tr("صورة جاهزة للإرسال · ")
                + ChatPresentation.oneLine(attachmentName, 50), 12, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(button(tr("إزالة"), false, () -> {
            attachment = ""; attachmentName = ""; attachmentBox.removeAllViews();
            attachmentBox.setVisibility(GONE); updateCounter();
        }), new LinearLayout.LayoutParams(-2, -2));
        attachmentBox.addView(row);
        ImageView image = new ImageView(activity); image.setImageBitmap(preview);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setContentDescription(tr("معاينة الصورة قبل إرسالها"));
        int previewWidth = -1;
        int previewHeight = dp(senior ? 115 : 90);
        attachmentBox.addView(image, new LinearLayout.LayoutParams(previewWidth, previewHeight));
        image.setOnClickListener(ignored -> preview(preview, attachmentName));
        updateCounter();
    }
    /**
     * Refuses while sending, closed or recording, and requires text, an image or media. The
     * trimmed text is composed with any reply quote, and compose's rejection message becomes the
     * composer error.
     */
    private void send() {
        if (sending || closed || voiceActive) return;
        String body = composer.getText().toString().trim();
        if (body.isEmpty() && attachment.isEmpty()
                && !extras.has("media_base64")) {
            composer.setError(tr("اكتب رسالة أو اختار صورة")); return;
        }
        String text;
        try { text = ChatPresentation.compose(body, replyName, replyText); }
        catch (IllegalArgumentException error) { composer.setError(error.getMessage()); return; }
        // The same client id is kept across failed attempts and is cleared only on success.
        if (clientId.isEmpty()) clientId = java.util.UUID.randomUUID().toString();
        sending = true; setComposerEnabled(false);
        sendButton.setContentDescription(tr("جارٍ الإرسال…"));
        host.send(text, attachment, clientId, extras, (ok, queued, error) -> {
            if (closed) return;
            sending = false; setComposerEnabled(true);
            sendButton.setContentDescription(tr("إرسال"));
            // On success the whole draft is cleared, including reply, extras and client id. On
            // failure the draft stays as it was for a retry.
            if (ok) {
                composer.setText(""); attachment = ""; attachmentName = "";
                attachmentBox.removeAllViews(); attachmentBox.setVisibility(GONE);
                clearReply(); extras = new JSONObject(); clientId = ""; updateCounter();
                host.refresh();
            } else {
                composer.setError(error == null || error.isEmpty()
                        ? tr("لم تُحفظ الرسالة؛ المسودة باقية. أعد المحاولة.") : error);
                status.setText(tr("المسودة باقية؛ لم يتم تأكيد حفظ الرسالة."));
            }
        });
    }
    /**
     * The controls stay disabled while a recording is active, whatever the caller passes.
     */
    private void setComposerEnabled(boolean enabled) {
        boolean on = enabled && !voiceActive;
        micButton.setEnabled(on); composer.setEnabled(on); sendButton.setEnabled(on);
        attachButton.setEnabled(on); replyBox.setEnabled(on);
        for (int i = 0; i < attachmentBox.getChildCount(); i++)
            attachmentBox.getChildAt(i).setEnabled(on);
        updateCounter();
    }
    /**
     * True within 96 dp of the end. For example, a 5000 px list in a 1500 px scroller at offset
     * 3300 leaves 200 px, which is not near at density 2 because 96 dp is 192 px.
     */
    private boolean nearBottom() {
        return messageList.getHeight() - scroller.getHeight() - scroller.getScrollY() <= dp(96);
    }
    /**
     * Posted so it runs after pending layout; it also hides the jump button.
     */
    private void scrollBottom() {
        scroller.post(() -> { if (!closed) {
            scroller.fullScroll(View.FOCUS_DOWN);
            newMessages.setVisibility(GONE);
        }});
    }

    /**
     * Plain holder for the composer and scroll state between screen instances; scrollY -1 means no
     * position was saved.
     */
    public static final class Draft {
        public int scrollY = -1; public boolean atBottom = true;
        public String text = ""; public String imageBase64 = "";
        public String imageName = ""; public String replyName = "";
        public String replyText = ""; public String clientId = "";
        public JSONObject extras = new JSONObject();
    }

    /**
     * Extras are copied through a JSON string round trip, so later edits on this screen do not
     * change the snapshot.
     */
    public Draft snapshotDraft() {
        Draft value = new Draft();
        value.scrollY = scroller.getScrollY(); value.atBottom = nearBottom();
        value.text = composer.getText().toString(); value.imageBase64 = attachment;
        value.imageName = attachmentName; value.replyName = replyName;
        value.replyText = replyText; value.clientId = clientId;
        try { value.extras = new JSONObject(extras.toString()); } catch (Exception ignored) {}
        return value;
    }

    /**
     * The scroll position is stored for the next render to apply. Media extras and a reply are
     * shown again, and the image draft is decoded at up to 640 px.
     */
    public void restoreDraft(Draft value) {
        if (value == null || closed) return;
        restoreY = value.scrollY; restoreBottom = value.atBottom;
        composer.setText(value.text); attachment = ChatPresentation.clean(value.imageBase64);
        attachmentName = ChatPresentation.clean(value.imageName);
        replyName = ChatPresentation.clean(value.replyName);
        replyText = ChatPresentation.clean(value.replyText);
        clientId = ChatPresentation.clean(value.clientId);
        extras = value.extras == null ? new JSONObject() : value.extras;
        if (extras.has("media_base64")) showMediaDraft();
        if (!replyName.isEmpty()) {
            replyLabel.setText(tr("ردّ مقتبس على ") + replyName + "\n"
                    + ChatPresentation.oneLine(
                    ChatPresentation.quote(replyText).body, 100));
            replyBox.setVisibility(VISIBLE);
        }
        if (!attachment.isEmpty()) {
            try {
                // Invalid base64 throws here, and the catch then drops the image draft.
                renderAttachment(decode(Base64.decode(attachment, Base64.DEFAULT), 640));
            } catch (Exception ignored) { attachment = ""; attachmentName = ""; }
        }
        updateCounter();
    }

    /**
     * Runs once. It dismisses the popup, cancels any recording, stops the read loop and the
     * checkpoint, and empties the caches and data, after which every public method returns early.
     */
    public void close() {
        if (closed) return;
        dismissMessagePopup();
        closed = true;
        host.cancelVoiceRecording();
        voiceActive = false;
        recordingMount.removeAllViews();
        recordingMount.setVisibility(GONE);
        visibilityHandler.removeCallbacksAndMessages(null);
        renderViews.clear();
        renderTokens.clear();
        thumbnails.clear(); queuedImages.clear(); renderedIds.clear(); attachment = "";
        response = new JSONObject(); queue = new JSONArray();
    }
}

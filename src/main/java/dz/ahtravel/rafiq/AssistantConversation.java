/*
 * Keeps the chat history between user and assistant, with at most one request open at a time.
 * begin or retry opens a request by setting a fresh random request id and the id of its user
 * message. answer and fail close it only when given that same request id, and cancel closes
 * whatever is open. restore rebuilds history from stored fields, turning pending user messages
 * into interrupted ones that retry can reopen. After a message is added, trim drops the oldest
 * exchanges to keep the list at forty messages or fewer.
 */
package dz.ahtravel.rafiq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** Bounded state for the assistant conversation. */
public final class AssistantConversation {
    public static final String USER = "user";
    public static final String ASSISTANT = "assistant";
    public static final String PENDING = "pending";
    public static final String ANSWERED = "answered";
    public static final String FAILED = "failed";
    public static final String CANCELLED = "cancelled";
    public static final String RESTORED = "interrupted";
    /**
     * Limits on trimmed text. begin rejects a longer question and answer fails an oversized reply,
     * while restore cuts text to these lengths.
     */
    public static final int MAX_QUESTION = 1000;
    public static final int MAX_ANSWER = 24000;
    public static final int MAX_MESSAGES = 40;

    /**
     * An id that fails validAction is stored as empty; the label is trimmed and cut to 120
     * characters.
     */
    public static final class Action {
        public final String id;
        public final String label;

        public Action(String id, String label) {
            this.id = validAction(id) ? id : "";
            this.label = bounded(label, 120);
        }
    }

    /**
     * Only this class changes status and error, as a request moves from pending to a final state;
     * every other field is fixed at creation.
     */
    public static final class Message {
        public final String id;
        public final String role;
        public final String text;
        public final String replyTo;
        public final long createdAt;
        private String status;
        private String error;
        public final String origin;
        public final List<String> sources;
        public final List<Action> actions;

        private Message(String id, String role, String text, String replyTo, long createdAt,
                String status, String error, String origin, List<String> sources,
                List<Action> actions) {
            this.id = id; this.role = role; this.text = text; this.replyTo = replyTo;
            this.createdAt = createdAt; this.status = status; this.error = error;
            this.origin = origin; this.sources = Collections.unmodifiableList(sources);
            this.actions = Collections.unmodifiableList(actions);
        }

        public String error() { return error; }
        public String status() { return status; }
    }

    /**
     * Kept in insertion order, oldest first; trim relies on this to find the oldest user message.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Both fields are empty when nothing is open, and waiting() looks only at activeRequest.
     */
    private String activeRequest = "";
    private String activeUser = "";

    /**
     * Returns a read-only snapshot, so later changes to the conversation do not show through it.
     */
    public List<Message> messages() { return Collections.unmodifiableList(new ArrayList<>(messages)); }
    public String activeRequest() { return activeRequest; }
    public boolean waiting() { return !activeRequest.isEmpty(); }

    public String activeQuestion() {
        Message message = find(activeUser);
        return message == null ? "" : message.text;
    }

    /**
     * Throws if a request is already open, or if the trimmed question is empty or longer than
     * MAX_QUESTION. A negative time is stored as 0. The returned request id is the one answer or
     * fail must later receive.
     */
    public String begin(String question, long now) {
        if (waiting()) throw new IllegalStateException("REQUEST_PENDING");
        String text = clean(question);
        if (text.isEmpty() || text.length() > MAX_QUESTION) throw new IllegalArgumentException("QUESTION_BOUNDS");
        String id = UUID.randomUUID().toString();
        messages.add(new Message(id, USER, text, "", Math.max(0, now), PENDING, "", "",
            new ArrayList<>(), new ArrayList<>()));
        activeUser = id;
        activeRequest = UUID.randomUUID().toString();
        // Trimming after activeUser is set keeps the new question from being dropped.
        trim();
        return activeRequest;
    }

    /** Reactivates a failed, cancelled or interrupted user message. */
    public String retry(String messageId) {
        if (waiting()) throw new IllegalStateException("REQUEST_PENDING");
        Message message = find(messageId);
        if (message == null || !USER.equals(message.role) ||
                (!FAILED.equals(message.status) && !CANCELLED.equals(message.status)
                    && !RESTORED.equals(message.status)))
            throw new IllegalArgumentException("NOT_RETRYABLE");
        // The message keeps its position and id, so an answer added later still links to it
        // through replyTo.
        message.status = PENDING;
        message.error = "";
        activeUser = message.id;
        activeRequest = UUID.randomUUID().toString();
        return activeRequest;
    }

    /**
     * Returns false when requestId is not the open request, for example a late reply after cancel
     * or a second answer to the same request.
     */
    public boolean answer(String requestId, String text, List<String> sources,
            List<Action> actions, String origin, long now) {
        if (!accepts(requestId)) return false;
        String answer = clean(text);
        // An empty or oversized answer marks the question failed instead. The true returned then
        // comes from fail and does not mean an answer was added.
        if (answer.isEmpty() || answer.length() > MAX_ANSWER) return fail(requestId, "INVALID_ANSWER");
        // accepts has already confirmed that this message exists.
        Message user = find(activeUser);
        user.status = ANSWERED;
        messages.add(new Message(UUID.randomUUID().toString(), ASSISTANT, answer, user.id,
            Math.max(0, now), ANSWERED, "", origin(origin), sources(sources), actions(actions)));
        activeRequest = "";
        activeUser = "";
        trim();
        return true;
    }

    /**
     * Stores the reason on the user message, trimmed and cut to 800 characters; no assistant
     * message is added.
     */
    public boolean fail(String requestId, String reason) {
        if (!accepts(requestId)) return false;
        Message user = find(activeUser);
        user.status = FAILED;
        user.error = bounded(reason, 800);
        activeRequest = "";
        activeUser = "";
        return true;
    }

    /** Cancels only the pending request while preserving the conversation exchange. */
    public String cancel() {
        // Returns the cancelled request id, or an empty string when nothing was open, so the
        // caller knows which request to abandon.
        String requestId = activeRequest;
        if (!requestId.isEmpty()) {
            Message user = find(activeUser);
            if (user != null) { user.status = CANCELLED; user.error = ""; }
            activeRequest = "";
            activeUser = "";
        }
        return requestId;
    }

    public void clear() {
        messages.clear();
        activeRequest = "";
        activeUser = "";
    }

    /**
     * Skips unknown roles, empty text and ids already present, without any error. An id that does
     * not parse as a UUID gets a random one.
     */
    public void restore(String id, String role, String text, String replyTo, long now, String status,
            String error, String origin, List<String> sources, List<Action> actions) {
        if (!USER.equals(role) && !ASSISTANT.equals(role)) return;
        int max = USER.equals(role) ? MAX_QUESTION : MAX_ANSWER;
        String clean = bounded(text, max);
        if (clean.isEmpty()) return;
        String messageId = uuid(id);
        if (find(messageId) != null) return;
        // Assistant messages are always answered. A pending user message becomes interrupted,
        // because restoring opens no request for it, and any unrecognized status becomes failed.
        String restoredStatus = ASSISTANT.equals(role) ? ANSWERED
            : PENDING.equals(status) ? RESTORED : validStatus(status) ? status : FAILED;
        messages.add(new Message(messageId, role, clean, bounded(replyTo, 80), Math.max(0, now),
            restoredStatus, bounded(error, 800), origin(origin), sources(sources), actions(actions)));
        trim();
    }

    public Message find(String id) {
        for (Message message : messages) if (message.id.equals(id)) return message;
        return null;
    }

    /**
     * Also requires the active user message to still exist, which clear would break.
     */
    private boolean accepts(String requestId) {
        return requestId != null && !requestId.isEmpty() && requestId.equals(activeRequest)
            && find(activeUser) != null;
    }

    /** Drops the oldest exchanges, keeping the active or most recently answered question. */
    private void trim() {
        // Protects the active question, or when idle the question that the last assistant message
        // replies to; after answer, for example, the pair just completed survives.
        String protect = !activeUser.isEmpty() ? activeUser
            : messages.isEmpty() ? "" : !ASSISTANT.equals(messages.get(messages.size()-1).role) ? "" : messages.get(messages.size()-1).replyTo;
        while (messages.size() > MAX_MESSAGES) {
            Message oldestUser = null;
            for (Message message : messages) if (USER.equals(message.role) && !message.id.equals(protect)) {
                oldestUser = message; break;
            }
            // If no user message can be removed, for example when only the protected question and
            // assistant messages remain, the first message is dropped on its own.
            if (oldestUser == null) { messages.remove(0); continue; }
            String id = oldestUser.id;
            // Walking backwards lets messages be removed by index without skipping any. This
            // removes the user message and each reply linked to it, so 41 messages drop to 39.
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (id.equals(message.id) || id.equals(message.replyTo)) messages.remove(i);
            }
        }
    }

    private static boolean validStatus(String status) {
        return ANSWERED.equals(status) || FAILED.equals(status) || CANCELLED.equals(status)
            || RESTORED.equals(status);
    }

    private static String uuid(String value) {
        // Returns the canonical form of a valid UUID; a null or malformed value throws inside
        // fromString and gets a fresh random id.
        try { return UUID.fromString(value).toString(); } catch (Exception ignored) { return UUID.randomUUID().toString(); }
    }

    private static boolean validAction(String id) {
        // One lowercase letter followed by up to 39 lowercase letters, digits, underscores or
        // hyphens, so 1 to 40 characters in all.
        return id != null && id.matches("[a-z][a-z0-9_-]{0,39}");
    }

    private static String origin(String value) {
        return "ai".equals(value) || "local".equals(value) || "server".equals(value)
            || "offline".equals(value) ? value : "";
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    private static String bounded(String value, int maxLength) {
        String output = clean(value);
        return output.length() > maxLength ? output.substring(0, maxLength) : output;
    }

    /**
     * Keeps at most eight non-empty sources, each trimmed and cut to 300 characters. Duplicates
     * are compared after cutting.
     */
    private static List<String> sources(List<String> values) {
        List<String> output = new ArrayList<>();
        if (values == null) return output;
        for (String value : values) {
            String source = bounded(value, 300);
            if (!source.isEmpty() && !output.contains(source)) output.add(source);
            if (output.size() == 8) break;
        }
        return output;
    }

    /**
     * Keeps at most four actions that have both an id and a label, copying each one through the
     * Action constructor.
     */
    private static List<Action> actions(List<Action> values) {
        List<Action> output = new ArrayList<>();
        if (values == null) return output;
        for (Action value : values) {
            if (value == null || value.id.isEmpty() || value.label.isEmpty()) continue;
            output.add(new Action(value.id, value.label));
            if (output.size() == 4) break;
        }
        return output;
    }
}

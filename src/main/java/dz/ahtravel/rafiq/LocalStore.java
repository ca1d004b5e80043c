/*
 * Keeps per-account JSON data in a SecureStore: cached payloads wrapped in an envelope with expiry
 * and save time, plus an outbox of queued API posts capped at 100 entries. scope() turns the
 * authorization into a digest that prefixes every key, so it must be called before any read or
 * write. Each outbox method reads the whole queue through pending(), edits it and writes it back
 * while holding both the instance monitor and the shared OUTBOX lock. sync() walks a snapshot of
 * the queue, posting one item at a time through ApiClient and removing or marking each item from
 * its reply.
 */
package dz.ahtravel.rafiq;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account-scoped encrypted cache and durable outbox. */
public final class LocalStore {
    private final SecureStore secure;
    private String account = "";
    /**
     * Incremented on an account change or clear(); a SyncAttempt compares its captured value to
     * detect that it is stale.
     */
    private int generation;
    /**
     * True while a sync run is active; a second sync() call then only runs its callback.
     */
    private boolean syncing = false;
    /**
     * Counter that tells sync runs apart, so callbacks from an older run stop after a newer run
     * starts.
     */
    private int syncRun;
    /**
     * Set by pending() when the stored outbox cannot be read; the writers check it and skip
     * writing so the unreadable data is not overwritten.
     */
    private boolean corruptOutbox;
    /**
     * Static, so the lock is shared by every instance, not just this one.
     */
    private static final Object OUTBOX = new Object();
    public LocalStore(Context ctx) { secure = new SecureStore(ctx); }

    public synchronized void scope(String authorization) {
        // A null authorization is digested as the empty string.
        String next = SecureStore.digest(authorization == null ? "" : authorization);
        // The generation only moves when the digest differs, so calling scope again with the same
        // authorization leaves a running sync alone.
        if (!account.equals(next)) { generation++; syncing = false; }
        account = next;
    }
    private String key(String name) {
        // Every keyed operation fails until scope() has been called.
        if (account.isEmpty()) throw new IllegalStateException("No account scope");
        return "account:" + account + ":" + name;
    }
    public synchronized void put(String key, JSONObject payload, long ttl) {
        putChecked(key, payload, ttl);
    }

    public synchronized boolean putChecked(String key, JSONObject payload, long ttl) {
        try {
            // With ttl 60000 at time T, expires is T+60000 and saved is T; get() later treats the
            // entry as expired once the clock passes T+60000.
            secure.put(key(key), new JSONObject().put("expires", System.currentTimeMillis() + ttl).put("saved", System.currentTimeMillis()).put("data", payload).toString());
            remember(key);
            return true;
        } catch (Exception ignored) { return false; /* local persistence is best-effort */ }
    }

    /** Replaces the cached payload of an unexpired entry while keeping its expiry. */
    public synchronized void amendCached(String key, JSONObject payload) {
        try {
            String raw = secure.get(key(key));
            if (raw == null) return;
            JSONObject envelope = new JSONObject(raw);
            if (envelope.optLong("expires") < System.currentTimeMillis()) return;
            // Parsing the serialized text works on a copy, so removing _cached_at (added by get)
            // does not touch the caller's object and is never stored.
            JSONObject next = new JSONObject(payload.toString());
            next.remove("_cached_at");
            envelope.put("data", next);
            secure.put(key(key), envelope.toString());
        } catch (Exception ignored) { }
    }
    /**
     * The index lists unprefixed names for this account; the linear scan keeps each name in it
     * once.
     */
    private void remember(String key) throws Exception {
        String raw = secure.get(key("index"));
        JSONArray index = raw == null ? new JSONArray() : new JSONArray(raw);
        for (int i = 0; i < index.length(); i++) if (key.equals(index.optString(i))) return;
        index.put(key);
        secure.put(key("index"), index.toString());
    }
    public synchronized void remove(String key) { secure.remove(key(key)); }

    public synchronized JSONObject get(String key) {
        try {
            String raw = secure.get(key(key));
            if (raw == null) return null;
            JSONObject envelope = new JSONObject(raw);
            // Expired entries are deleted as they are read.
            if (envelope.optLong("expires") < System.currentTimeMillis()) { secure.remove(key(key)); return null; }
            JSONObject data = envelope.getJSONObject("data");
            // The returned object is a fresh parse that carries the envelope's save time as
            // _cached_at.
            data.put("_cached_at", envelope.optLong("saved"));
            return data;
        } catch (Exception ignored) { return null; }
    }

    public synchronized JSONArray pending() {
        synchronized (OUTBOX) {
            try {
                String raw = secure.get(key("outbox"));
                if (raw != null) { JSONArray result = new JSONArray(raw); corruptOutbox = false; return result; }
                // If get returns null but the key exists, the entry is treated as unreadable and
                // not as an empty queue.
                corruptOutbox = secure.exists(key("outbox"));
                return new JSONArray();
            } catch (Exception ignored) { corruptOutbox = true; return new JSONArray(); }
        }
    }
    public synchronized String outboxProblem() {
        JSONArray pending = pending();
        // An unreadable outbox takes precedence over blocked items; the empty string returned
        // below means there is no problem to report.
        if (corruptOutbox) return "تعذر قراءة قائمة الانتظار المشفرة. لن نستبدلها. أعد فتح التطبيق؛ إذا استمر الخطأ تواصل مع الدعم قبل مسح الحساب.";
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            if (item != null && item.optBoolean("blocked")) return "بعض العمليات تحتاج مراجعة ولن تعاد تلقائياً. راجع سبب الرفض. إذا طُلبت موافقة المشاركة افتح الشروط ووافق عليها لإعادة المحاولة دون تكرار الرسالة.";
        }
        return "";
    }
    public synchronized void queue(String path, JSONObject body) throws Exception {
        synchronized (OUTBOX) {
        if (!AppContract.queueable(path)) throw new IllegalArgumentException("This operation cannot be queued");
        // The generated client_id is written into the caller's body and becomes the identity that
        // every other outbox method matches on.
        if (!body.has("client_id")) body.put("client_id", UUID.randomUUID().toString());
        JSONArray queue = pending();
        if (corruptOutbox) throw new IOException("تعذر قراءة قائمة الانتظار. لم يتم استبدالها؛ تواصل مع الدعم.");
        // An entry with the same client_id is already queued, so the call returns without adding a
        // duplicate.
        for (int i = 0; i < queue.length(); i++) if (queue.getJSONObject(i).getJSONObject("data").optString("client_id").equals(body.optString("client_id"))) return;
        // The cap is checked before appending, so the queue never grows past 100 entries.
        if (queue.length() >= 100) throw new Exception("قائمة الانتظار ممتلئة. اتصل بالإنترنت للمزامنة.");
        queue.put(new JSONObject().put("path", path).put("data", body).put("queued_at", System.currentTimeMillis()));
        String bounded = queue.toString();
        AppContract.checkQueueSize(queue.length(), bounded);
        secure.put(key("outbox"), bounded);
        remember("outbox");
        }
    }
    public synchronized void removePending(String clientId) {
        synchronized (OUTBOX) {
        JSONArray old = pending(), next = new JSONArray();
        if (corruptOutbox) return;
        // Rewrites the queue without every entry whose client_id matches; a failed write is
        // ignored.
        for (int i = 0; i < old.length(); i++) { JSONObject item = old.optJSONObject(i); if (!clientId.equals(item.optJSONObject("data").optString("client_id"))) next.put(item); }
        try { secure.put(key("outbox"), next.toString()); } catch (Exception ignored) { }
        }
    }
    /**
     * Bumping the generation makes in-flight sync callbacks stop at their next check.
     */
    public synchronized void clear() { generation++; syncing = false; secure.clearAccount(account); corruptOutbox = false; }
    public void clearAll() { clear(); }
    public synchronized void markFailure(String clientId, String message) {
        markFailure(clientId, message, false);
    }
    public synchronized void markFailure(String clientId, String message, boolean blocked) {
        synchronized (OUTBOX) {
        JSONArray old = pending();
        if (corruptOutbox) return;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (clientId.equals(item.optJSONObject("data").optString("client_id"))) {
                try {
                    // The retry time is now plus the policy delay for the new attempt count plus
                    // up to 2000 ms of random jitter; on a third failure it is retryDelay(3) plus
                    // 0 to 2 seconds.
                    int attempts = item.optInt("attempts") + 1;
                    // Once set, blocked stays true until retryPending or resumeConsent clears it.
                    boolean blockedRecord = blocked || item.optBoolean("blocked");
                    item.put("attempts", attempts)
                            .put("retry_at", System.currentTimeMillis() + OutboxRetryPolicy.retryDelay(attempts)
                                    + (long) (Math.random() * 2000));
                    if (blockedRecord) item.put("blocked", true);
                    // For blocked records the review prefix is added only once; a null message
                    // then leaves just the prefix.
                    item.put("last_error", blockedRecord && !String.valueOf(message)
                            .startsWith("تحتاج مراجعة قبل إعادة الإرسال. ")
                            ? "تحتاج مراجعة قبل إعادة الإرسال. " + (message == null ? "" : message) : message);
                } catch (Exception ignored) { }
            }
        }
        try { secure.put(key("outbox"), old.toString()); } catch (Exception ignored) { }
        }
    }
    public synchronized void markFailure(String clientId, ApiClient.Failure failure) {
        synchronized (OUTBOX) {
        // The delegated call already rewrites the outbox; this one reads it again and adds the
        // code and status in a second write.
        markFailure(clientId, failure.message, OutboxRetryPolicy.needsReview(
                failure.status, failure.network));
        JSONArray old = pending();
        if (corruptOutbox) return;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (clientId.equals(item.optJSONObject("data").optString("client_id"))) {
                try { item.put("failure_code", failure.code).put("failure_status", failure.status); }
                catch (Exception ignored) { }
            }
        }
        try { secure.put(key("outbox"), old.toString()); } catch (Exception ignored) { }
        }
    }
    public synchronized void retryPending(String clientId) {
        synchronized (OUTBOX) {
        JSONArray old = pending();
        if (corruptOutbox) return;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (clientId.equals(item.optJSONObject("data").optString("client_id"))) {
                // Clears the block and the schedule but keeps the attempt count.
                try { item.put("blocked", false).put("retry_at", 0).put("last_error", ""); }
                catch (Exception ignored) { }
            }
        }
        try { secure.put(key("outbox"), old.toString()); } catch (Exception ignored) { }
        }
    }
    public synchronized void resumeConsent() {
        synchronized (OUTBOX) {
        JSONArray old = pending();
        if (corruptOutbox) return;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            String error = item.optString("last_error");
            // Records are matched by failure code or, when no code was stored, by phrases in their
            // last error text.
            if ("consent_required".equals(item.optString("failure_code"))
                    || error.contains("راجع شروط المشاركة")
                    || error.contains("شروط المشاركة والخصوصية والأمان")) {
                try { item.put("blocked", false).put("retry_at", 0).put("last_error", "")
                        .put("failure_code", ""); }
                catch (Exception ignored) { }
            }
        }
        try { secure.put(key("outbox"), old.toString()); } catch (Exception ignored) { }
        }
    }
    public synchronized void sync(ApiClient api, Runnable after) { sync(api, () -> true, after); }
    public synchronized Runnable sync(ApiClient api, BooleanSupplier permission,
            Runnable after) {
        // While a run is active, the callback runs at once and the returned canceller does
        // nothing.
        if (syncing) { if (after != null) after.run(); return () -> { }; }
        syncing = true;
        SyncAttempt attempt = new SyncAttempt(generation, ++syncRun,
                permission == null ? () -> true : permission, after, pending());
        syncNext(api, attempt, 0);
        // Calling the returned Runnable marks the run completed, so later replies stop it and the
        // callback runs at most once.
        return () -> { synchronized (LocalStore.this) { finishSync(attempt); } };
    }

    /**
     * State of a single sync run: its generation and run number, the permission check, the
     * completion callback and the queue snapshot.
     */
    private static final class SyncAttempt {
        final int accountGeneration, run;
        final BooleanSupplier permitted;
        final Runnable done;
        final JSONArray snapshot;
        boolean completed;
        SyncAttempt(int generation, int run, BooleanSupplier permitted,
                Runnable done, JSONArray snapshot) {
            this.accountGeneration = generation; this.run = run; this.permitted = permitted;
            this.done = done; this.snapshot = snapshot;
        }
    }

    private boolean currentSync(SyncAttempt attempt) {
        // A run is stale when it has finished, the account changed, a newer run started, or
        // permission is withdrawn.
        return !attempt.completed && attempt.accountGeneration == generation
                && attempt.run == syncRun && attempt.permitted.getAsBoolean();
    }

    private void finishSync(SyncAttempt attempt) {
        // The completed flag ensures done runs once even when several paths finish the same run.
        if (attempt.completed) return;
        attempt.completed = true;
        // Only the current run releases syncing, so a stale attempt cannot end a newer run.
        if (attempt.accountGeneration == generation && attempt.run == syncRun) syncing = false;
        if (attempt.done != null) attempt.done.run();
    }

    /**
     * Reads the live outbox, so removals, blocks and new retry times made since the snapshot are
     * respected.
     */
    private JSONObject pendingItem(String clientId) {
        JSONArray queue = pending();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            JSONObject body = item == null ? null : item.optJSONObject("data");
            if (body != null && clientId.equals(body.optString("client_id"))) return item;
        }
        return null;
    }

    /** Sends the next eligible queued operation; the following one starts only after its reply. */
    private synchronized void syncNext(ApiClient api, SyncAttempt attempt, int index) {
        if (!currentSync(attempt)) { finishSync(attempt); return; }
        JSONObject liveItem = null;
        // Scans at most the first 100 snapshot entries, skipping items no longer in the live queue
        // or not eligible by attempts, retry time, block flag and the current time.
        while (index < Math.min(100, attempt.snapshot.length())) {
            JSONObject snapshotItem = attempt.snapshot.optJSONObject(index);
            JSONObject snapshotBody = snapshotItem == null ? null
                    : snapshotItem.optJSONObject("data");
            liveItem = snapshotBody == null ? null
                    : pendingItem(snapshotBody.optString("client_id"));
            if (liveItem != null && OutboxRetryPolicy.eligible(liveItem.optInt("attempts"),
                    liveItem.optLong("retry_at"), liveItem.optBoolean("blocked"),
                    System.currentTimeMillis())) break;
            index++;
        }
        if (index >= Math.min(100, attempt.snapshot.length())) { finishSync(attempt); return; }
        int next = index + 1;
        JSONObject body = liveItem != null ? liveItem.optJSONObject("data") : null;
        if (body == null) { finishSync(attempt); return; }
        // The reply may arrive later on another path, so the state is checked again under the
        // monitor.
        api.post(liveItem.optString("path"), body, (data, error) -> {
            synchronized (LocalStore.this) {
                if (!currentSync(attempt)) { finishSync(attempt); return; }
                if (error != null) {
                    boolean review = OutboxRetryPolicy.needsReview(error.status, error.network);
                    markFailure(body.optString("client_id"), error);
                    // When a failure does not need review the whole run stops at this item,
                    // leaving later items for a later sync; failures that need review are blocked
                    // and the run moves on.
                    if (!review) finishSync(attempt);
                    else syncNext(api, attempt, next);
                    return;
                }
                // On success the item is removed by client_id before the next index is tried.
                removePending(body.optString("client_id"));
                syncNext(api, attempt, next);
            }
        });
    }
}

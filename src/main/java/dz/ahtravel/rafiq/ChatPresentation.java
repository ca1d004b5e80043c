/*
 * Helpers the chat screen uses to turn raw message data into what it displays: receipt states,
 * grouping of consecutive bubbles, one-line previews, search matching, and merging of server rows
 * with queued rows. A reply is plain text. compose writes REPLY_MARK, the sender, the quoted line
 * and a blank line, and quote parses that same layout back into a Quote. Message fields pass
 * through clean, so they hold trimmed text and never null.
 */
package dz.ahtravel.rafiq;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ChatPresentation {
  enum Receipt {
    QUEUED,
    FAILED,
    SENT,
    DELIVERED,
    READ
  }

  static final String REPLY_MARK = "↪ ردّ على ";
  static final int MAX_TEXT = 4_000;

  private ChatPresentation() {}

  /**
   * This overload passes a delivered count of zero, so it never yields DELIVERED.
   */
  static Receipt receipt(boolean pending, boolean failed, int readCount) {
    return receipt(pending, failed, 0, readCount);
  }

  static Receipt receipt(
      boolean pending,
      boolean failed,
      int deliveredCount,
      int readCount
  ) {
    // Pending overrides both counts, and failed matters only while pending. Example: not pending,
    // read 0, delivered 2 gives DELIVERED.
    if (pending) return failed ? Receipt.FAILED : Receipt.QUEUED;
    if (readCount > 0) return Receipt.READ;
    return deliveredCount > 0 ? Receipt.DELIVERED : Receipt.SENT;
  }

  static String clean(String raw) {
    // The literal text "null" counts as empty, the same as a real null.
    return raw == null || "null".equals(raw) ? "" : raw.trim();
  }

  /**
   * Example: same sender, 90 s apart, both sent, same error gives true; 3 minutes apart gives
   * false. An empty sender id or a zero time never groups.
   */
  static boolean continues(Message previous, Message current) {
    if (previous == null || current == null || previous.senderId.isEmpty() || !previous.senderId.equals(current.senderId)
        || previous.at <= 0 || current.at <= 0 || previous.pending != current.pending) {
      return false;
    }
    long gap = current.at - previous.at;
    return gap >= 0 && gap <= 120_000 && previous.error.equals(current.error);
  }

  static boolean hasSendableDraft(String text, boolean image, boolean file) {
    return !clean(text).isEmpty() || image || file;
  }

  static String oneLine(String raw, int maxLength) {
    String value = clean(raw).replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ");
    // The result never exceeds maxLength. For example, 300 characters with a limit of 260 become
    // the first 259 characters plus an ellipsis.
    return value.length() <= maxLength ? value : value.substring(0, maxLength - 1) + "…";
  }

  static final class Quote {
    final String sender;
    final String text;
    final String body;

    Quote(String sender, String text, String body) {
      this.sender = sender;
      this.text = text;
      this.body = body;
    }

    boolean present() {
      // Only a parsed reply yields a non-empty sender.
      return !sender.isEmpty();
    }
  }

  // Layout: REPLY_MARK + sender + ":\n› " + quoted text + "\n\n" + body.
  static Quote quote(String raw) {
    String value = clean(raw);
    if (value.startsWith(REPLY_MARK)) {
      // Offset 10 is where the sender begins, right after REPLY_MARK. sep > 10 requires a
      // non-empty sender, and end > sep + 4 requires non-empty quoted text.
      int sep = value.indexOf(":\n› ", 10);
      int end = sep < 0 ? -1 : value.indexOf("\n\n", sep + 4);
      if (sep > 10 && end > sep + 4) {
        String sender = value.substring(10, sep);
        String text = value.substring(sep + 4, end);
        // A sender or quoted line containing a newline cannot come from compose's one-line fields,
        // so the text is treated as an ordinary message.
        if (sender.indexOf('\n') < 0 && text.indexOf('\n') < 0) {
          return new Quote(sender, text, value.substring(end + 2));
        }
      }
    }
    // Text that is not a reply comes back with an empty sender and the whole text as the body.
    return new Quote("", "", value);
  }

  static String compose(String raw, String sender, String quotedBody) {
    String text = clean(raw);
    sender = oneLine(sender, 80);
    // Only the body of the quoted message is kept, so quoting a reply does not nest the earlier
    // quote.
    quotedBody = oneLine(quote(quotedBody).body, 260);
    if (!sender.isEmpty()) {
      // An empty quoted body or empty new text is replaced by a fixed placeholder string. This
      // keeps both segments non-empty so that quote can parse the result.
      text = REPLY_MARK + sender + ":\n› "
          + (quotedBody.isEmpty() ? "صورة مرفقة" : quotedBody) + "\n\n"
          + (text.isEmpty() ? "صورة مرفقة" : text);
    }
    // The limit applies to the full composed text, quote included, and callers must catch the
    // exception to show its message.
    if (text.length() > MAX_TEXT) {
      throw new IllegalArgumentException(
          "الرسالة مع النص المقتبس تتجاوز 4000 حرف. اختصر الرسالة أو ألغِ الاقتباس."
      );
    }
    return text;
  }

  static String normalize(String raw) {
    // NFD separates letters from their marks, and \p{M}+ then removes the marks. After that "ـ" is
    // removed, "ى" folds to "ي" and the text is lowercased with ROOT, so search ignores marks and
    // case.
    return Normalizer.normalize(clean(raw), Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .replace("ـ", "")
        .replace('ى', 'ي')
        .toLowerCase(Locale.ROOT);
  }

  static boolean matches(Message message, String query) {
    String haystack = normalize(message.senderName + " " + message.text);
    // Every term must appear in the haystack. An empty query splits into a single empty term,
    // which every haystack contains, so all messages match.
    for (String term : normalize(query).split("\\s+")) {
      if (!haystack.contains(term)) return false;
    }
    return true;
  }

  static final class Message {
    final String id;
    final String senderId;
    final String senderName;
    final String text;
    final String imageId;
    final long at;
    final boolean pending;
    final String error;

    Message(
        String id,
        String senderId,
        String senderName,
        String text,
        String imageId,
        long at,
        boolean pending,
        String error
    ) {
      this.id = clean(id);
      this.senderId = clean(senderId);
      this.senderName = clean(senderName);
      this.text = clean(text);
      this.imageId = clean(imageId);
      // Negative times clamp to 0, which continues treats as unknown.
      this.at = Math.max(0, at);
      this.pending = pending;
      this.error = clean(error);
    }
  }

  // Keeps the first row per identity (queued and server rows are keyed apart),
  // then filters all rows by the query and sorts them by time.
  static List<Message> merge(List<Message> server, List<Message> queued, String query) {
    Map<String, Message> byIdentity = new LinkedHashMap<>();
    int anonymous = 0;
    for (List<Message> source : Arrays.asList(server, queued)) {
      for (Message message : source) {
        if (message == null) continue;
        // A row without an id gets a unique counter key, so it is never dropped as a duplicate.
        // The same id in both lists stays separate because the prefixes differ.
        String identity = message.pending
            ? "queue:" + (message.id.isEmpty() ? "anonymous-" + (anonymous++) : message.id)
            : "server:" + (message.id.isEmpty() ? "anonymous-" + (anonymous++) : message.id);
        if (!byIdentity.containsKey(identity)) byIdentity.put(identity, message);
      }
    }
    List<Message> result = new ArrayList<>();
    for (Message value : byIdentity.values()) {
      if (matches(value, query)) result.add(value);
    }
    // Collections.sort is stable, so rows with equal timestamps keep their first-seen order, with
    // server rows before queued rows.
    Collections.sort(result, new Comparator<Message>() {
      @Override
      public int compare(Message a, Message b) {
        return Long.compare(a.at, b.at);
      }
    });
    return result;
  }
}

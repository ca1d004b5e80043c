package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** The pilgrim's own encrypted store, as the app scopes it. */
    private static LocalStore store() {
        LocalStore store = new LocalStore(org.robolectric.RuntimeEnvironment.getApplication());
        // The store must be scoped to the signed-in account before reading, or it would not see
        // the data the app wrote for it.
        store.scope("ahmed");
        return store;
    }

    private static Rafiq pilgrim() throws Exception {
        return Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "فندقي");
    }

    @Test
    public void aHelpRequestQueuedOfflineIsSentWhenTheServerAnswers() throws Exception {
        Rafiq rafiq = pilgrim().tap("مساعدة SOS");
        // Offline is set before the request is typed, so sending fails and the request stays
        // queued.
        Rafiq.server.offline(true);
        // fix() supplies a location fix for the help request.
        rafiq.type("اكتب التفاصيل إن أمكن", "أنا عند باب السلام").tap("أنا تائه").fix();
        // Polls for at most 100 settles until the request is queued.
        for (int i = 0; i < 100 && store().pending().length() == 0; i++) rafiq.settle();
        Rafiq.server.offline(false);
        // The outbox lists the queued request; syncing sends it and the outbox shows it is empty.
        rafiq.back().tap("صندوق الإرسال").waitFor("طلب مساعدة: أنا عند باب السلام").tap("زامن الآن").waitFor("لا توجد عمليات منتظرة.");
        JSONObject sent = Rafiq.server.get("help").getJSONObject(0);
        assertEquals("lost", sent.getString("kind"));
        assertEquals("أنا عند باب السلام", sent.getString("message"));
        // Exactly one request reached the server, so the queued item was not sent twice.
        assertEquals(1, Rafiq.server.get("help").length());
    }

    @Test
    public void aServerNoticeReachesTheTrayAndItsTapOpensItsScreen() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start();
        // Seeded before sign-in, so the first sync after signing in fetches it.
        Rafiq.server.put("notifications", new JSONObject().put("id", "n-1").put("user_id", "ahmed")
                .put("created_at", "2026-12-16T10:00:00+03:00").put("title", "غيّرنا نقطة التجمع").put("body", "باب الملك فهد")
                .put("read_at", JSONObject.NULL).put("kind", "meeting").put("group_id", "g-makkah-1")
                .put("target_id", "m-1").put("with_account", JSONObject.NULL));
        rafiq.signIn("معتمر", "ahmed", "umrah-2026", "فندقي");
        Notification notice = rafiq.tray(1).get(0);
        assertEquals("غيّرنا نقطة التجمع", notice.extras.getString(Notification.EXTRA_TITLE));
        // Delivering the notice's content intent to the running activity stands in for tapping the
        // notice.
        rafiq.controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        rafiq.waitFor("نقاط التجمع").waitFor("باب الملك فهد");
    }

    @Test
    public void aNoticeReadInTheListIsMarkedReadOnTheServer() throws Exception {
        Rafiq rafiq = Rafiq.start();
        Rafiq.server.put("notifications", new JSONObject().put("id", "n-2").put("user_id", "ahmed")
                .put("created_at", "2026-12-16T11:00:00+03:00").put("title", "الحافلة تنطلق بعد ساعة").put("body", "من باب الفندق")
                .put("read_at", JSONObject.NULL).put("kind", "schedule").put("group_id", "g-makkah-1"));
        rafiq.signIn("معتمر", "ahmed", "umrah-2026", "الإشعارات").tap("الإشعارات").waitFor("جديدة: الحافلة تنطلق بعد ساعة")
                .tap("تمت القراءة").waitFor("الحافلة تنطلق بعد ساعة");
        // read_at starts as JSON null and is set on the server once the notice is marked read.
        assertTrue(!Rafiq.server.get("notifications").getJSONObject(0).isNull("read_at"));
    }

    /** The pilgrim has synced an activity three hours ahead, and the server has since moved it. */
    private static Rafiq scheduleMoved() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start();
        // Three hours ahead in UTC+3, with nanoseconds dropped so the ISO string has no fraction
        // of a second.
        String soon = OffsetDateTime.now(ZoneOffset.ofHours(3)).plusHours(3).withNano(0).toString();
        JSONObject item = new JSONObject().put("id", "s-1").put("group_id", "g-makkah-1").put("title", "عمرة الفوج")
                .put("starts_at", soon).put("location", "المسجد الحرام").put("note", "").put("status", "scheduled").put("version", 1);
        Rafiq.server.put("schedule", item);
        rafiq.signIn("معتمر", "ahmed", "umrah-2026", "فندقي");
        // Waits until the first sync has stored the bootstrap, so the app holds version 1 before
        // the server changes.
        for (int i = 0; i < 200 && store().get("bootstrap") == null; i++) rafiq.settle();
        // A copy of the item with a new location and version 2.
        Rafiq.server.put("schedule", new JSONObject(item.toString()).put("location", "باب الملك عبدالعزيز").put("version", 2));
        return rafiq;
    }

    @Test
    public void aScheduleChangeOnTheServerLeadsToTheChangeNotice() throws Exception {
        Rafiq rafiq = scheduleMoved();
        // Pausing and resuming starts the sync that picks up the change.
        rafiq.controller.pause().resume();
        List<Notification> tray = rafiq.tray(1);
        assertEquals("تغيّر برنامج فوجك", tray.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(tray.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("باب الملك عبدالعزيز"));
    }

    @Test
    public void aScheduleChangeMissedWhileNoticesAreOffIsAnnouncedOnTheNextSync() throws Exception {
        Rafiq rafiq = scheduleMoved();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationsEnabled(false);
        rafiq.controller.pause().resume();
        // Polls until the synced bootstrap holds the new location, proving the change arrived
        // while notices were off.
        for (int i = 0; i < 200 && !store().get("bootstrap").toString().contains("باب الملك عبدالعزيز"); i++) rafiq.settle();
        shadowOf(manager).setNotificationsEnabled(true);
        rafiq.controller.pause().resume();
        // After notices are enabled again, the next sync still posts the change notice.
        assertEquals("تغيّر برنامج فوجك", rafiq.tray(1).get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}

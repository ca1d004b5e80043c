/*
 * Exercises group chat from the pilgrim's and the guide's accounts against the fake server.
 * Messages are typed into the composer and sent, and some tests then switch accounts through
 * settings and sign-out. Offline sends are checked in the pilgrim's local outbox, and in the
 * deletion test in the server's chat list. Dictation is driven by hand: the test reaches the app's
 * recorder by reflection, writes a clip at its output path, registers that clip with Robolectric's
 * media extractor, and fires the recorder's time-limit event.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static Rafiq pilgrimChat() throws Exception {
        // Waiting for the connected label means later sends do not race the chat connection.
        return Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "محادثة الفوج").tap("محادثة الفوج").waitFor("المحادثة متصلة");
    }

    @Test
    public void aPilgrimsMessageIsSeenByTheGuide() throws Exception {
        Rafiq rafiq = pilgrimChat().type("رسالة…", "وصلنا إلى الفندق").tap("إرسال").waitFor("وصلنا إلى الفندق");
        rafiq.back().tap("الإعدادات").tap("تسجيل الخروج").signIn("مرشد", "youssef", "guide-2026", "محادثة الفوج")
                .tap("محادثة الفوج").waitFor("وصلنا إلى الفندق");
    }

    @Test
    public void anUnsentDraftStaysWithItsAccount() throws Exception {
        // The draft is typed but never sent before signing out, and the guide's chat must not show
        // it.
        Rafiq rafiq = pilgrimChat().type("رسالة…", "غرفتي رقم 412").back().tap("الإعدادات").tap("تسجيل الخروج")
                .signIn("مرشد", "youssef", "guide-2026", "محادثة الفوج").tap("محادثة الفوج").waitFor("المحادثة متصلة");
        assertFalse(rafiq.texts().contains("غرفتي رقم 412"));
    }

    @Test
    public void anEditAndADeleteShowAsSuch() throws Exception {
        Rafiq rafiq = pilgrimChat().type("رسالة…", "موعدنا بعد العصر").tap("إرسال").waitFor("موعدنا بعد العصر")
                .hold("موعدنا بعد العصر").tap("المزيد").tap("تعديل").type("موعدنا بعد العصر", "موعدنا بعد المغرب").tap("حفظ")
                .waitFor("موعدنا بعد المغرب");
        // An edited message carries the edited marker somewhere among the shown texts.
        assertTrue(String.join(" ", rafiq.texts()).contains("معدلة"));
        // The delete label is tapped twice: once in the message menu and once more on the next
        // control with that label.
        rafiq.hold("موعدنا بعد المغرب").tap("المزيد").tap("حذف").tap("حذف");
        for (int i = 0; i < 100 && rafiq.texts().contains("موعدنا بعد المغرب"); i++) rafiq.settle();
        assertFalse(rafiq.texts().contains("موعدنا بعد المغرب"));
        // The server keeps the deleted message as its first entry, with deleted_at set rather than
        // removed.
        assertFalse(Rafiq.server.get("chat").getJSONObject(0).isNull("deleted_at"));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        Rafiq rafiq = pilgrimChat().type("رسالة…", "   ");
        // A composer holding only spaces hides the send button, and only the later real message
        // reaches the server.
        assertFalse(rafiq.shows("إرسال"));
        rafiq.type("رسالة…", "سلام").tap("إرسال").waitFor("سلام");
        assertEquals(1, Rafiq.server.get("chat").length());
    }

    @Test
    public void aMessageSentOfflineWaitsInTheOutboxAndArrivesLater() throws Exception {
        Rafiq rafiq = pilgrimChat();
        Rafiq.server.offline(true);
        rafiq.type("رسالة…", "أنا في الطابق الثالث").tap("إرسال");
        LocalStore store = new LocalStore(org.robolectric.RuntimeEnvironment.getApplication());
        // Scoping to the pilgrim's account reads the outbox the app filled while offline.
        store.scope("ahmed");
        // Polls until the queued send appears, for at most 100 settles.
        for (int i = 0; i < 100 && store.pending().length() == 0; i++) rafiq.settle();
        assertEquals("chat", store.pending().getJSONObject(0).getString("path"));
        Rafiq.server.offline(false);
        // Once back online, syncing from the outbox screen empties the queue and delivers the text
        // to the server.
        rafiq.back().tap("صندوق الإرسال").tap("زامن الآن").waitFor("لا توجد عمليات منتظرة.");
        assertEquals("أنا في الطابق الثالث", Rafiq.server.get("chat").getJSONObject(0).getString("text"));
    }

    @Test
    public void aGroupMessagePendingOfflineShowsInItsConversationOnly() throws Exception {
        Rafiq rafiq = pilgrimChat();
        Rafiq.server.offline(true);
        // The pending message is shown in the group conversation it was written in.
        rafiq.type("رسالة…", "أنا في الطابق الثالث").tap("إرسال").waitFor("رسائل في الانتظار", true);
        assertTrue(rafiq.texts().contains("أنا في الطابق الثالث"));
        rafiq.back().tap("عائلتي");
        // Twenty settles give the family screen time to load before checking that neither the
        // message nor the pending banner appears there.
        for (int i = 0; i < 20; i++) rafiq.settle();
        assertFalse(rafiq.texts().contains("أنا في الطابق الثالث"));
        assertFalse(String.join(" ", rafiq.texts()).contains("رسائل في الانتظار"));
    }

    /** The recorder gives no sound here: the test writes the clip and ends the capture as its time limit would. */
    @Test
    public void dictationPutsTheRecognisedTextIntoTheComposer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The server-voice consent flag is stored in the device preferences before the chat screen
        // opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putBoolean("server_voice_consent", true).commit();
        Rafiq rafiq = pilgrimChat().tap("إرفاق").tap("إملاء نص قابل للتعديل");
        // The recorder is reached through the activity's platform field, then its serverVoice
        // field.
        MediaRecorder recorder = (MediaRecorder) Rafiq.field(Rafiq.field(Rafiq.field(rafiq.activity(), "platform"), "serverVoice"), "recorder");
        String path = shadowOf(recorder).getOutputPath();
        // A 1000-byte clip is written where the recorder was told to save, and registered as a
        // two-second mono AAC track at 24000 Hz.
        byte[] clip = new byte[1000];
        java.nio.file.Files.write(java.nio.file.Paths.get(path), clip);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 24000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, clip);
        // Firing the maximum-duration event ends the capture without any real audio.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        rafiq.waitFor("رسالة صوتية بحجم 1000 bytes");
        // The recognised text lands in an editable field, so the pilgrim can change it before
        // sending.
        assertTrue(rafiq.find("رسالة صوتية بحجم 1000 bytes") instanceof android.widget.EditText);
    }
}

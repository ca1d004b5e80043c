/*
 * Tests location sharing, nearby-place alerts and the family view's time limit. Robolectric only
 * records started services, so run() builds and starts the matching service by hand. Each running
 * controller is kept in a static list that every test's teardown destroys and empties. Positions
 * go straight to the most recently run service, which is treated as a LocationListener. The fake
 * server's location list and the pilgrim's local store show what each step sent or kept.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A GPS fix for the service that runs. Robolectric's location manager outlives a test and keeps
     * earlier listeners, so the fix is handed to the service's own listener.
     */
    private static void at(double lat, double lng) {
        ((android.location.LocationListener) RUNNING.get(RUNNING.size() - 1).get()).onLocationChanged(Rafiq.location(lat, lng, 15f));
    }

    /** Robolectric records a started service without running it: this runs it, as the system would. */
    private static final java.util.List<org.robolectric.android.controller.ServiceController<?>> RUNNING = new java.util.ArrayList<>();

    /**
     * Drains Robolectric's queue of started-service intents until one names the requested class,
     * then creates and starts that service. Intents for other classes are consumed and dropped,
     * and the test fails if the queue empties first.
     */
    private static <T extends Service> void run(Class<T> type) {
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; )
            if (type.getName().equals(started.getComponent().getClassName())) {
                // The start command is sent with flags 0 and start id 1.
                RUNNING.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
                return;
            }
        throw new AssertionError("Not started: " + type.getSimpleName());
    }

    /** The services this test ran end with it. */
    @After
    public void stopServices() {
        // Destroying each controller and clearing the list keeps services from outliving their
        // test, since the list is static; the offline-sample test also calls this mid-test to
        // imitate the system ending the service.
        for (org.robolectric.android.controller.ServiceController<?> service : RUNNING) service.destroy();
        RUNNING.clear();
    }

    /** The pilgrim accepts the sharing terms and the sharing dialog; the service sends a fix. */
    private static Rafiq sharing() throws Exception {
        // The sign-in happens online. The pilgrim then accepts the sharing terms and both consent
        // prompts, and the sharing service is run. A position near the Haram is delivered, and the
        // helper settles until the server lists a location. Finally it dismisses the later prompt.
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "الإعدادات").tap("الإعدادات")
                .tap("مشاركة موقعي مع الفوج").waitFor("قرأت شروط المشاركة وأوافق عليها")
                .tap("قرأت شروط المشاركة وأوافق عليها").tap("أوافق وأتابع").waitFor("أوافق وأفعّل").tap("أوافق وأفعّل");
        run(LocationSharingService.class);
        at(21.4210, 39.8262);
        for (int i = 0; i < 200 && Rafiq.server.get("locations").length() == 0; i++) rafiq.settle();
        return rafiq.tap("لاحقًا");
    }

    @Test
    public void aSharedFixIsListedForTheGuide() throws Exception {
        // Closing the pilgrim's activity before the guide signs in keeps the two accounts' screens
        // apart.
        sharing().controller.pause().stop().destroy();
        // The guide's own phone: no session and no stored user from the pilgrim.
        new ApiClient(app()).clearSession();
        new SecureStore(app()).remove("last-user");
        Rafiq.launch().signIn("مرشد", "youssef", "guide-2026", "مواقع الفوج").tap("مواقع الفوج").waitFor("أحمد بن علي");
    }

    @Test
    public void stoppingSharingTellsTheServerAndClearsTheSavedSample() throws Exception {
        Rafiq rafiq = sharing();
        assertEquals(1, Rafiq.server.get("locations").length());
        Rafiq.server.offline(true);
        // The clock moves 26 s before the second position, which cannot reach the offline server
        // and is kept in the scoped local store.
        rafiq.later(26_000);
        at(21.4215, 39.8262);
        LocalStore store = new LocalStore(app());
        store.scope("ahmed");
        for (int i = 0; i < 100 && store.get("offline-location55:g-makkah-1") == null; i++) rafiq.settle();
        assertTrue(store.get("offline-location55:g-makkah-1") != null);
        // The system ends the service with the sample still waiting, then the network returns.
        stopServices();
        Rafiq.server.offline(false);
        // Turning sharing off once back online must empty the server's list, drop the kept sample
        // and clear the saved group.
        rafiq.tap("مشاركة موقعي مع الفوج");
        for (int i = 0; i < 200 && Rafiq.server.get("locations").length() > 0; i++) rafiq.settle();
        assertEquals(0, Rafiq.server.get("locations").length());
        assertNull(store.get("offline-location55:g-makkah-1"));
        assertEquals("", LocationContinuity.savedGroup(app()));
    }

    @Test
    public void aStopOfflineKeepsOneRevokeInTheOutbox() throws Exception {
        Rafiq rafiq = sharing();
        Rafiq.server.offline(true);
        rafiq.tap("مشاركة موقعي مع الفوج");
        LocalStore store = new LocalStore(app());
        store.scope("ahmed");
        for (int i = 0; i < 100 && store.pending().length() == 0; i++) rafiq.settle();
        // After the revoke is queued, twenty more settles show that no duplicate is added.
        for (int i = 0; i < 20; i++) rafiq.settle();
        assertEquals(1, store.pending().length());
        assertEquals("location", store.pending().getJSONObject(0).getString("path"));
    }

    @Test
    public void aPlaceWithinReachAlertsOnceADay() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "فندقي");
        run(NearbyPlacesService.class);
        // A position close to Jabal al-Nour triggers an alert whose title names the place.
        at(21.4570, 39.8590);
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertTrue(rafiq.tray(1).stream().anyMatch(n -> String.valueOf(n.extras.getString(android.app.Notification.EXTRA_TITLE)).contains("جبل النور")));
        manager.cancelAll();
        rafiq.later(60_000);
        // A minute later a nearby position must post no new alert for the same place, since
        // cancelAll has cleared the earlier one.
        at(21.4574, 39.8595);
        rafiq.settle();
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .noneMatch(n -> String.valueOf(n.extras.getString(android.app.Notification.EXTRA_TITLE)).contains("جبل النور")));
    }

    @Test
    public void theFamilyViewHidesThePilgrimAfterThirtySeconds() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("عائلة", "fatima", "family-2026", "عائلتي").tap("عائلتي").waitFor("المعتمر: أحمد بن علي");
        // The family view hides the pilgrim once 30 s have passed; 31 s leaves a one-second
        // margin.
        rafiq.later(31_000);
        assertTrue(rafiq.texts().contains("انتهت مدة العرض. اضغط تحقق الآن لرؤية الحالة من جديد."));
        assertTrue(!rafiq.texts().contains("المعتمر: أحمد بن علي"));
    }
}

/*
 * Robolectric tests for the two screens that host a WebView. One opens the agency dashboard from
 * the intent the main screen started, and checks which URL it loads, which links it keeps inside,
 * and that a logout message over its message channel finishes it. The other signs in a guide,
 * opens the live screen, and checks the URL with its group id, the session cookie, and how
 * microphone requests are answered by origin.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /** A page's request for the microphone, recording the answer it gets. */
    private static final class MicrophoneRequest extends PermissionRequest {
        final String origin;
        /**
         * Stays empty until the client calls grant or deny, so an unanswered request fails both
         * asserts.
         */
        String answer = "";
        MicrophoneRequest(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test
    public void theDashboardLoadsTheAgencyPageStopsOthersAndEndsOnLogout() throws Exception {
        Rafiq rafiq = Rafiq.start().tap("وكالة");
        ActivityController<AgencyDashboardActivity> dashboard = Robolectric.buildActivity(AgencyDashboardActivity.class,
                shadowOf(rafiq.activity()).getNextStartedActivity()).setup();
        WebView page = (WebView) new Rafiq.Finder(dashboard.get().getWindow().getDecorView()).first(WebView.class);
        assertEquals(AppContract.ORIGIN + "/agency", shadowOf(page).getLastLoadedUrl());
        // Returning true means the WebView itself does not load the URL, so a page on another host
        // is kept out, while a path under ORIGIN returns false and loads in place.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/agency"));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppContract.ORIGIN + "/agency/groups"));
        shadowOf(page).getWebViewClient().onPageFinished(page, AppContract.ORIGIN + "/agency");
        // Answers the script evaluated after the page finished with "null", so the client can go
        // on after that call.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        RoboWebMessagePort[] ports = shadowOf(page).getCreatedPorts().get(0);
        // The logout message, with confirmed true, is posted on the second port of the first
        // channel the page created; after settling, the activity must be finishing.
        ports[1].postMessage(new WebMessage("{\"kind\":\"logout\",\"confirmed\":true}"));
        rafiq.settle();
        assertTrue(dashboard.get().isFinishing());
    }

    @Test
    public void theLiveScreenLoadsItsPageWithTheSessionAndGrantsTheMicrophoneToTheAppOnly() throws Exception {
        // The app already holds RECORD_AUDIO, so only the page's origin can make the two answers
        // below differ.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Rafiq rafiq = Rafiq.start().signIn("مرشد", "youssef", "guide-2026", "البث المباشر").tap("البث المباشر");
        WebView page = rafiq.first(WebView.class);
        assertEquals(AppContract.ORIGIN + "/live?group_id=g-makkah-1", shadowOf(page).getLastLoadedUrl());
        // String.valueOf turns a missing cookie into "null", so the assert fails instead of
        // throwing.
        assertTrue(String.valueOf(CookieManager.getInstance().getCookie(AppContract.ORIGIN)).contains("rafiq_v2="));
        // The two requests differ only in origin: the app's own origin must be granted and any
        // other denied.
        MicrophoneRequest app = new MicrophoneRequest(AppContract.ORIGIN), other = new MicrophoneRequest("https://elsewhere.example");
        shadowOf(page).getWebChromeClient().onPermissionRequest(app);
        shadowOf(page).getWebChromeClient().onPermissionRequest(other);
        rafiq.settle();
        assertEquals("grant", app.answer);
        assertEquals("deny", other.answer);
    }
}

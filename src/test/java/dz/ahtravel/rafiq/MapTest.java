/*
 * Tests the map and the meeting-point navigator. Positions are set with Rafiq.at, and headings
 * come from rotation-vector events sent to a shadow sensor the test registers. expected() builds,
 * with the app's own localised formatting, the distance and bearing text that the navigator should
 * show for a position and a destination. Those values are rounded from PrayerTimes.distance and
 * PrayerTimes.bearing. The camera test reaches the navigator's preview by reflection and creates
 * its surface by hand before sending a heading.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static String expected(double lat, double lng, double toLat, double toLng) {
        // Formatting through Localization makes the digits match those the screen renders.
        return Localization.format(RuntimeEnvironment.getApplication(), "المسافة المباشرة نحو %d م، الاتجاه %d° من الشمال.",
                Math.round(PrayerTimes.distance(lat, lng, toLat, toLng)), Math.round(PrayerTimes.bearing(lat, lng, toLat, toLng)));
    }

    @Test
    public void aFixNearTheHaramGetsAWalkingRouteOnTheOfflineMap() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "وجهتي والكاميرا");
        Rafiq.at(21.4205, 39.8262);
        rafiq.tap("وجهتي والكاميرا").tap("مكة المكرمة").waitFor("اتبع المسار الأزرق");
        // Some label of digits followed by " m" gives the route's length.
        assertTrue(rafiq.texts().toString(), rafiq.texts().stream().anyMatch(text -> text.matches("\\d+ m")));
    }

    @Test
    public void aFixFarOutsideTheMapDataIsOutOfCoverage() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "وجهتي والكاميرا");
        // This position lies well outside the offline map, so the destination is shown with an
        // out-of-coverage note.
        Rafiq.at(21.5433, 39.1728);
        rafiq.tap("وجهتي والكاميرا").tap("مكة المكرمة").waitFor("الوجهة ظاهرة · موقعك خارج هذه المنطقة");
    }

    @Test
    public void theNavigatorShowsDistanceAndDirectionAndFollowsTheFix() throws Exception {
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "نقاط التجمع");
        Rafiq.at(21.4190, 39.8262);
        rafiq.tap("نقاط التجمع").waitFor("اذهب إلى النقطة").tap("اذهب إلى النقطة")
                .waitFor(expected(21.4190, 39.8262, 21.4231, 39.8243));
        // A second position must replace the text with the distance and bearing from the new spot.
        Rafiq.at(21.4300, 39.8300);
        rafiq.waitFor(expected(21.4300, 39.8300, 21.4231, 39.8243));
    }

    /** The navigator to the group's first meeting point, from a fix south of it. */
    private static Rafiq meetingPoint() throws Exception {
        // The starting position is south of the first meeting point and slightly east of it.
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "نقاط التجمع");
        Rafiq.at(21.4190, 39.8262);
        return rafiq.tap("نقاط التجمع").waitFor("اذهب إلى النقطة").tap("اذهب إلى النقطة")
                .waitFor(expected(21.4190, 39.8262, 21.4231, 39.8243), true);
    }

    @Test
    public void aHeadingAndAFixGiveTheTurnTowardsTheDestination() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        Rafiq rafiq = meetingPoint();
        // A phone lying flat, turned to face east: a rotation of -90° about the vertical axis.
        float half = (float) Math.toRadians(-90) / 2;
        // The rotation vector is sent as x, y, z, w; with half the angle at -45°, only z and w are
        // nonzero.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        // An east-facing phone has heading 90, and the expected left-turn text shows the rounded
        // negation of the difference between the bearing and that heading.
        double turn = NavigationMath.difference(PrayerTimes.bearing(21.4190, 39.8262, 21.4231, 39.8243), 90);
        rafiq.waitFor(Localization.format(RuntimeEnvironment.getApplication(), "استدر يساراً %d°.", Math.round(-turn)), true);
    }

    @Test
    public void withThePreviewOnTheHeadingIsWhereTheUprightCameraLooks() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A 60° horizontal view angle is set on the camera parameters.
        Camera.open().getParameters().set("horizontal-view-angle", "60");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        Rafiq rafiq = Rafiq.start().signIn("معتمر", "ahmed", "umrah-2026", "نقاط التجمع");
        Rafiq.at(21.4190, 39.8262);
        rafiq.tap("نقاط التجمع").waitFor("اذهب إلى النقطة").tap("اذهب إلى النقطة").tap("الملاحة المحلية فقط");
        // The navigator is reached through the activity's platform field and its activeNavigator
        // field; the preview's first child is the camera surface.
        Object navigator = Rafiq.field(Rafiq.field(rafiq.activity(), "platform"), "activeNavigator");
        SurfaceView surface = (SurfaceView) ((FrameLayout) Rafiq.field(navigator, "preview")).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // Upright (90° about east), tilted 5° up, then turned about the vertical to face the destination.
        double bearing = PrayerTimes.bearing(21.4190, 39.8262, 21.4231, 39.8243);
        // The quaternion is the vertical turn (0, 0, s, c) multiplied by a 95° tilt about the east
        // axis (b, 0, 0, a). Its product is x = c·b, y = s·b, z = s·a and w = c·a, which is the
        // value array sent below.
        float tilt = (float) Math.toRadians(95) / 2, turn = (float) Math.toRadians(-bearing) / 2;
        float c = (float) Math.cos(turn), s = (float) Math.sin(turn), a = (float) Math.cos(tilt), b = (float) Math.sin(tilt);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{c * b, s * b, s * a, c * a}).build());
        // With the camera looking along the bearing, the destination must be straight ahead.
        rafiq.waitFor("الوجهة أمامك مباشرة.", true);
    }

    @Test
    public void aFixOlderThanThirtySecondsIsSaidToBeOld() throws Exception {
        // After 33 s the last position is older than 30 s, so the navigator warns that the
        // location is inaccurate or old.
        meetingPoint().later(33_000).waitFor("الموقع غير دقيق أو قديم. حسّن الموقع قبل اتباع الاتجاه.");
    }
}

package dz.ahtravel.rafiq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import dz.ahtravel.rafiq.stubs.AndroidKeyStoreStandIn;
import dz.ahtravel.rafiq.stubs.ApiStandIn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives MainActivity under Robolectric the way a user would: read the visible texts, tap a text,
 * type into a field, go back, and draw the screen into a PNG.
 */
final class Rafiq {
    static ApiStandIn server;
    final ActivityController<MainActivity> controller;

    private Rafiq(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    /** The current instance: recreate() replaces it. */
    MainActivity activity() {
        return controller.get();
    }

    /**
     * Starts MainActivity against the stand-ins (device keystore, API server at its seed), with
     * reduced motion on, since RafiqDesign's animations loop forever, the first-run setup and the
     * background update check already passed, and location on, as pilgrims must keep it. ApiClient's session is static, so it is
     * cleared first.
     */
    static Rafiq start() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = ApiStandIn.start();
        new ApiClient(RuntimeEnvironment.getApplication()).clearSession();
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("reduced_motion", true).putBoolean("device_setup_done", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("rafiq-updates", Context.MODE_PRIVATE)
                .edit().putLong("checked", System.currentTimeMillis()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
        return launch();
    }

    /** A new MainActivity in the same process, as when the app is opened again. */
    static Rafiq launch() {
        Rafiq rafiq = new Rafiq(Robolectric.buildActivity(MainActivity.class).setup());
        rafiq.settle();
        return rafiq;
    }

    /** Picks the role, types the account and signs in; waits for the reply. */
    Rafiq signIn(String roleTitle, String name, String password, String expected) {
        tap(roleTitle).type("اسم الدخول", name).type("كلمة المرور", password).tap("دخول");
        return waitFor(expected);
    }

    /** A validated internet network, which AutoSyncController waits for, and notices allowed. */
    static void online() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A fresh GPS fix. */
    static Location location(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device's location manager reports the fix to whoever listens for one. */
    static void at(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location(lat, lng, 12f));
    }

    /** A private field of the app's own object, where the host gives the test no other way in. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A GPS fix near the Haram reaches whoever listens for one. */
    Rafiq fix() {
        at(21.4225, 39.8262);
        settle();
        return this;
    }

    /** The notices in the tray, waiting up to ten seconds for at least the given count. */
    List<android.app.Notification> tray(int count) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().size() < count; i++) settle();
        return shadowOf(manager).getAllNotifications();
    }

    /** Lets the network replies arrive until the text shows, for at most ten seconds. */
    Rafiq waitFor(String text) {
        return waitFor(text, false);
    }

    /** The same, where a shown text need only contain the given part. */
    Rafiq waitFor(String text, boolean part) {
        for (int i = 0; i < 200 && !has(text, part); i++) settle();
        if (!has(text, part)) throw new AssertionError("No \"" + text + "\" in " + texts());
        return this;
    }

    private boolean has(String text, boolean part) {
        return part ? texts().stream().anyMatch(shown -> shown.contains(text)) : texts().contains(text);
    }

    /** Runs what background threads posted back to the main looper. */
    void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The windows on screen, topmost first: popups and dialogs over the activity. */
    @SuppressWarnings("unchecked")
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View view : (List<View>) views.get(global))
                if (view.getVisibility() == View.VISIBLE) roots.add(0, view);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
        return roots;
    }

    /** The first view of the type in the topmost window. */
    <T extends View> T first(Class<T> type) {
        return new Finder(roots().get(0)).first(type);
    }

    /** Finds views in a tree: the topmost window's, or another activity's. */
    static final class Finder {
        private final View root;
        Finder(View root) { this.root = root; }

        <T extends View> T first(Class<T> type) {
            List<View> queue = new ArrayList<>(List.of(root));
            while (!queue.isEmpty()) {
                View view = queue.remove(0);
                if (type.isInstance(view)) return type.cast(view);
                if (view instanceof ViewGroup)
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
            }
            throw new AssertionError("No " + type.getSimpleName());
        }
    }

    /** Lets the given time pass on the main looper's clock. */
    Rafiq later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
        return this;
    }

    /** Whether a view shows the text now. */
    boolean shows(String text) {
        return find(roots().get(0), text, false) != null;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(roots().get(0), texts);
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The first view showing the text (or hint, or naming it as its description), preferring one that is itself clickable, as a button is. */
    private View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if ((!clickable || view.isClickable()) && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (text.equals(((TextView) view).getText().toString().trim())
                || text.equals(String.valueOf(((TextView) view).getHint()).trim())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        return null;
    }

    View find(String text) {
        View found = find(roots().get(0), text, true);
        if (found == null) found = find(roots().get(0), text, false);
        if (found == null) throw new AssertionError("No visible \"" + text + "\" in " + texts());
        return found;
    }

    /** Clicks the view showing the text, or the list row or nearest clickable parent holding it. */
    Rafiq tap(String text) {
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return this;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        return this;
    }

    /** Picks the item at the position in the first spinner of the topmost window. */
    Rafiq choose(int position) {
        android.widget.Spinner spinner = spinner(roots().get(0));
        if (spinner == null) throw new AssertionError("No spinner in " + texts());
        spinner.setSelection(position);
        settle();
        return this;
    }

    private android.widget.Spinner spinner(View view) {
        if (view instanceof android.widget.Spinner && view.getVisibility() == View.VISIBLE) return (android.widget.Spinner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.Spinner found = spinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** A long press on the view showing the text, or its nearest parent that takes one. */
    Rafiq hold(String text) {
        View view = find(text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        settle();
        return this;
    }

    /** Types into the field whose hint or text is given, or into the field that follows that label. */
    Rafiq type(String field, String value) {
        View view = find(field);
        if (!(view instanceof EditText)) {
            ViewGroup parent = (ViewGroup) view.getParent();
            view = parent.getChildAt(parent.indexOfChild(view) + 1);
        }
        ((EditText) view).setText(value);
        settle();
        return this;
    }

    Rafiq back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog top = null;
        for (Dialog dialog : dialogs) if (dialog.isShowing()) top = dialog;
        if (top != null) top.onBackPressed();
        else activity().onBackPressed();
        settle();
        return this;
    }

    /** Draws the topmost window into a PNG (real pixels under GraphicsMode NATIVE). */
    void png(String path) throws IOException {
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

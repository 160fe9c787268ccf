/*
 * Each test starts the local weather server and puts Oxford and Bergen into the location info
 * collection. It makes Oxford home, selects Bergen, builds MainActivity and opens the overlay with
 * the location button, idling 300 ms for it to appear. Tests drive the overlay through its views
 * and dispatched touches, move the main looper's clock by set amounts with idle(), and check the
 * location manager after each action. Some tests answer the activities the overlay starts with
 * results, or feed a position through the shadow location service.
 */
package yo.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.Loops;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.net.LoaderManager;

import server.WeatherServer;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.TestServer;

/**
 * The location search overlay of the main screen, with Oxford at home and Bergen in the recents,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private WeatherServer server;
    private Host host;
    private LocationManager lm;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = (Host) RuntimeEnvironment.getApplication();
        lm = host.getHostModel().getLocationManager();
        server = TestServer.start();
        // Info ids carry a "gn:" prefix while the location manager is given the bare number, as
        // "2640729" for Oxford; the asserts show the two meet.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject("{\"id\":\"gn:2640729\",\"name\":\"Oxford\",\"digest\":\"o1\"}"));
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject("{\"id\":\"gn:3161732\",\"name\":\"Bergen\",\"digest\":\"b3\"}"));
        lm.setHomeId("2640729");
        // Selecting Bergen also places it in the recents, which is where the overlay's second row
        // comes from.
        lm.selectLocation("3161732");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.location_button).performClick();
        idle(300);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ListView list() {
        // The suggestion list view wraps the ListView as its first child.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.suggestion_list)).getChildAt(0);
    }

    private View row(int i) {
        // Idling with no time passing first lets pending layout and adapter changes run before the
        // row is read.
        idle(0);
        return list().getChildAt(i);
    }

    private String title(int i) {
        return ((TextView) row(i).findViewById(R.id.title)).getText().toString();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.editor)).setText(text);
        idle(0);
    }

    private void assertClosed() {
        idle(300);
        // 300 ms of looper time covers the closing; the container then ends INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.search_container).getVisibility());
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now; the trailing 0 is the meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void theOverlayFiltersTheRecentsSearchesAndSwitchesTheStageToThePick() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_container).getVisibility());
        // There are two rows: home first, labelled with its prefix, then the recent Bergen.
        assertEquals(2, list().getCount());
        assertEquals("Home: Oxford", title(0));
        assertEquals("Bergen", title(1));

        type("ox");
        // The filter keeps Oxford only; Bergen drops out.
        assertEquals(1, list().getCount());
        assertEquals("Home: Oxford", title(0));

        // Typing "Berl" right after "Ber" sends one request.
        List<String> requests = new ArrayList<>();
        // Records only requests whose URL contains "Ber", leaving out other loads such as weather.
        EventListener listener = e -> {
            String url = ((LoaderManager.LoadRequest) e).url;
            if (url.contains("Ber")) requests.add(url);
        };
        LoaderManager.getInstance().dispatcher.add(listener);
        type("Ber");
        // 499 ms after "Ber" is just short of the delay, so typing "Berl" restarts it. Another 499
        // ms still sends nothing, and the last 1 ms reaches 500 ms after "Berl", which sends the
        // single request.
        idle(499);
        type("Berl");
        idle(499);
        assertTrue(requests.isEmpty());
        idle(1);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("Berl"));
        LoaderManager.getInstance().dispatcher.remove(listener);
        // The server's answer for "Berl" fills the list with one Berlin row.
        Loops.runUntil(() -> list().getCount() == 1 && "Berlin, Berlin, Germany".equals(title(0)));

        // The pick selects Berlin, closes the overlay and adds it to the recents; the stage's
        // moment model follows afterwards.
        row(0).performClick();
        Loops.runUntil(() -> "2950159".equals(lm.getSelectedId()));
        assertClosed();
        assertTrue(lm.getRecentLocations().contains("2950159"));
        Loops.runUntil(() -> "2950159".equals(activity.getModel().momentModel.location.getId()));
    }

    @Test
    public void aPickStillLoadingWhenTheScreenClosesIsDropped() {
        type("Berl");
        idle(500);
        Loops.runUntil(() -> list().getCount() == 1 && "Berlin, Berlin, Germany".equals(title(0)));
        row(0).performClick();
        // The info load begun by the pick is read from the overlay's controller through
        // reflection, so the test can wait for it after the activity is gone.
        JsonLoadTask info = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "myLocationSearchController"), "infoTask");
        controller.pause().stop().destroy();
        Loops.runUntil(() -> !info.isRunning());
        // Bergen stays selected, so the load ending after destroy changes nothing.
        assertEquals("3161732", lm.getSelectedId());
    }

    @Test
    public void aFavoriteIsToggledAndASwipedRecentIsRemoved() {
        ImageView icon = row(1).findViewById(R.id.icon);
        // The unfilled heart marks a place not in the favorites. The click toggles it and the row
        // gets the filled icon, so the icon view is looked up again.
        assertEquals(R.drawable.ic_favorite_border_grey_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertTrue(lm.isFavorite("3161732"));
        icon = row(1).findViewById(R.id.icon);
        assertEquals(R.drawable.ic_favorite_grey_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        View recycler = activity.findViewById(R.id.suggestion_list);
        // Touches five pixels below the row's top land on the recent row, and x moving from 10 to
        // 290 makes a swipe to the right.
        float y = row(1).getTop() + 5;
        recycler.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, y));
        recycler.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, y));
        recycler.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 290, y));
        // The swiped recent is gone from both the list and the location manager, leaving only the
        // home row.
        assertEquals(1, list().getCount());
        assertTrue(lm.getRecentLocations().isEmpty());

        // The overlay lies above the HUD and takes a tap at its Back button.
        View back = activity.findViewById(R.id.back_button);
        int[] at = new int[2];
        back.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch goes in through the decor view at the Back button's centre in window
            // coordinates, so it reaches whichever view lies on top there.
            activity.getWindow().getDecorView().dispatchTouchEvent(touch(action, at[0] + back.getWidth() / 2f, at[1] + back.getHeight() / 2f));
        }
        assertClosed();
        // Closing with Back leaves the selection as it was.
        assertEquals("3161732", lm.getSelectedId());
    }

    @Test
    public void homeIsDetectedFromTheDeviceLocation() {
        // The permission, the location service and the network provider are enabled before the
        // home row's icon is clicked, which asks for the permission. The grant is then delivered
        // by hand with the request code the activity used.
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager device = (android.location.LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLocationEnabled(true);
        shadowOf(device).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        row(0).findViewById(R.id.icon).performClick();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // With the permission granted, the home row shows the use-current button.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.use_current_button).getVisibility());

        // A fresh network fix in Berlin; home then becomes Berlin's id and the home row's title
        // follows.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(device).simulateLocation(fix);
        Loops.runUntil(() -> "2950159".equals(lm.getHomeId()));
        assertEquals("Home: Berlin", title(0));
    }

    @Test
    public void theSearchAndPropertiesScreensAnswerTheOverlay() throws Exception {
        // The properties screen of home reports another home; closing the overlay takes it.
        row(0).findViewById(R.id.info_button).performClick();
        // The home row's info button starts the properties screen for a result, with Oxford's id
        // and the home flag.
        ShadowActivity.IntentForResult properties = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationPropertiesActivity.class.getName(), properties.intent.getComponent().getClassName());
        assertEquals("2640729", properties.intent.getStringExtra("id"));
        assertTrue(properties.intent.getBooleanExtra("extra_is_home", false));
        shadowOf(activity).receiveResult(properties.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "3161732").putExtra("exta_location_changed", true));
        activity.onBackPressed();
        assertClosed();
        // The reported place becomes home once the overlay closes, and the selection is the home
        // alias.
        assertEquals("3161732", lm.getHomeId());
        assertEquals(Location.ID_HOME, lm.getSelectedId());

        // The location permission is asked for; once it is refused, home is picked on the search screen.
        activity.findViewById(R.id.location_button).performClick();
        idle(300);
        row(0).findViewById(R.id.icon).performClick();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A refused permission opens the search screen in initial home search mode instead.
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertTrue(search.intent.getBooleanExtra("initialHomeSearch", false));
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "2640729"));
        // The search screen's answer sets home at once, and the overlay row shows it without
        // closing.
        assertEquals("2640729", lm.getHomeId());
        assertEquals("Home: Oxford", title(0));
        activity.onBackPressed();
        assertClosed();

        // A query submitted on the overlay is searched on the search screen; its pick closes it.
        activity.findViewById(R.id.location_button).performClick();
        idle(300);
        type("Tokyo");
        ((EditText) activity.findViewById(R.id.editor)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Tokyo", search.intent.getStringExtra(android.app.SearchManager.QUERY));
        // The search screen has stored the picked place's info when it answers.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject("{\"id\":\"gn:1850147\",\"name\":\"Tokyo\",\"digest\":\"t1\"}"));
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "1850147"));
        assertClosed();
        // Receiving the result closes the overlay and selects the pick by its bare id.
        assertEquals("1850147", lm.getSelectedId());
    }
}

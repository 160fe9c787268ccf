/*
 * Exercises the location properties screen through Robolectric. Each test seeds the shared Host's
 * LocationManager and LocationInfoCollection, starts the activity from
 * LocationPropertiesActivity.createIntent, and drives its menus, dialogs and buttons. The screens
 * it opens for a result, the landscape organizer and the location search, are built from the
 * recorded intent, and their result is fed back with receiveResult. This makes the round trip run
 * without the framework starting them. Dialog button clicks are followed by idling the main
 * looper, and landscape and season choices reach the LocationInfo only on back press, while a
 * rename and a home change apply at once.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.Logger;
import rs.lib.Loops;

import server.WeatherServer;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.TestServer;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * The properties screen of a location and of home, started with LocationPropertiesActivity.createIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesActivityTest {
    private WeatherServer server;
    private Host host;
    private LocationManager lm;
    /**
     * Registered in setUp under 2640729, the bare form of its gn: id; tests change this instance
     * directly and read it back.
     */
    private LocationInfo oxford;

    @Before
    public void setUp() throws Exception {
        host = (Host) RuntimeEnvironment.getApplication();
        lm = host.getHostModel().getLocationManager();
        server = TestServer.start();
        // readServerInfoFromJson stores the info in the shared collection and returns it, so
        // start("2640729") finds Oxford.
        oxford = put("{\"id\":\"gn:2640729\",\"name\":\"Oxford\"}");
    }

    @After
    public void tearDown() {
        // The season test turns both flags on; resetting them keeps them from leaking into later
        // tests.
        Logger.isDebug = false;
        Logger.isDeveloperMode = false;
        server.stop();
    }

    private static LocationInfo put(String json) throws Exception {
        return LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(json));
    }

    private Activity start(String id, boolean isHome) {
        // createIntent carries the location id; extra_is_home selects the home variant the home
        // test uses.
        Intent intent = LocationPropertiesActivity.createIntent(host, id).putExtra("extra_is_home", isHome);
        return Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dialog's handlers may post work to the main looper; idling runs it so the assertions
        // see the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameRefusesAnEmptyName() {
        Activity activity = start("2640729", false);
        assertEquals("Oxford", activity.getTitle().toString());
        // Delete stays hidden unless the intent carries canDelete, as deleteReturnsTheIdAsDeleted
        // shows.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.location_name);
        assertEquals("Oxford", input.getText().toString());

        // A blank name is refused: the dialog stays open and the location keeps its name.
        input.setText("  ");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Oxford", oxford.getName());

        // Surrounding spaces are trimmed, so " Abingdon " is saved as Abingdon, and the screen
        // title follows at once.
        input.setText(" Abingdon ");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Abingdon", oxford.getName());
        assertEquals("Abingdon", activity.getTitle().toString());
    }

    @Test
    public void theLandscapePickedInTheOrganizerIsShownAndKept() {
        Activity activity = start("2640729", false);
        assertEquals("Default", text(activity, R.id.landscape_name));
        // Tapping the label starts the organizer for a result; Robolectric only records the
        // intent, so the test builds the organizer from it.
        activity.findViewById(R.id.landscape_label).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LandscapeOrganizerActivity.class.getName(), opened.intent.getComponent().getClassName());

        Activity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, opened.intent).setup().get();
        // The organizer's list is the first child of the content view, and item 1 is Sky.
        ListView list = (ListView) ((ViewGroup) organizer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Sky", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 0);
        // The organizer's result code and intent are handed back to the properties screen as the
        // framework would deliver them.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());
        assertEquals("Sky", text(activity, R.id.landscape_name));

        // The choice reaches the LocationInfo only on back press, stored as the id sky rather than
        // the shown name Sky.
        activity.onBackPressed();
        assertEquals("sky", oxford.getLandscapeId());
    }

    @Test
    public void aRemoteLandscapeIsNamedFromItsManifestOnceLoaded() {
        // A remote id is built from a short name; the shown name comes from the landscape's
        // manifest, which loads asynchronously.
        oxford.setLandscapeId(PhotoLandscape.composeRemoteLandscapeId("berlin_tv"));
        Activity activity = start("2640729", false);
        Loops.runUntil(() -> "Berlin tv".equals(text(activity, R.id.landscape_name)));
    }

    @Test
    public void theSeasonOverrideIsConfirmedChosenAndSaved() {
        // With both flags on, the season override row is shown.
        Logger.isDebug = true;
        Logger.isDeveloperMode = true;
        Activity activity = start("2640729", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.season_override).getVisibility());
        Button seasonSwitch = activity.findViewById(R.id.switch_geo_location);
        // Turning the override on first asks for confirmation, naming the location.
        seasonSwitch.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to override the season for Oxford?", shadowOf(confirm).getMessage().toString());
        // Confirming opens a second dialog listing the seasons.
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        AlertDialog seasons = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is Spring; the row shows it at once, but the id spring is saved only on back
        // press.
        shadowOf(seasons).clickOnItem(0);
        assertEquals("Spring", text(activity, R.id.season_name));
        activity.onBackPressed();
        assertEquals("spring", oxford.getSeasonId());
    }

    @Test
    public void aRenameAfterTheOverrideIsSwitchedOffAsksNothing() {
        // The location starts with an override, so the switch click below turns it off.
        oxford.setSeasonId("spring");
        Activity activity = start("2640729", false);
        Button seasonSwitch = activity.findViewById(R.id.switch_geo_location);
        seasonSwitch.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.location_name)).setText("Abingdon");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        // The rename dialog is still the latest one, so confirming it opened no further dialog.
        assertSame(rename, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeChangesToAPickedPlaceThenToTheCurrentLocation() throws Exception {
        // Oxford is home, so the home row first shows its name.
        lm.setHomeId("2640729");
        put("{\"id\":\"gn:3161732\",\"name\":\"Bergen\"}");
        Activity activity = start(Location.ID_HOME, true);
        assertEquals("Home", activity.getTitle().toString());
        assertEquals("Oxford", text(activity, R.id.name_home));

        activity.findViewById(R.id.change_button).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        // The search screen gets the same server URL, so it loads from the test server.
        assertEquals(server.getUrl(), search.intent.getStringExtra("extraServerUrl"));
        ActivityController<LocationSearchActivity> searchScreen = Robolectric.buildActivity(LocationSearchActivity.class, search.intent).setup();
        // A suggestion the app knows already is returned at once.
        searchScreen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"gn:3161732\",\"name\":\"Bergen\"}")));
        Activity searchActivity = searchScreen.get();
        // Finished without any load, because Bergen is already in LocationInfoCollection.
        assertTrue(searchActivity.isFinishing());
        shadowOf(activity).receiveResult(search.intent, shadowOf(searchActivity).getResultCode(), shadowOf(searchActivity).getResultIntent());
        // The home id changes as soon as the result arrives, before the screen is closed.
        assertEquals("3161732", lm.getHomeId());
        assertEquals("Bergen", text(activity, R.id.name_home));

        // The location permission is asked for first.
        activity.findViewById(R.id.use_current_button).performClick();
        // Request code 1 is the one onRequestPermissionsResult is called with below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Geo location stays off until the permission result arrives.
        assertFalse(lm.isGeoLocationEnabled());
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission and an enabled location service are both set before the result is
        // delivered, so the screen can switch home to the current location.
        shadowOf((android.location.LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(lm.isGeoLocationEnabled());
        assertEquals("Current Location", activity.getTitle().toString());
        ImageView image = activity.findViewById(R.id.image_home);
        // The home row now shows the near-me icon.
        assertEquals(R.drawable.ic_near_me_grey_24dp, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Back returns RESULT_OK with the home id, still 3161732, and a changed flag under the key
        // exta_location_changed.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3161732", result.getStringExtra("id"));
        assertTrue(result.getBooleanExtra("exta_location_changed", false));
    }

    @Test
    public void deleteReturnsTheIdAsDeleted() {
        // canDelete makes the delete action visible.
        Intent intent = LocationPropertiesActivity.createIntent(host, "2640729").putExtra("canDelete", true);
        Activity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Deleting finishes the screen at once, with no confirmation dialog in between.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("2640729", result.getStringExtra("id"));
        assertTrue(result.getBooleanExtra("isDeleted", false));
    }
}

/*
 * Drives MainActivity under Robolectric against a local WeatherServer, started through TestServer,
 * and checks which guide the GuideManager holds while the screen starts. On a first launch that is
 * the home search, then welcome, tutorial and landscape collection; a home with a landscape brings
 * the new-landscapes notice; an Oxford home brings the sale or the offered landscape. Each test
 * launches through launch(), which sets the egg hunt flag between create and start. Most tests
 * prepare home first with setHome(), which stores the server JSON and the seen flags. dialog()
 * drains the main looper before it returns the latest dialog.
 */
package yo.app.activity.guide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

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
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import rs.lib.Engine;
import rs.lib.Loops;

import server.WeatherServer;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.options.HostPreferences;
import yo.host.model.options.OfferPreferences;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.TestServer;
import yo.lib.stage.YoStage;

/**
 * The guides the main screen shows as it starts, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideManagerTest {
    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server.
     */
    private WeatherServer server;
    /**
     * LocationManager of the Host that Robolectric created as the Application; tests set and read
     * home and the selection through it.
     */
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        lm = ((Host) RuntimeEnvironment.getApplication()).getHostModel().getLocationManager();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Kept in a field so a test can pause and resume the activity, or reach it after showSale()
     * has returned only the dialog.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // Only create() runs here, so the model exists and the flag below is set before start()
        // and resume() pick the first guide.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The egg hunt, due around Easter, would come first.
        controller.get().getModel().eggHuntModel.welcomeSeen = true;
        // visible() attaches the window, so views can be found and clicked.
        return controller.start().resume().visible().get();
    }

    /**
     * Home is Oxford (or the given place), and the welcome, the tutorial and the landscape
     * collection have been seen.
     */
    private void setHome(String json) throws Exception {
        // The place goes into the shared LocationInfoCollection before home points at it, so the
        // home id resolves to a known info.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(json));
        // The JSON id carries a three-character prefix that substring(3) drops, e.g. "gn:2640729"
        // becomes "2640729".
        lm.setHomeId(new JSONObject(json).getString("id").substring(3));
        // Written before launch(), so the guide manager finds them when the activity starts.
        Engine.getInstance().getPreferences().edit().putBoolean("welcomeSeen", true).putBoolean("descriptionSeen", true)
                .putBoolean("featureSuggestSeen", true).putBoolean("adSuggestionSeen", true)
                .putLong("offerNextTime/" + OfferPreferences.REMINDER, -1).apply();
    }

    private static AlertDialog dialog() {
        // Idling runs the posted tasks first, so a dialog a guide posts is showing before the
        // latest one is fetched; the result is null if no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aFirstLaunchGuidesToTheHomeThenWelcomesAndIntroduces() {
        MainActivity activity = launch();
        GuideManager manager = activity.getGuideManager();
        // With no home yet, the first guide is the location search.
        assertTrue(manager.getCurrentGuide() instanceof InitialLocationSearchGuide);
        // Both waits must end before the click, so the overlay has the IP result to list.
        Loops.runUntil(() -> activity.findViewById(R.id.location_button).isActivated());
        Loops.runUntil(() -> lm.getIpLocationInfo() != null);

        // The overlay lists the place the IP address tells; the pick becomes home.
        activity.findViewById(R.id.location_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is the first child of the suggestion_list container; the IP lookup gives
        // exactly one entry, Berlin.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.suggestion_list)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("Berlin", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).performClick();
        // Picking the entry makes its id home.
        assertEquals("2950159", lm.getHomeId());

        // After idling, the manager has moved on to the welcome guide, which has already marked
        // the welcome seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getCurrentGuide() instanceof WelcomeGuide);
        assertTrue(HostPreferences.isWelcomeSeen());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Welcome! The weather at your home"));

        // Then the tutorial, run on the app thread, and the landscape collection.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on the description flag, rather than only idling the main looper, lets the
        // tutorial's work finish before its dialog is read.
        Loops.runUntil(HostPreferences::isDescriptionSeen);
        assertEquals("Tap the screen to see the weather details.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition needs both the guide and a showing dialog, so the title read below is the
        // collection's and not the tutorial's.
        Loops.runUntil(() -> manager.getCurrentGuide() instanceof LandscapeCollectionGuide && dialog().isShowing());
        assertEquals("Landscape collection", shadowOf(dialog()).getTitle().toString());
        // Dismissing and idling finishes the guide, but it stays current until the next resume.
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getCurrentGuide().isFinished());
        // The next resume shows the next guide: the landscapes that home brought.
        controller.pause().resume();
        assertTrue(manager.getCurrentGuide() instanceof NewLandscapesGuide);
    }

    @Test
    public void newLandscapesOfHomeAreAnnouncedAndShown() throws Exception {
        // Berlin as home with one landscape listed, which the new-landscapes guide announces.
        setHome("{\"id\":\"gn:2950159\",\"name\":\"Berlin\",\"digest\":\"b1\",\"landscapes\":[{\"shortId\":\"berlin_tv\"}]}");
        MainActivity activity = launch();
        // The dialog can show later than a single idle, so the test waits for any dialog first.
        Loops.runUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = dialog();
        assertEquals("New landscapes added", shadowOf(dialog).getTitle().toString());
        // While the notice is up, the main screen has home selected.
        assertEquals("home", lm.getSelectedId());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the landscape organizer for a result, with extra_show_new
        // set.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LandscapeOrganizerActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertTrue(opened.intent.getBooleanExtra("extra_show_new", false));
        // setup() runs the organizer through create, start and resume, so its list loads.
        Activity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, opened.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) organizer.findViewById(android.R.id.content)).getChildAt(0);
        // The wait ends when the third list item holds the new landscape's label; after that the
        // landscape needs no notice and no guide is current.
        Loops.runUntil(() -> "Berlin tv".equals(list.getAdapter().getItem(2)));
        assertEquals(0, lm.findLandscapesThatRequireNotification("2950159").length);
        assertNull(activity.getGuideManager().getCurrentGuide());
    }

    /**
     * Prepares the sale: Oxford as home, the offered landscape marked seen and a 30 percent
     * discount in the remote config defaults; then it launches and returns the dialog shown.
     */
    private AlertDialog showSale() throws Exception {
        setHome("{\"id\":\"gn:2640729\",\"name\":\"Oxford\",\"digest\":\"o1\"}");
        // The last test leaves this flag unset, and its launch shows the offered landscape's image
        // instead.
        Engine.getInstance().getPreferences().edit().putBoolean("landscapeSeen/" + MainActivity.offeredLandscape.id, true).apply();
        // Reflection opens the private defaults map of FirebaseRemoteConfig; the discount_percent
        // put there is the 30 the sale text shows.
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("myDefaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put("discount_percent", "30");
        // The sale image comes from the server stand-in instead of the host the code names.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // The request transformer rewrites every image request to the same photo path on the local
        // server, whatever URI was asked for.
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .requestTransformer(r -> r.buildUpon().setUri(Uri.parse(server.getUrl() + "/landscape/berlin_tv/photo.png")).build()).build());
        launch();
        return dialog();
    }

    @Test
    public void theSaleIsOfferedAndRemindMeLaterDoublesTheInterval() throws Exception {
        AlertDialog dialog = showSale();
        // 30 is the discount showSale() put in the defaults.
        assertEquals("Sale! 30% off", ((TextView) dialog.findViewById(R.id.sale)).getText().toString());
        CheckBox remind = dialog.findViewById(R.id.alert_checkbox);
        assertEquals("Remind Me Later", remind.getText().toString());
        // The remind box starts checked, and before any answer getNextTime reads -1.
        assertTrue(remind.isChecked());
        assertEquals(-1, OfferPreferences.getNextTime(OfferPreferences.SALE));

        // Cancelling with the box checked stores a reminder: afterwards the sale interval reads 8
        // and the next time 4.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, OfferPreferences.getInterval(OfferPreferences.SALE));
        assertEquals(4, OfferPreferences.getNextTime(OfferPreferences.SALE));
    }

    @Test
    public void theSaleButtonFinishesTheGuide() throws Exception {
        // The add button ends the guide, and after idling none is current.
        showSale().findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getGuideManager().getCurrentGuide());
    }

    @Test
    public void theOfferedLandscapeIsShownWhenItsImageIsTapped() throws Exception {
        // Unlike showSale(), the offered landscape is not marked seen and no discount is set.
        setHome("{\"id\":\"gn:2640729\",\"name\":\"Oxford\",\"digest\":\"o1\"}");
        MainActivity activity = launch();
        AlertDialog dialog = dialog();
        // The dialog's image is built from the offered landscape's drawable resource.
        assertEquals(MainActivity.offeredLandscape.imageId, shadowOf(((android.widget.ImageView) dialog.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.image).performClick();
        YoStage stage = activity.getApp().getView().screen.stage;
        // Tapping the image loads that landscape on the stage; the wait ends once the stage's
        // landscape has the offered id.
        Loops.runUntil(() -> MainActivity.offeredLandscape.id.equals(stage.getLandscape().info.getId()));
        // The idle then lets the dialog close and the guide end.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getGuideManager().getCurrentGuide());
    }
}

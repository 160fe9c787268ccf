/*
 * Drives the location search screen under Robolectric against a local WeatherServer. Each test
 * starts the activity with an ACTION_SEARCH intent carrying the query, the server URL and the
 * language. It then waits with Loops.runUntil for asynchronous loads to land in the list, in the
 * error view or in a finished activity. A picked row, or a suggestion delivered through newIntent,
 * ends in a result intent carrying extraLocationId, and the loaded place is also put into
 * LocationInfoCollection. The server field is shared with tearDown, so a test that replaces the
 * server must assign the new one to it.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rs.lib.Loops;

import server.WeatherServer;
import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.TestServer;

/**
 * The search screen, started as the properties screen starts it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {
    /**
     * Reassigned in the retry test, so tearDown stops whichever server is running last.
     */
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume before returning the controller;
     * tests that need newIntent keep the controller, the others call get().
     */
    private ActivityController<LocationSearchActivity> start(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class)
            .setAction(Intent.ACTION_SEARCH)
            .putExtra(SearchManager.QUERY, query)
            .putExtra("extraServerUrl", server.getUrl())
            .putExtra("extraLanguage", "en");
        return Robolectric.buildActivity(LocationSearchActivity.class, intent).setup();
    }

    /**
     * A picked suggestion, as the search view delivers it.
     */
    private static Intent suggestion(String id, String name) {
        // The data Uri holds a JSON object rather than a real URI; the id carries the gn: prefix,
        // while the result extra carries the bare number, as the tests check.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"gn:" + id + "\",\"name\":\"" + name + "\"}"));
    }

    /**
     * Relies on the adapter items' toString giving the text the row shows, such as a place line or
     * the nothing-found message.
     */
    private static String row(ListView list, int i) {
        return list.getAdapter().getItem(i).toString();
    }

    @Test
    public void aSubmittedQueryListsTheResultsAndAPickReturnsTheLocation() {
        Activity activity = start("xyz").get();
        ListView list = activity.findViewById(R.id.search_list);
        // The list fills asynchronously; even a query with no matches yields one row, the message.
        Loops.runUntil(() -> list.getCount() > 0);
        assertEquals("Nothing was found for \"xyz\"", row(list, 0));

        android.widget.SearchView searchView = activity.findViewById(R.id.search_view);
        searchView.setQuery("ber", true);
        // Checked right after submit, before any loop is run, so the progress container shows
        // while the request is in flight.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_progress_container).getVisibility());
        Loops.runUntil(() -> list.getCount() > 0);
        assertEquals(3, list.getCount());
        assertEquals("Bergen, Vestland, Norway", row(list, 2));

        // Position 2 is the Bergen row asserted above; clicking it loads that place's info and
        // finishes the activity.
        list.performItemClick(null, 2, 0);
        Loops.runUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3161732", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
        // The picked place is also stored in the shared LocationInfoCollection, keyed by the id
        // without its gn: prefix.
        assertEquals("Bergen", LocationInfoCollection.geti().get("3161732").getName());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndRetryLoadsAgain() throws Exception {
        ActivityController<LocationSearchActivity> controller = start("");
        Activity activity = controller.get();
        View errorView = activity.findViewById(R.id.errorView);
        assertEquals(View.GONE, errorView.getVisibility());
        // The port is kept so the replacement server answers at the same URL the activity already
        // holds from its extraServerUrl extra.
        int port = Uri.parse(server.getUrl()).getPort();
        server.stop();
        // With the server stopped, loading this suggestion's info fails and the error view appears
        // instead of a result.
        controller.newIntent(suggestion("2950159", "Berlin"));
        Loops.runUntil(() -> errorView.getVisibility() == View.VISIBLE);
        assertEquals("Error", ((TextView) activity.findViewById(R.id.label)).getText().toString());

        // Assigned to the field so tearDown stops this server rather than the one already stopped.
        server = new WeatherServer(port, "stubs/server/places.txt");
        View retry = activity.findViewById(R.id.retryButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry hides its button at once, before the repeated load completes and finishes the
        // activity.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        Loops.runUntil(activity::isFinishing);
        // On success the error view is hidden again and the result carries Berlin's bare id.
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals("2950159", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));

        // An id the server does not know is an error too.
        controller = start("");
        // A second activity, now against the replacement server, which does not know id 1.
        controller.newIntent(suggestion("1", "Nowhere"));
        View error2 = controller.get().findViewById(R.id.errorView);
        Loops.runUntil(() -> error2.getVisibility() == View.VISIBLE);
        // A failed load does not finish the screen, so no result is delivered.
        assertFalse(controller.get().isFinishing());
    }
}

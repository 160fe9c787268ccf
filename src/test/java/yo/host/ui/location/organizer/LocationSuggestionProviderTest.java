package yo.host.ui.location.organizer;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.WeatherServer;
import yo.app.R;
import yo.lib.model.server.TestServer;

/**
 * The suggestion rows, queried as the search view queries the searchable's authority.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSuggestionProviderTest {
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
     * Each row's first text, second text, intent data and icon.
     */
    private static List<String[]> query(String authority, String term) {
        // Uri.encode keeps a term with spaces or non-Latin letters, such as 東京, in a single path
        // segment.
        Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(term));
        List<String[]> rows = new ArrayList<>();
        // try-with-resources closes the cursor once all rows are copied.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(new String[] {text(c, SearchManager.SUGGEST_COLUMN_TEXT_1), text(c, SearchManager.SUGGEST_COLUMN_TEXT_2),
                    text(c, SearchManager.SUGGEST_COLUMN_INTENT_DATA), text(c, SearchManager.SUGGEST_COLUMN_ICON_1)});
            }
        }
        return rows;
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow makes a missing column fail the test instead of reading index -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void aTermGivesOneRowPerPlaceAndNothingFoundGivesTheMessage() {
        List<String[]> rows = query("yo.app.locationsuggestions", "Ber");
        assertEquals(3, rows.size());
        assertEquals("Berlin", rows.get(0)[0]);
        assertEquals("Berlin, Germany", rows.get(0)[1]);
        assertTrue(rows.get(0)[2].contains("\"geoname_id\":\"gn:2950159\""));
        // The icon column holds the drawable resource id as a string.
        assertEquals(String.valueOf(R.drawable.ic_empty), rows.get(0)[3]);

        rows = query("yo.app.locationsuggestions", "xyz");
        assertEquals(1, rows.size());
        // The message row's intent data is the literal error instead of a place JSON, and its icon
        // differs from the place rows.
        assertArrayEquals(new String[] {"Nothing was found for \"xyz\"", "", "error", String.valueOf(R.drawable.ic_action_about)}, rows.get(0));
    }

    @Test
    public void aShortTermIsAskedForOnlyInLatinScriptAndErrorsGiveARowExceptOnTv() {
        // Two Latin letters are enough for a request while the server is up.
        assertEquals(3, query("yo.app.locationsuggestions", "be").size());
        server.stop();
        // With the server down, a request would give the error row: two non-Latin letters make none.
        assertEquals(0, query("yo.app.locationsuggestions", "東京").size());
        List<String[]> rows = query("yo.app.locationsuggestions", "be");
        // The same short Latin term does reach the stopped server, and the failure gives the
        // network error row.
        assertArrayEquals(new String[] {"Network error", "", "error", String.valueOf(R.drawable.ic_action_about)}, rows.get(0));

        // Registers the same provider class under the TV authority, where an error gives an empty
        // cursor instead.
        Robolectric.setupContentProvider(LocationSuggestionProvider.class, "yo.app.tv.locationsuggestions");
        assertEquals(0, query("yo.app.tv.locationsuggestions", "be").size());
    }
}

/*
 * Checks LocationManager on the shared Host model. It covers the order and trimming of the recent
 * list, with favorites kept ahead of other entries, and how the home id and weather provider ids
 * are resolved. It also covers what its JSON holds after Options.apply and a fresh host from
 * NewProcess.startHost. Some tests write to the WeatherManager singleton or the shared
 * LocationInfoCollection, and tearDown clears the provider ids and the debug flag so later tests
 * start from defaults.
 */
package yo.lib.model.location;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Logger;

import yo.host.Host;
import yo.host.NewProcess;
import yo.host.model.options.Options;
import yo.lib.model.weather.WeatherManager;

/**
 * Recents and favorites, the home and provider rules, and the stored JSON of LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private LocationManager lm;

    @Before
    public void setUp() {
        lm = Host.getInstance().getHostModel().getLocationManager();
    }

    @After
    public void tearDown() {
        Logger.isDebug = false;
        WeatherManager wm = WeatherManager.geti();
        wm.setCurrentProviderId(null);
        wm.setForecastProviderId(null);
        wm.setUsaForecastProviderId(null);
    }

    static LocationInfo put(String json) throws Exception {
        return LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(json));
    }

    @Test
    public void recentsGoAfterTheFavoritesAndHomeIsRefused() {
        lm.putToRecents(Arrays.asList("1", "2"));
        // The gn: prefix is dropped, so the entry is stored as 3.
        lm.selectLocation("gn:3");
        lm.selectLocation("4");
        // Favorites 1 and 2 lead; each newly selected location goes right after them, so 4 comes
        // before 3.
        assertEquals(Arrays.asList("1", "2", "4", "3"), lm.getRecentLocations());

        List<LocationManager.RecentMoved> moves = new ArrayList<>();
        lm.onRecentMoved.add(e -> moves.add((LocationManager.RecentMoved) e));
        lm.setFavoriteLocation("3", true);
        assertEquals(Arrays.asList("1", "2", "3", "4"), lm.getRecentLocations());
        // Making 3 a favorite moves it from index 3 to index 2, the end of the favorite block, and
        // onRecentMoved reports those indices.
        assertEquals(3, moves.get(0).from);
        assertEquals(2, moves.get(0).to);

        // Home can never be a favorite.
        assertThrows(RuntimeException.class, () -> lm.setFavoriteLocation(Location.ID_HOME, true));
        Logger.isDebug = true;
        // In debug mode selecting home throws; otherwise it is accepted but recorded under the
        // resolved home id.
        assertThrows(RuntimeException.class, () -> lm.selectLocation(Location.ID_HOME));
        Logger.isDebug = false;
        lm.selectLocation("5");
        lm.selectLocation(Location.ID_HOME);
        assertFalse(lm.hasRecent(Location.ID_HOME));
        // Trace: [1,2,3,4] gets 5 after the favorites, then home resolves to 2640729 and goes
        // there too, giving [1,2,3,2640729,5,4].
        assertEquals("2640729", lm.getRecentLocations().get(3));
    }

    @Test
    public void purgeStopsAtAFavorite() {
        List<String> favorites = new ArrayList<>();
        // One favorite short of the limit, so exactly one other entry fits.
        for (int i = 0; i < LocationManager.MAX_RECENTS_SIZE - 1; i++) favorites.add("f" + i);
        lm.selectLocation("old");
        lm.putToRecents(favorites);
        lm.selectLocation("new");
        // Selecting new made MAX+1 entries; the oldest non-favorite, old, was dropped and new sits
        // last.
        assertEquals(LocationManager.MAX_RECENTS_SIZE, lm.getRecentLocations().size());
        assertEquals("new", lm.getRecentLocations().get(LocationManager.MAX_RECENTS_SIZE - 1));

        // With more favorites than the limit, every other entry goes and the favorites stay.
        lm.putToRecents(Arrays.asList("g0", "g1"));
        lm.selectLocation("newer");
        // MAX+1 favorites already exceed the limit, so both new and newer are dropped and the list
        // stays at MAX+1.
        assertEquals(LocationManager.MAX_RECENTS_SIZE + 1, lm.getRecentLocations().size());
        assertFalse(lm.hasRecent("newer") || lm.hasRecent("new"));
    }

    @Test
    public void homeResolutionOrderSurvivesTheFavoritesJson() throws Exception {
        // With nothing set, the home id resolves to 2640729.
        assertEquals("2640729", lm.resolveHomeId());
        put("{\"id\":\"gn:2661552\",\"name\":\"Bern\"}");
        put("{\"id\":\"gn:3161732\",\"name\":\"Bergen\"}");
        lm.readFavoriteLocationsJson(new JSONObject("{\"geoLocationEnabled\":true,\"homeLocationId\":\"2661552\",\"selectedId\":\"home\","
            + "\"geoLocation\":{\"latitude\":\"60.39299\",\"longitude\":\"5.32415\",\"locationId\":\"3161732\",\"seasonId\":\"winter\"},"
            + "\"ipLocation\":{\"locationId\":\"gn:1850147\"}}"));

        // apply persists the options so the host started next reads the same state.
        Options.geti().apply();
        LocationManager restarted = NewProcess.startHost().getHostModel().getLocationManager();
        for (LocationManager m : Arrays.asList(lm, restarted)) {
            assertEquals(Location.ID_HOME, m.getSelectedId());
            // With geo location enabled, its location id wins over homeLocationId.
            assertEquals("3161732", m.resolveHomeId());
            assertEquals(60.39299, m.getGeoLocationInfo().getLatitude(), 1e-9);
            assertEquals("winter", m.getGeoLocationInfo().getSeasonId());
            m.getGeoLocationInfo().setLocationId(null);
            // Without a geo location id, the stored home id comes next.
            assertEquals("2661552", m.resolveHomeId());
            m.setHomeId(null);
            // Last comes the IP location id, with its gn: prefix dropped.
            assertEquals("1850147", m.resolveHomeId());
        }
    }

    @Test
    public void recentsJsonKeepsFavoritesAndNeedsKnownLocations() throws Exception {
        put("{\"id\":\"gn:1\"}");
        put("{\"id\":\"gn:2\"}");
        lm.putToRecents(Arrays.asList("1"));
        lm.selectLocation("2");
        Options.geti().apply();

        LocationManager restarted = NewProcess.startHost().getHostModel().getLocationManager();
        assertEquals(Arrays.asList("1", "2"), restarted.getRecentLocations());
        // Favorite flags survive the restart, not just the order.
        assertTrue(restarted.isFavorite("1"));
        assertFalse(restarted.isFavorite("2"));

        lm.selectLocation("3");
        // Location 3 was never put into LocationInfoCollection, so writing the recents fails.
        assertThrows(RuntimeException.class, () -> lm.writeRecentLocationsJson(new JSONObject()));
    }

    @Test
    public void providersFallBackFromLocationToServerToDefaults() throws Exception {
        WeatherManager wm = WeatherManager.geti();
        wm.setCurrentProviderId("global");
        wm.setForecastProviderId("globalForecast");
        wm.setUsaForecastProviderId("usa");
        put("{\"id\":\"gn:1\",\"country\":\"US\",\"currentProviderId\":\"server\"}");
        put("{\"id\":\"gn:2\",\"country\":\"DE\"}");
        put("{\"id\":\"gn:3\",\"country\":\"DE\",\"station\":{\"id\":\"EDDB\"}}");
        // A location's own currentProviderId wins over the global default.
        assertEquals("server", lm.resolveCurrentProviderId("1"));
        assertEquals("global", lm.resolveCurrentProviderId("2"));
        // A US location gets the USA forecast default; others get the global forecast default.
        assertEquals("usa", lm.resolveForecastProviderId("1"));
        assertEquals("globalForecast", lm.resolveForecastProviderId("2"));

        lm.readFavoriteLocationsJson(new JSONObject("{\"geoLocationEnabled\":true,"
            + "\"geoLocation\":{\"latitude\":\"1\",\"longitude\":\"2\",\"locationId\":\"2\",\"currentProviderId\":\"geo\"}}"));
        // The geo location's provider applies both to home and to the location it points at.
        assertEquals("geo", lm.resolveCurrentProviderId(Location.ID_HOME));
        assertEquals("geo", lm.resolveCurrentProviderId("2"));
        lm.getGeoLocationInfo().setLocationId("3");
        // A home with a station takes its own provider, not the geo one.
        assertEquals("global", lm.resolveCurrentProviderId(Location.ID_HOME));
        // The request for home carries the station id as its icao parameter.
        assertEquals("EDDB", lm.createWeatherRequest(Location.ID_HOME, "current").params.get("icao"));
    }

    @Test
    public void newServerLandscapesAreNotifiedOnce() throws Exception {
        String json = "{\"id\":\"gn:1\",\"landscapes\":[{\"shortId\":\"a\"},{\"shortId\":\"b\"}]}";
        put(json);
        // Short ids of the landscapes not yet notified, in the order the JSON lists them.
        assertArrayEquals(new String[] {"a", "b"}, lm.findLandscapesThatRequireNotification("1"));

        lm.markAllLandscapesNotified("1");
        // Nothing is left to change, so the second call does not save again.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes.json");
        // Resetting the file time shows whether the second call rewrites landscapes.json.
        assertTrue(file.setLastModified(0));
        lm.markAllLandscapesNotified("1");
        assertEquals(0, file.lastModified());

        // Read back after a restart, a landscape listed again stays notified.
        lm = NewProcess.startHost().getHostModel().getLocationManager();
        put(json);
        // The notified marks are read back, so loading the same JSON again reports nothing new.
        assertEquals(0, lm.findLandscapesThatRequireNotification("1").length);
    }
}

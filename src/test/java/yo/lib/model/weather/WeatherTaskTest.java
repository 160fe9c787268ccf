package yo.lib.model.weather;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loops;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;

import server.WeatherServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.TestServer;

/**
 * Current weather of the home from the server stand-in, through the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTaskTest {
    private WeatherServer server;
    private LocationManager lm;
    private final List<WeatherTask> finished = new ArrayList<>();
    private final EventListener onFinish = e -> finished.add((WeatherTask) ((TaskEvent) e).getTask());

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocationInfoCollection.geti().load(new File(context.getFilesDir(), "locations.json"));
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject("{\"id\":\"gn:2147714\",\"name\":\"Sydney\",\"digest\":\"s1\"}"));
        server = TestServer.start();
        lm = new LocationManager(context);
        lm.setHomeId("2147714");
        WeatherManager.geti().setLocationManager(lm);
        WeatherManager.geti().onWeatherTaskFinish.add(onFinish);
    }

    @After
    public void tearDown() {
        WeatherManager.geti().onWeatherTaskFinish.remove(onFinish);
        server.stop();
    }

    private WeatherTask run() {
        WeatherTask task = new WeatherTask(lm.createWeatherRequest(Location.ID_HOME, "current"));
        task.start();
        assertTrue(WeatherManager.geti().isLoading(Location.ID_HOME, "current") == task.isRunning());
        Loops.runUntil(() -> !task.isRunning());
        return task;
    }

    @Test
    public void loadFillsTheCacheAndAFreshEntryIsNotLoadedAgain() {
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.usedLocationIdsProvider = () -> Collections.singletonList(Location.ID_HOME);
        assertTrue(cache.isExpired(Location.ID_HOME, "current", null));

        WeatherTask task = run();
        assertTrue(task.isSuccess());
        assertEquals("2147714", task.getRequest().locationId);
        assertEquals("s1", JsonUtil.getString(JsonUtil.findNode(task.getLoadTask().getJson(), "location/digest"), "value"));
        assertFalse(cache.isExpired(Location.ID_HOME, "current", null));
        assertFalse(cache.isExpired("2147714", "current", null));
        assertTrue(cache.isExpired(Location.ID_HOME, "current", "other"));
        assertTrue(cache.isExpired(Location.ID_HOME, "forecast", null));

        WeatherTask again = run();
        assertTrue(again.isSuccess());
        assertNull(again.getLoadTask());
        assertEquals(List.of(task, again), finished);
    }

    @Test
    public void serverErrorFailsTheTask() {
        lm.setHomeId("999");
        WeatherTask task = run();
        assertEquals("error", task.getError().getId());
        assertTrue(WeatherManager.geti().getCache().isExpired(Location.ID_HOME, "current", null));
    }
}

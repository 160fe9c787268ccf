package yo.lib.model.location;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loops;

import server.WeatherServer;
import yo.lib.model.server.TestServer;

/**
 * Location info from the server stand-in: IP detection, by id, by coordinates, and an unknown id.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLocationInfoLoadTaskTest {
    private WeatherServer server;
    private File file;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        file = new File(context.getFilesDir(), "locations.json");
        LocationInfoCollection.geti().load(file);
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ServerLocationInfoLoadTask load(ServerLocationInfoRequest request) {
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request, null);
        task.start();
        Loops.runUntil(() -> !task.isRunning());
        return task;
    }

    @Test
    public void ipDetectionSetsTheHomeThatSurvivesARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = new LocationManager(context);
        ServerLocationInfoLoadTask task = lm.startIpLocationDetectTask();
        assertTrue(lm.isIpLocationDetectTaskPending());
        Loops.runUntil(() -> !task.isRunning());
        assertNull(task.getError());
        assertFalse(lm.isIpLocationDetectTaskPending());
        assertEquals("Berlin", LocationInfoCollection.geti().get("2950159").getName());
        assertEquals("2950159", lm.resolveHomeId());

        JSONObject favorites = new JSONObject();
        lm.writeFavoriteLocationsJson(favorites);
        LocationInfoCollection.geti().load(file);
        LocationManager restarted = new LocationManager(context);
        restarted.readFavoriteLocationsJson(favorites);
        assertEquals("2950159", restarted.resolveHomeId());
        assertEquals("EDDB", LocationInfoCollection.geti().get(restarted.resolveHomeId()).getIcao());
        assertThrows(IllegalStateException.class, restarted::startIpLocationDetectTask);
    }

    @Test
    public void loadsByIdAndByCoordinates() {
        ServerLocationInfoLoadTask task = load(new ServerLocationInfoRequest("gn:3161732"));
        assertTrue(task.isSuccess());
        assertSame(task.getInfo(), LocationInfoCollection.geti().get("3161732"));
        assertEquals("Bergen", task.getInfo().getName());

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates(40.7f, -74.1f);
        task = load(request);
        assertEquals("5128581", task.getInfo().getId());
        assertTrue(task.getInfo().isUsa());
        assertEquals(-5, task.getInfo().getTimeZone(), 1);
    }

    @Test
    public void unknownIdFailsWithTheServerError() {
        ServerLocationInfoLoadTask task = load(new ServerLocationInfoRequest("999"));
        assertEquals("error", task.getError().getId());
        assertNull(task.getInfo());
        assertNull(LocationInfoCollection.geti().get("999"));
    }
}

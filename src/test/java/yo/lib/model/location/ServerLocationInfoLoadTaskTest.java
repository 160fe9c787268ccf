/*
 * Runs ServerLocationInfoLoadTask against a local WeatherServer, pumping loops until each task
 * stops. It checks that a loaded info is the same instance stored in LocationInfoCollection, and
 * that a coordinates request resolves to a place. It also checks that an unknown id fails with the
 * server's error and stores nothing.
 */
package yo.lib.model.location;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.Loops;

import server.WeatherServer;
import yo.lib.model.server.TestServer;

/**
 * Location info from the server stand-in: by id, by coordinates, and an unknown id.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLocationInfoLoadTaskTest {
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ServerLocationInfoLoadTask load(ServerLocationInfoRequest request) {
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request, null);
        task.start();
        // The task runs asynchronously; runUntil pumps the loops until it stops.
        Loops.runUntil(() -> !task.isRunning());
        return task;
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
        // With no id, the coordinates alone pick the place.
        assertEquals("5128581", task.getInfo().getId());
        assertTrue(task.getInfo().isUsa());
        // The time zone is compared with a tolerance of 1.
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

package yo.lib.model.location.geo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * A geo request finishes at once with a known location, and otherwise times out.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationRequestTaskTest {
    private int watchingUpdates;
    private GeoLocationMonitor monitor;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        LocationInfoCollection.geti().load(new File(context.getFilesDir(), "locations.json"));
        monitor = new GeoLocationMonitor(new LocationManager(context), context) {
            @Override
            protected void updateWatching() {
                watchingUpdates++;
            }
        };
    }

    @Test
    public void knownLocationFinishesAtOnce() throws Exception {
        LocationInfo info = LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject("{\"id\":\"gn:1\"}"));
        monitor.myLocationInfo = info;
        GeoLocationRequestTask task = new GeoLocationRequestTask(monitor);
        task.start();
        assertTrue(task.isSuccess());
        assertSame(info, task.locationInfo);
        assertEquals(0, watchingUpdates);
    }

    @Test
    public void unknownLocationTimesOut() {
        GeoLocationRequestTask task = new GeoLocationRequestTask(monitor);
        task.timeoutMs = 3000;
        task.start();
        assertTrue(monitor.myLocationRequestTasks.contains(task));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(task.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("timeout", task.getError().getMessage());
        assertFalse(monitor.myLocationRequestTasks.contains(task));
        assertEquals(2, watchingUpdates);
    }
}

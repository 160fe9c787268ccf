/*
 * Tests GeoLocationRequestTask against the host's GeoLocationMonitor under Robolectric. A task
 * started while the monitor already holds a location info succeeds at once with that same object.
 * Without the location permission it fails with "Permission denied". With the permission it stays
 * in the monitor's request list until timeoutMs passes, then fails with "timeout" and leaves the
 * list. The main looper is advanced by hand, so the timeout is checked right at its boundary.
 */
package yo.lib.model.location.geo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * A geo request finishes at once with a known location, and otherwise times out.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationRequestTaskTest {
    private GeoLocationMonitor monitor;

    @Before
    public void setUp() {
        // The monitor comes from the Host singleton rather than being built here, so each task
        // works on the same monitor the app uses.
        monitor = Host.getInstance().getHostModel().getLocationManager().getGeoLocationMonitor();
    }

    @Test
    public void knownLocationFinishesAtOnce() throws Exception {
        LocationInfo info = LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject("{\"id\":\"gn:1\"}"));
        // Setting the monitor's current info directly gives the task a location without waiting
        // for a fix.
        monitor.myLocationInfo = info;
        GeoLocationRequestTask task = new GeoLocationRequestTask(monitor);
        task.start();
        // No looper runs before these asserts, so the task must finish inside start() itself.
        assertTrue(task.isSuccess());
        assertSame(info, task.locationInfo);
        // A task that has finished is not left behind in the monitor's pending list.
        assertFalse(monitor.myLocationRequestTasks.contains(task));
    }

    @Test
    public void withoutThePermissionTheRequestFails() {
        GeoLocationRequestTask task = new GeoLocationRequestTask(monitor);
        task.start();
        // Pending main-looper messages run before the assert, so a failure posted to the main
        // thread is seen here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permission denied", task.getError().getMessage());
    }

    @Test
    public void unknownLocationTimesOut() {
        // With the permission the monitor waits for a fix, which never comes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoLocationRequestTask task = new GeoLocationRequestTask(monitor);
        task.timeoutMs = 3000;
        task.start();
        assertTrue(monitor.myLocationRequestTasks.contains(task));
        // With timeoutMs 3000, the task is still running after 2999 ms. The next 1 ms reaches
        // exactly 3000 and fires the timeout, which shows it fires at timeoutMs and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(task.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("timeout", task.getError().getMessage());
        // A timed-out task is also removed from the monitor's request list.
        assertFalse(monitor.myLocationRequestTasks.contains(task));
    }
}

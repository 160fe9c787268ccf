/*
 * Checks LocationTimeTracker on the main looper's clock. After update() with a past moment for
 * another location, the moment goes live after one minute and the location returns to home a
 * minute later. Each change fires changeEvent, recorded here as location/live or location/past.
 */
package yo.host.load;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The shown location and moment go back to live after a minute and to home after two.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTimeTrackerTest {

    @Test
    public void revertsToTheLiveMomentAndThenToHome() throws Exception {
        String homeId = Host.getInstance().getHostModel().getLocationManager().resolveHomeId();
        // Home's info is read in with a name and a time zone before the tracker is used.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject().put("id", homeId).put("name", "Home").put("timeZone", 1));
        LocationTimeTracker tracker = Host.getInstance().getLocationTimeTracker();
        List<String> events = new ArrayList<>();
        tracker.changeEvent.add(e -> events.add(((MomentChangeEvent) e).locationId + (((MomentChangeEvent) e).moment.isLive() ? "/live" : "/past")));
        Moment past = new Moment();
        past.setTime(System.currentTimeMillis() - 3600000);

        // Trace: update fires 2661552/past; at 59 s the moment is still past; at 60 s it goes live
        // (2661552/live); one minute later the location goes home (home/live).
        tracker.update("2661552", past);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(tracker.getMoment().isLive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tracker.getMoment().isLive());
        assertEquals("2661552", tracker.getLocationId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(Location.ID_HOME, tracker.getLocationId());
        assertEquals(List.of("2661552/past", "2661552/live", "home/live"), events);

        // A past moment on home fires home/past and a live one fires home/live; the three idle
        // minutes after that add no event.
        tracker.update(Location.ID_HOME, past);
        tracker.update(Location.ID_HOME, new Moment());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(List.of("2661552/past", "2661552/live", "home/live", "home/past", "home/live"), events);
    }
}

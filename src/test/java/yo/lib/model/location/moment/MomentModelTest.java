/*
 * Tests MomentModel's day under Robolectric. The first test registers a location info with
 * coordinates and a time zone and makes its number the home id. It then applies the model for the
 * home location and checks that the sun rise and set hours fall in broad ranges and that weather
 * loads use that id. The second test drives MomentModel.Day.set directly with epoch millis to show
 * the Easter notable date runs from Good Friday through Easter Monday.
 */
package yo.lib.model.location.moment;

import static org.junit.Assert.*;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.astro.SunRiseSetTime;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The day of the moment model: the location's date and sun times, and the Easter days.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentModelTest {

    @Test
    public void dayFollowsTheAppliedLocation() throws Exception {
        LocationInfoCollection.geti().readServerInfoFromJson(
            new JSONObject("{\"id\":\"gn:2950159\",\"latitude\":52.52437,\"longitude\":13.41053,\"timeZone\":1}"));
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        // The home id is the bare number, while the info's id carries the gn: prefix. The
        // locationId assert below shows the home resolves to this number.
        lm.setHomeId("2950159");
        MomentModel model = new MomentModel(lm);
        // The location uses ID_HOME rather than the number, so apply must resolve home through the
        // location manager.
        model.location.setId(Location.ID_HOME);
        model.apply();
        SunRiseSetTime time = model.day.getSunRiseSetTime();
        // The hour ranges are wide so the checks hold whatever date the test runs on.
        assertTrue(time.getRiseHour() > 3 && time.getRiseHour() < 9);
        assertTrue(time.getSetHour() > 15 && time.getSetHour() < 22);
        assertEquals("2950159", model.location.weather.current.createLoadRequest().locationId);
    }

    @Test
    public void easterRunsFromGoodFridayToEasterMonday() {
        MomentModel.Day day = new MomentModel.Day();
        // The same instant, 22:30 UTC on 17 April 2025, counts as Easter when the third argument
        // is 2 and not when it is 0. That argument therefore decides which calendar day the
        // instant falls on, and 22:30 plus two hours lands on Good Friday, 18 April.
        day.set(0, 0, 2, Instant.parse("2025-04-17T22:30:00Z").toEpochMilli());
        assertTrue(day.isNotableDate(MomentModel.Day.EASTER));
        // Easter does not mark the day with the notable id 1 as well.
        assertFalse(day.isNotableDate(1));
        day.set(0, 0, 0, Instant.parse("2025-04-17T22:30:00Z").toEpochMilli());
        assertFalse(day.isNotableDate(MomentModel.Day.EASTER));
        // Easter Monday, 21 April, still counts, and the next day, 22 April, does not.
        day.set(0, 0, 0, Instant.parse("2025-04-21T12:00:00Z").toEpochMilli());
        assertTrue(day.isNotableDate(MomentModel.Day.EASTER));
        day.set(0, 0, 0, Instant.parse("2025-04-22T12:00:00Z").toEpochMilli());
        assertFalse(day.isNotableDate(MomentModel.Day.EASTER));
    }
}

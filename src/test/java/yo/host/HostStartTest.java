/*
 * Simulates process restarts with NewProcess, which builds a new Host on the same files and
 * preferences after clearing the Picasso and WeatherManager singletons. The first test points the
 * options at a local WeatherServer, makes the IP-found place home, restarts, and checks the client
 * id, the selection and the periodic weather jobs. The second stores widget records beside one
 * bound widget and checks which ones a restart keeps and writes back.
 */
package yo.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loops;

import server.WeatherServer;
import yo.app.R;
import yo.host.job.WeatherJobService;
import yo.host.model.options.GeneralOptions;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.widget.TemperatureWidgetProvider;
import yo.widget.WidgetInfo;

/**
 * The start of the app: a first launch, then restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void restartKeepsTheClientIdSelectsHomeAndSchedulesItsWeatherForTheNotification() throws Exception {
        // The server reads its places from the stub file; its URL goes into options.json under
        // debug.serverUrl before startHost(), so that start uses it.
        WeatherServer server = new WeatherServer(0, "stubs/server/places.txt");
        try {
            NewProcess.writeOptions(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())));
            Host host = NewProcess.startHost();
            LocationManager lm = host.getHostModel().getLocationManager();
            // The first start creates a client id, and no location is selected yet.
            String cid = GeneralOptions.getClientId();
            assertNotNull(cid);
            assertNull(lm.getSelectedId());

            // The search screen offers the location found by IP; the user takes it as home.
            ServerLocationInfoLoadTask task = lm.startIpLocationDetectTask();
            // The lookup must finish before its info is taken as home.
            Loops.runUntil(() -> !task.isRunning());
            lm.selectHomeLocation(task.getInfo());
            // apply() plus an idle writes options.json, where home is read back under
            // locations.favorites.homeLocationId.
            lm.apply();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2950159", NewProcess.readOptions().getJSONObject("locations").getJSONObject("favorites").getString("homeLocationId"));

            // Second start: the client id is unchanged, home is selected and resolves to the
            // Berlin id.
            host = NewProcess.startHost();
            lm = host.getHostModel().getLocationManager();
            assertEquals(cid, GeneralOptions.getClientId());
            assertEquals(Location.ID_HOME, lm.getSelectedId());
            assertEquals("2950159", lm.resolveHomeId());
            // Right after onCreate the service is not running; it runs once the main looper has
            // handled what the start posted.
            assertFalse(host.isServiceRunning());

            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(host.isServiceRunning());
            // Each periodic WeatherJobService job is collected as locationId/requestId; home must
            // have exactly a current job and a forecast job.
            Set<String> jobs = new HashSet<>();
            for (JobInfo job : ((JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
                if (job.isPeriodic() && job.getService().getClassName().equals(WeatherJobService.class.getName())) {
                    jobs.add(job.getExtras().getString("locationId") + "/" + job.getExtras().getString("requestId"));
                }
            }
            assertEquals(Set.of("home/current", "home/forecast"), jobs);
        } finally {
            server.stop();
        }
    }

    @Test
    public void restartPurgesAStoredWidgetThatIsNoLongerBound() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // One widget is created and bound to the temperature provider; after the idle the Host has
        // stored it, so options.json lists one record.
        int bound = shadowOf(widgets).createWidget(TemperatureWidgetProvider.class, R.layout.widget);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(RuntimeEnvironment.getApplication(), TemperatureWidgetProvider.class);
        shadowOf(widgets).addBoundWidget(bound, provider);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject options = NewProcess.readOptions();
        JSONArray stored = options.getJSONObject("widgets").getJSONArray("widget");
        assertEquals(1, stored.length());
        // Two records are added with ids no widget holds: bound+1 with providerId 0 and location
        // home, and bound+2 with providerId -1.
        stored.put(new JSONObject().put("id", bound + 1).put("providerId", 0).put("locationId", "home"));
        stored.put(new JSONObject().put("id", bound + 2).put("providerId", -1));
        NewProcess.writeOptions(options);

        Host host = NewProcess.startHost();
        // After the restart only the bound widget has a controller; bound+2 stays in the store
        // without one, and bound+1 is gone.
        assertNotNull(host.getWidgetManager().getController(bound));
        assertNull(host.getWidgetManager().getController(bound + 2));
        Set<Integer> ids = new HashSet<>();
        for (WidgetInfo info : host.getHostModel().getWidgetStore().getWidgets()) ids.add(info.id);
        assertEquals(Set.of(bound, bound + 2), ids);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the file holds the two records that remained.
        assertEquals(2, NewProcess.readOptions().getJSONObject("widgets").getJSONArray("widget").length());
    }
}

/*
 * Runs the weather and location info job services as the scheduler would. A job is queued through
 * the Host's jobs controller; pending() turns its JobInfo into JobParameters, and run() starts the
 * service and waits for jobFinished. setUp loads the Berlin info from a local WeatherServer and
 * makes it home, and the tests check the notification, the widget and the follow-up info job.
 * pending() and run() are public static, and GeoTrackingTest reuses them.
 */
package yo.host.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loops;

import server.WeatherServer;
import yo.app.R;
import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.TestServer;
import yo.widget.TemperatureWidgetProvider;

/**
 * The weather and location info jobs, run as the job scheduler runs them, with Berlin as home on
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobServicesTest {
    private WeatherServer server;
    private Host host;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        // The Application Robolectric created is the Host.
        host = (Host) RuntimeEnvironment.getApplication();
        lm = host.getHostModel().getLocationManager();
        server = TestServer.start();
        // The info for 2950159 is loaded from the server before setHomeId, so home resolves to a
        // place named Berlin with a digest.
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2950159"), lm);
        task.start();
        Loops.runUntil(() -> !task.isRunning());
        lm.setHomeId("2950159");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The pending job of the service, as the scheduler would start it.
     */
    public static JobParameters pending(Class<? extends JobService> service) {
        // Returns parameters for the first pending job whose service class matches, or null if
        // none. Only the job id and extras are filled in; the other arguments are null, zero or
        // false.
        JobScheduler scheduler = (JobScheduler) Host.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
            }
        }
        return null;
    }

    /**
     * Runs the job to its end; true when it had work to do.
     */
    public static boolean run(Class<? extends JobService> serviceClass, JobParameters params) {
        // If onStartJob returns false there was no work and nothing to wait for; otherwise the
        // loop waits until the shadow records jobFinished, and a reschedule request fails the
        // test.
        JobService service = Robolectric.setupService(serviceClass);
        if (!service.onStartJob(params)) return false;
        Loops.runUntil(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        return true;
    }

    @Test
    public void weatherJobLoadsTheHomeWeatherShowsItInTheNotificationAndWidgetAndSkipsWhileFresh() {
        // Queues the current-weather request for home with client item test, which the pending job
        // carries in its extras.
        host.getJobsController().updateWeather(Location.ID_HOME, "current", "test");
        JobParameters params = pending(WeatherJobService.class);
        assertEquals("test", params.getExtras().getString("clientItem"));
        AppWidgetManager widgets = AppWidgetManager.getInstance(host);
        // The temperature widget exists before the job runs, so the job's update reaches it.
        int widgetId = shadowOf(widgets).createWidget(TemperatureWidgetProvider.class, R.layout.widget);
        assertTrue(run(WeatherJobService.class, params));

        // The formatted home temperature ends in a degree sign and must match both the
        // notification text and the widget text.
        String temperature = host.getHostModel().formatTemperature(Location.ID_HOME);
        assertTrue(temperature.endsWith("\u00b0"));
        assertTrue(host.isServiceRunning());
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(OngoingNotificationService.NOTIFICATION_ID);
        assertEquals("Berlin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(temperature, notification.extras.getString(Notification.EXTRA_TEXT));
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Berlin", ((TextView) widget.findViewById(R.id.widget_name)).getText().toString());
        assertEquals(temperature, ((TextView) widget.findViewById(R.id.widget_temperature)).getText().toString());
        // The digest is unchanged, so no location info job was queued.
        assertNull(pending(DownloadLocationInfoJobService.class));

        // A second run with the same parameters finds the weather fresh and reports no work.
        assertFalse(run(WeatherJobService.class, params));
    }

    @Test
    public void changedDigestSchedulesTheLocationInfoJobThatReloadsIt() throws Exception {
        // Copies the stored Berlin JSON and reads it back with digest old, so on the next weather
        // load it differs from the server's b1.
        JSONObject json = new JSONObject(LocationInfoCollection.geti().get("2950159").getServerInfo().getJson().toString());
        LocationInfoCollection.geti().readServerInfoFromJson(json.put("digest", "old"));
        host.getJobsController().updateWeather(Location.ID_HOME, "current", null);
        assertTrue(run(WeatherJobService.class, pending(WeatherJobService.class)));

        JobParameters params = pending(DownloadLocationInfoJobService.class);
        // The weather job queued the info job for the resolved id; running it reloads the info and
        // brings the digest back to b1.
        assertEquals("2950159", params.getExtras().getString("resolvedId"));
        assertTrue(run(DownloadLocationInfoJobService.class, params));
        assertEquals("b1", LocationInfoCollection.geti().get("2950159").getServerInfo().getDigest());
    }
}

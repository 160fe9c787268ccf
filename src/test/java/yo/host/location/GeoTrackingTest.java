/*
 * Follows geo location from a device location report to a new home. setUp grants fine location,
 * enables the network provider on the shadow LocationManager and records every URL that
 * LoaderManager dispatches. moveToBerlin() turns geo detection on and simulates a Berlin reading.
 * With a started activity the place is requested at once and retried after a failed request; with
 * none the lookup waits for DownloadGeoLocationInfoJobService, run through JobServicesTest's
 * helpers.
 */
package yo.host.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loops;
import rs.lib.event.EventListener;
import rs.lib.net.LoaderManager;

import server.WeatherServer;
import yo.host.Host;
import yo.host.job.DownloadGeoLocationInfoJobService;
import yo.host.job.JobServicesTest;
import yo.host.job.WeatherJobService;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.TestServer;
import yo.lib.model.server.YoServer;

/**
 * Geo location: a fix on the device's location service reaches the monitor, whose downloader
 * finds the place on the server stand-in, and home follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingTest {
    private WeatherServer server;
    private Host host;
    private LocationManager lm;
    /**
     * Every URL the LoaderManager dispatches, in order; tearDown removes the listener so it does
     * not outlive the test.
     */
    private final List<String> requests = new ArrayList<>();
    private final EventListener requestListener = e -> requests.add(((LoaderManager.LoadRequest) e).url);

    @Before
    public void setUp() throws Exception {
        host = (Host) RuntimeEnvironment.getApplication();
        lm = host.getHostModel().getLocationManager();
        server = TestServer.start();
        // Fine location is granted and the network provider enabled, the same provider the
        // simulated reading comes from.
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager device = (android.location.LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLocationEnabled(true);
        shadowOf(device).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        LoaderManager.getInstance().dispatcher.add(requestListener);
    }

    @After
    public void tearDown() {
        LoaderManager.getInstance().dispatcher.remove(requestListener);
        server.stop();
    }

    /**
     * Turns on geo detection, then the device reports a fix in Berlin.
     */
    private void moveToBerlin() {
        lm.setGeoLocationEnabled(true);
        // Idling runs what enabling posted before the reading is sent.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the reading is current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager device = (android.location.LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inTheForegroundTheInfoIsLoadedAtOnceAndRetriedAfterAnError() {
        // A started activity puts the app in the foreground, so the reading is looked up at once
        // through a request.
        Robolectric.buildActivity(Activity.class).setup();
        // The /down path makes the first request go there; the URL is set back once that request
        // has been seen.
        YoServer.geti().setServerUrl(server.getUrl() + "/down");
        moveToBerlin();
        Loops.runUntil(() -> !requests.isEmpty());
        assertTrue(requests.get(0).contains("/down/world?"));
        YoServer.geti().setServerUrl(server.getUrl());

        // Each pass advances the clock one second so the retry delay can run, until home resolves
        // to Berlin; by then exactly two requests went out, the first one and the retry.
        Loops.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "2950159".equals(lm.resolveHomeId());
        });
        assertEquals(2, requests.size());
        assertEquals("2950159", lm.getLastGeoLocationId());
    }

    @Test
    public void cancellingAnIdleDownloaderIsHarmless() {
        // Cancelling a downloader that never started must not throw.
        new ForegroundLocationInfoDownloader(host).cancel();
    }

    @Test
    public void inTheBackgroundAJobLoadsTheInfoAndQueuesBothHomeWeatherRequests() {
        // No activity was started, so the app is in the background: the reading queues a job and
        // no request is sent.
        moveToBerlin();
        assertTrue(host.getJobsController().isGeoLocationInfoDownloadPending());
        assertTrue(requests.isEmpty());

        JobParameters params = JobServicesTest.pending(DownloadGeoLocationInfoJobService.class);
        // The job carries the reading's coordinates, here latitude 52.52.
        assertEquals(52.52, params.getExtras().getDouble("latitude"), 1e-9);
        // Running it loads the place and makes it home.
        JobServicesTest.run(DownloadGeoLocationInfoJobService.class, params);
        assertEquals("2950159", lm.resolveHomeId());

        Set<String> queued = new HashSet<>();
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only WeatherJobService jobs with client item geoJob are counted, so weather jobs queued
        // by anything else are left out.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(WeatherJobService.class.getName())
                    && "geoJob".equals(job.getExtras().getString("clientItem"))) {
                queued.add(job.getExtras().getString("locationId") + "/" + job.getExtras().getString("requestId"));
            }
        }
        assertEquals(Set.of("home/current", "home/forecast"), queued);
    }
}

/*
 * Fetches server location info for a latitude/longitude pair in a background job, then hands the
 * result to the geo-location monitor and queues home weather updates. onStartJob reads the
 * coordinates, records the job parameters under the job id and starts a
 * ServerLocationInfoLoadTask. The task's finish listener ends the job through finishJob unless the
 * task was cancelled. onStopJob drops the record and cancels the task, so each job ends through
 * exactly one of these two paths.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.MainThread;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;

@TargetApi(21)
public class DownloadGeoLocationInfoJobService extends JobService {
    /**
     * Holds each running job by job id so the finish listener and onStopJob can reach its
     * parameters and task; an entry lives from onStartJob until the job finishes or is stopped.
     */
    private HashMap<Integer, JobItem> items = new HashMap<>();

    private static class JobItem {
        public JobParameters params;
        public ServerLocationInfoLoadTask task;
    }

    @Override
    @MainThread
    public boolean onStartJob(JobParameters params) {
        final int jobId = params.getJobId();
        Logger.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId);
        // PersistableBundle returns 0.0 for a missing key, so the NaN check below only rejects NaN
        // values that were actually stored.
        double lat = params.getExtras().getDouble("latitude");
        double lon = params.getExtras().getDouble("longitude");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw new RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon);
        }
        // In debug-location mode the scheduled coordinates are replaced by the monitor's debug
        // pair.
        if (GeoLocationMonitor.DEBUG_LOCATION) {
            lat = GeoLocationMonitor.debugLatitude;
            lon = GeoLocationMonitor.debugLongitude;
        }
        JobItem item = new JobItem();
        item.params = params;
        // The entry is stored before task.start() so finishJob and onStopJob find it whenever the
        // task ends.
        this.items.put(jobId, item);
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        // Coordinates are narrowed to float, and the float values read back from the request are
        // what locationInfoKnown receives.
        request.setCoordinates((float) lat, (float) lon);
        request.setBackground(true);
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request, locationManager);
        item.task = task;
        task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                Logger.log("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Logger.log("error=" + task.getError());
                }
                task.onFinishSignal.remove(this);
                // A cancelled task is ignored: onStopJob has already removed its entry, and the
                // stop ends the job on the scheduler side.
                if (!task.isCancelled()) {
                    // On success the monitor learns the info for the requested point, and one-shot
                    // current and forecast weather jobs are queued for the home location.
                    if (task.isSuccess()) {
                        LocationInfo info = task.getInfo();
                        Host.getInstance().getHostModel().getLocationManager().getGeoLocationMonitor().locationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), info);
                        JobsController jobsController = Host.getInstance().getJobsController();
                        jobsController.updateWeather(Location.ID_HOME, "current", "geoJob");
                        jobsController.updateWeather(Location.ID_HOME, "forecast", "geoJob");
                    }
                    // The reschedule flag is true exactly when the task reports an error, so a
                    // failed download is retried by the scheduler.
                    DownloadGeoLocationInfoJobService.this.finishJob(jobId, task.getError() != null);
                }
            }
        });
        Logger.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
        // Returning true tells the scheduler that work continues asynchronously; the job stays
        // active until finishJob calls jobFinished.
        return true;
    }

    @Override
    @MainThread
    public boolean onStopJob(JobParameters params) {
        Logger.log("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        JobItem item = this.items.remove(Integer.valueOf(jobId));
        if (!(item == null || item.task == null)) {
            item.task.cancel();
        }
        // false means a stopped job is not rescheduled; a fresh request must come from
        // downloadGeoLocationInfo.
        return false;
    }

    private void finishJob(int jobId, boolean rescheduleNeeded) {
        // Removing the entry before jobFinished means a second finish for the same id only logs an
        // error.
        JobItem item = this.items.remove(Integer.valueOf(jobId));
        if (item == null) {
            Logger.error("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
        } else {
            jobFinished(item.params, rescheduleNeeded);
        }
    }
}

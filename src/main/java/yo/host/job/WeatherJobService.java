/*
 * Runs one weather update per scheduled job, for both the periodic jobs and the one-shot jobs from
 * JobsController. onStartJob validates the location and request extras, then ends at once when the
 * weather is already loading or the cached entry has not expired. Otherwise it records the job
 * under its id and starts a background WeatherTask. The task's finish listener ends the job
 * through finishJob unless the task was cancelled, while onStopJob drops the record and cancels
 * the task.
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
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

@TargetApi(21)
public class WeatherJobService extends JobService {
    /**
     * Holds only jobs that started a task; jobs skipped in onStartJob are never stored.
     */
    private HashMap<Integer, JobItem> items = new HashMap<>();

    private static class JobItem {
        public JobParameters params;
        public WeatherTask task;
    }

    @Override
    @MainThread
    public boolean onStartJob(JobParameters params) {
        final int jobId = params.getJobId();
        Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId);
        String locationId = params.getExtras().getString("locationId");
        String requestId = params.getExtras().getString("requestId");
        // clientItem is present only on one-shot jobs from updateWeather and is null for periodic
        // jobs.
        String clientItem = params.getExtras().getString("clientItem");
        // Missing ids, or an id the location manager cannot resolve, are thrown as errors instead
        // of ending the job.
        if (locationId == null) {
            throw new RuntimeException("locationId is null, requestId=" + requestId);
        } else if (requestId == null) {
            throw new RuntimeException("requestId is null, locationId=" + locationId);
        } else {
            LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
            String resolvedId = locationManager.resolveId(locationId);
            if (resolvedId == null) {
                throw new RuntimeException("resolvedId is null, locationId=" + locationId);
            }
            WeatherRequest weatherRequest = locationManager.createWeatherRequest(locationId, requestId);
            Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + ", request=" + weatherRequest);
            WeatherManager wm = WeatherManager.geti();
            // Returning false ends the job immediately with nothing tracked, since an update
            // already loading or an unexpired cache entry needs no new work.
            if (wm.isLoading(locationId, requestId)) {
                Logger.log("WeatherJobService.onStartJob(), Weather update skipped because the weather is loading");
                return false;
            } else if (wm.getCache().isExpired(locationId, requestId, weatherRequest.providerId)) {
                JobItem item = new JobItem();
                item.params = params;
                this.items.put(jobId, item);
                // background and clientItem are set on the request before the task is built from
                // it.
                weatherRequest.background = true;
                weatherRequest.clientItem = clientItem;
                final WeatherTask task = new WeatherTask(weatherRequest);
                item.task = task;
                task.setName(task.getName() + ", from WeatherJobService");
                task.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        // The finished task is read from the TaskEvent passed to the listener.
                        WeatherTask task = (WeatherTask) ((TaskEvent) e).getTask();
                        Logger.log("WeatherJobService.onWeatherTaskFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                        if (task.getError() != null) {
                            Logger.log("error=" + task.getError());
                        }
                        task.onFinishSignal.remove(this);
                        // A cancelled task is ignored because onStopJob has already removed its
                        // entry and the stop ends the job.
                        if (!task.isCancelled()) {
                            WeatherJobService.this.finishJob(jobId, task.getError() != null);
                        }
                    }
                });
                Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + " before task.start()");
                task.start();
                // Returning true keeps the job active until finishJob calls jobFinished.
                return true;
            } else {
                Logger.log("WeatherJobService.onStartJob(), Weather update skipped because the weather is up to date");
                return false;
            }
        }
    }

    @Override
    @MainThread
    public boolean onStopJob(JobParameters params) {
        Logger.log("WeatherJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        JobItem item = this.items.remove(Integer.valueOf(jobId));
        if (!(item == null || item.task == null)) {
            item.task.cancel();
        }
        return false;
    }

    private void finishJob(int jobId, boolean rescheduleNeeded) {
        // An error asks for a reschedule, and removing the entry first means a second finish for
        // the same id only logs an error.
        JobItem item = this.items.remove(Integer.valueOf(jobId));
        if (item == null) {
            Logger.error("WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
        } else {
            jobFinished(item.params, rescheduleNeeded);
        }
    }
}

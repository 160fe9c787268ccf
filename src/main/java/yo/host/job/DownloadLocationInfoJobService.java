/*
 * Runs one-shot downloads of server location info for a single location id. onStartJob records the
 * job parameters under the job id, builds a request from the extra and starts a
 * ServerLocationInfoLoadTask. The task's finish listener ends the job through finishJob unless the
 * task was cancelled, while onStopJob drops the record and cancels the task. Unlike the geo job,
 * this class does nothing with the loaded info beyond ending the job.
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
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * JobService for one-shot location-info downloads scheduled by downloadLocationInfo with a
 * "resolvedId" extra.
 */
@TargetApi(21)
public class DownloadLocationInfoJobService extends JobService {
    /**
     * Maps job id to its parameters and task for as long as the job is running.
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
        Logger.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId);
        String resolvedId = params.getExtras().getString("resolvedId");
        JobItem item = new JobItem();
        item.params = params;
        // Stored before task.start() so the finish listener and onStopJob can find the entry.
        this.items.put(jobId, item);
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request, Host.getInstance().getHostModel().getLocationManager());
        item.task = task;
        task.setName(task.getName() + ", from DownloadLocationInfoJobService");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                Logger.log("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Logger.log("error=" + task.getError());
                }
                task.onFinishSignal.remove(this);
                // A cancelled task is ignored because onStopJob has already removed its entry and
                // the stop ends the job.
                if (!task.isCancelled()) {
                    // An error requests rescheduling through jobFinished; a run without error ends
                    // the job for good.
                    DownloadLocationInfoJobService.this.finishJob(jobId, task.getError() != null);
                }
            }
        });
        Logger.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
        // The job stays active until finishJob calls jobFinished.
        return true;
    }

    @Override
    @MainThread
    public boolean onStopJob(JobParameters params) {
        Logger.log("DownloadLocationInfoJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        JobItem item = this.items.remove(Integer.valueOf(jobId));
        if (!(item == null || item.task == null)) {
            item.task.cancel();
        }
        return false;
    }

    private void finishJob(int jobId, boolean rescheduleNeeded) {
        // Removing the entry before jobFinished means a repeated finish for the same id only logs
        // an error.
        JobItem item = this.items.remove(Integer.valueOf(jobId));
        if (item == null) {
            Logger.error("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
        } else {
            jobFinished(item.params, rescheduleNeeded);
        }
    }
}

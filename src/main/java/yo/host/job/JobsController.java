/*
 * Schedules weather and location-info work with the Android JobScheduler and keeps the set of
 * periodic weather jobs in line with what the notification and widgets need. start() obtains the
 * scheduler, reconciles once, then re-runs validateLocationWeatherJobs whenever the host or widget
 * store signals a change. Validation builds the wanted locationId/requestId keys, cancels pending
 * periodic weather jobs that are no longer wanted, and schedules the missing ones under free ids.
 * The one-shot weather and download methods share the same scheduler. Id 1 is kept for the geo
 * download.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.widget.WidgetInfo;

@TargetApi(21)
public class JobsController {
	/**
	 * This listener and widgetListener react to the two inputs that decide which periodic weather
	 * jobs should exist: the ongoing notification and the widget set.
	 */
	private EventListener ongoingNotificationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Logger.log("onOngoingNotificationSwitch(), b=" + Host.getInstance().isServiceRunning());
			validateLocationWeatherJobs();
		}
	};
	/**
	 * Null until start() runs; every scheduling and lookup method uses it, so start() must come
	 * first.
	 */
	private JobScheduler scheduler;
	private EventListener widgetListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Logger.log("onWidgetInfosChange()");
			validateLocationWeatherJobs();
		}
	};

	/**
	 * 15 minutes in ms; replaced from config on every scheduleLocationUpdate call.
	 */
	private long updateInterval = 900000L;

	public void start() {
		Logger.log("JobsController.start()");
		scheduler = (JobScheduler) Host.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The first validation runs before the listeners are added, so pending jobs are reconciled
		// at once and later changes re-run it.
		validateLocationWeatherJobs();
		HostModel hostModel = Host.getInstance().getHostModel();
		Host.getInstance().changeEvent.add(this.ongoingNotificationListener);
		hostModel.getWidgetStore().onChange.add(this.widgetListener);
	}

	private void validateLocationWeatherJobs() {
		Logger.log("validateLocationWeatherJobs()");
		HostModel hostModel = Host.getInstance().getHostModel();
		Map<String, JobKey> newJobsInput = new HashMap<>();
		boolean isOngoingNotificationEnabled = Host.getInstance().isServiceRunning();
		boolean isWidgetEnabled = Host.getInstance().isWidgetEnabled();
		// When both are enabled the notification wins, e.g. widget on and notification on gives
		// the home jobs source "notification".
		String source = null;
		if (isWidgetEnabled) {
			source = "widget";
		}
		if (isOngoingNotificationEnabled) {
			source = "notification";
		}
		if (isOngoingNotificationEnabled || isWidgetEnabled) {
			JobKey jobKey = new JobKey(Location.ID_HOME, "current", source);
			newJobsInput.put(jobKey.getKey(), jobKey);
			jobKey = new JobKey(Location.ID_HOME, "forecast", source);
			newJobsInput.put(jobKey.getKey(), jobKey);
		}
		// Each widget adds a current job for its normalized location, and layoutType 3 also adds a
		// forecast job; a key already present keeps its first JobKey and source.
		ArrayList<WidgetInfo> widgetInfos = hostModel.getWidgetStore().getWidgets();
		int n = widgetInfos.size();
		for (int i = 0; i < n; i++) {
			WidgetInfo wi = widgetInfos.get(i);
			String locationId = LocationUtil.normalizeId(wi.locationId);
			String jobKeyStr = locationId + "/current";
			JobKey job = newJobsInput.get(jobKeyStr);
			if (job == null) {
				job = new JobKey(locationId, "current", "widget");
				Logger.log("key=" + jobKeyStr);
			} else {
				Logger.log("key=" + jobKeyStr + ", duplicate");
			}
			newJobsInput.put(jobKeyStr, job);
			if (wi.layoutType == 3) {
				jobKeyStr = locationId + "/forecast";
				job = newJobsInput.get(jobKeyStr);
				if (job == null) {
					job = new JobKey(locationId, "forecast", "widget");
					Logger.log("key=" + jobKeyStr);
				} else {
					Logger.log("key=" + jobKeyStr + ", duplicate");
				}
				newJobsInput.put(jobKeyStr, job);
			}
		}
		// Only periodic WeatherJobService jobs are reconciled. A pending job whose key is still
		// wanted is kept and dropped from the input so it is not scheduled twice; any other is
		// cancelled. Source is not part of the key, so a source change alone does not reschedule a
		// job.
		for (JobInfo pendingJob : this.scheduler.getAllPendingJobs()) {
			boolean isWeatherJob = WeatherJobService.class.getName().equals(pendingJob.getService().getClassName()) && pendingJob.isPeriodic();
			if (isWeatherJob) {
				int id = pendingJob.getId();
				PersistableBundle p = pendingJob.getExtras();
				String key = p.getString("locationId") + "/" + p.getString("requestId");
				if (newJobsInput.containsKey(key)) {
					newJobsInput.remove(key);
				} else {
					this.scheduler.cancel(id);
					Logger.log("Job cancelled, id=" + id + ", key=" + key + ", missing in newJobInputs");
				}
			}
		}
		Logger.log("Jobs to schedule count=" + newJobsInput.size());
		// The search starts above 2 and each assigned id is passed forward, e.g. with id 3 pending
		// the next jobs get 4 and then 5 if those are free.
		int jobId = 2;
		for (Map.Entry<String, JobKey> entry : newJobsInput.entrySet()) {
			JobKey jobKey = entry.getValue();
			jobId = findFreeJobId(jobId);
			scheduleLocationUpdate(jobId, jobKey.locationId, jobKey.requestId, jobKey.source);
		}
	}

	// Job id 1 is reserved for the geo-location-info download job.
	private int findFreeJobId(int first) {
		// Probes first+1 through first+1000 and returns the first id with no pending job; throws
		// if all 1000 are taken.
		int jobId = first;
		int n = 1000;
		for (int i = 0; i < n; i++) {
			jobId++;
			if (findPendingJob(jobId) == null) {
				return jobId;
			}
		}
		throw new RuntimeException("Too many jobs tried, n=" + n);
	}

	private void scheduleLocationUpdate(int jobId, String locationId, String requestId, String source) {
		// The configured value is in minutes and is read again on every call, e.g. 15 gives 900000
		// ms.
		this.updateInterval = 60000L * Host.getInstance().getAppController().getLong("job_controller_update_interval_minutes");
		String resolvedId = Host.getInstance().getHostModel().getLocationManager().resolveId(locationId);
		// Without cached LocationInfo for the resolved id nothing is scheduled; because no job is
		// then pending, the next validation tries again.
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info != null) {
			Logger.log("scheduleLocationUpdate(), jobId=" + jobId + ", locationId=" + locationId + ", name=" + info.getName() + ", requestId=" + requestId);
			JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), WeatherJobService.class.getName()));
			// Persisted jobs are kept across device reboots.
			builder.setPersisted(true);
			builder.setPeriodic(this.updateInterval);
			// The job only runs with a network connection.
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			PersistableBundle p = new PersistableBundle();
			// These extras form the locationId/requestId key that validateLocationWeatherJobs
			// rebuilds from pending jobs, and WeatherJobService reads them.
			p.putString("locationId", locationId);
			p.putString("requestId", requestId);
			builder.setExtras(p);
			int errorCode = this.scheduler.schedule(builder.build());
			// schedule returns a positive code on success; zero or below is only logged and the
			// job is not retried here.
			if (errorCode <= 0) {
				Logger.error("JobScheduler.schedule() error", "scheduleOngoingWeatherUpdate(), errorCode=" + errorCode);
			}
		}
	}

	public void updateWeather(String locationId, String requestId, String clientItem) {
		// One-shot weather job; has no period, so validateLocationWeatherJobs never cancels it.
		int jobId = findFreeJobId(2);
		JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), WeatherJobService.class.getName()));
		builder.setPersisted(true);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle p = new PersistableBundle();
		p.putString("locationId", locationId);
		p.putString("requestId", requestId);
		// clientItem is set only on these one-shot jobs, so WeatherJobService reads null for
		// periodic ones.
		p.putString("clientItem", clientItem);
		builder.setExtras(p);
		int errorCode = this.scheduler.schedule(builder.build());
		if (errorCode <= 0) {
			Logger.error("JobScheduler.schedule() error", "updateWeather(), errorCode=" + errorCode);
		}
	}

	public void downloadLocationInfo(String resolvedId) {
		// This one-shot job is handled by DownloadLocationInfoJobService, which asks for a
		// reschedule when its task reports an error.
		int jobId = findFreeJobId(2);
		JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), DownloadLocationInfoJobService.class.getName()));
		builder.setPersisted(true);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle p = new PersistableBundle();
		p.putString("resolvedId", resolvedId);
		builder.setExtras(p);
		int errorCode = this.scheduler.schedule(builder.build());
		if (errorCode <= 0) {
			Logger.error("JobScheduler.schedule() error", "downloadLocationInfo(), errorCode=" + errorCode);
		}
	}

	public void downloadGeoLocationInfo(double lat, double lon) {
		// Because the id is fixed at 1, at most one geo download can be pending; an older pending
		// request holding stale coordinates is cancelled before the new one is scheduled.
		if (findPendingJob(1) != null) {
			this.scheduler.cancel(1);
			Logger.log("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + lat + ", lon=" + lon);
		}
		JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(Host.getInstance().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
		builder.setPersisted(true);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle p = new PersistableBundle();
		p.putDouble("latitude", lat);
		p.putDouble("longitude", lon);
		builder.setExtras(p);
		int errorCode = this.scheduler.schedule(builder.build());
		if (errorCode <= 0) {
			Logger.error("JobScheduler.schedule() error", "downloadGeoLocationInfo(), errorCode=" + errorCode);
		}
	}

	public void cancelGeoLocationInfoDownload() {
		if (findPendingJob(1) != null) {
			this.scheduler.cancel(1);
			Logger.log("Pending geo-location-info-download job cancelled");
		}
	}

	public boolean isGeoLocationInfoDownloadPending() {
		return findPendingJob(1) != null;
	}

	private JobInfo findPendingJob(int jobId) {
		int index;
		// Before Android N there is no getPendingJob, so the pending list is scanned for a
		// matching id; both paths return null when none matches.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			index = 0;
			while (true) {
				List<JobInfo> jobs = this.scheduler.getAllPendingJobs();
				while (index < jobs.size()) {
					JobInfo jobInfo = jobs.get(index);
					if (jobInfo.getId() == jobId) {
						return jobInfo;
					}
					index++;
				}
				return null;
			}
		} else {
			return this.scheduler.getPendingJob(jobId);
		}
	}

	/**
	 * getKey builds the locationId/requestId form, which is also built from pending job extras, so
	 * wanted and scheduled jobs compare by this key.
	 */
	private static class JobKey {
		public String locationId;
		public String requestId;
		public String source;

		public JobKey(String locationId, String requestId, String source) {
			this.locationId = locationId;
			this.requestId = requestId;
			this.source = source;
		}

		public String getKey() {
			return this.locationId + "/" + this.requestId;
		}
	}
}

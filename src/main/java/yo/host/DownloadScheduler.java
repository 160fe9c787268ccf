/*
 * Decides whether download work may be scheduled by combining the activity lifecycle state,
 * whether the ongoing notification service is running, and a remote-config flag. register() needs
 * the Host singleton and its lifecycle tracker to exist. After that, every lifecycle state event
 * is re-broadcast through changeEvent so listeners can call shouldScheduleDownloads() again.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

public class DownloadScheduler {

	private EventListener activateListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			DownloadScheduler.this.changeEvent.dispatch(null);
		}
	};
	private EventListener noopListener = new EventListener() {
		@Override
		public void onEvent(Event e) {

		}
	};

	/**
	 * Dispatched with a null payload on each lifecycle state event once register() has run.
	 */
	public EventDispatcher changeEvent = new EventDispatcher();

	public void register() {
		Host.getInstance().getLifecycleCallbacks().stateEvent.add(activateListener);
		Host.getInstance().changeEvent.add(noopListener);
	}

	/**
	 * Whether it is the right time to schedule downloads
	 */
	public boolean shouldScheduleDownloads() {
		RemoteConfigController controller = Host.getInstance().getAppController();
		DownloadScheduler scheduler = Host.getInstance().getDownloadScheduler();
		// By default scheduling is allowed when either condition holds; when the remote flag is
		// set, the service condition is dropped. E.g. service running but isForegroundService()
		// false gives true by default and false with the flag set.
		boolean result = scheduler.isForegroundService() || Host.getInstance().isServiceRunning();
		if (controller.getBoolean("schedule_downloads_when_foreground_service")) {
			result = scheduler.isForegroundService();
		}
		return result;
	}

	public boolean isForegroundService() {
		return Host.getInstance().getLifecycleCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND;
	}
}

/*
 * Asynchronous task that gets a LocationInfo from its GeoLocationMonitor host and must start on
 * the engine's main thread. If the host already has a LocationInfo, the task finishes at once
 * without registering. Otherwise it starts a timeout timer that finishes it with a "timeout" error
 * and registers with the host, which ends it through onLocationDetectionFinish. doFinish stops the
 * timer and unregisters on that path.
 */
package yo.lib.model.location.geo;

import android.location.Location;
import android.os.Handler;

import rs.lib.Logger;
import rs.lib.Engine;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task {

	/**
	 * Milliseconds before the task fails with a timeout error.
	 */
	public long timeoutMs = 10000;
	
	public LocationInfo locationInfo;
	
	private Timer myTimeoutTimer;
	
	private GeoLocationMonitor myHost;
	
	/**
	 * Set when the task finished from the host's cached info, so doFinish knows there is no timer
	 * or registration to undo.
	 */
	private boolean myIsFastFinish;
	
	private boolean myIsTestingDelay;
	
	public GeoLocationRequestTask(GeoLocationMonitor host) {
		myHost = host;
	}
	
	@Override
	protected void doStart() {
		if (Engine.getInstance().mainThread.getThread() != Thread.currentThread()) {
			throw new RuntimeException("Not a main thread");
		}
		
		if (GeoLocationMonitor.TRACE) Logger.log("LocationRequestTask.doStart()");
		
		if (myIsTestingDelay) {
			// A zero delay still posts the work to the handler's queue, so the result arrives
			// after doStart has returned.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					performAfterStart();
				}
			}, 0);
		}
		else {
			performAfterStart();
		}
		
	}
	
	private void performAfterStart() {
		if (myHost.getLocationInfo() != null) {
			locationInfo = myHost.getLocationInfo();
			myIsFastFinish = true;
			done();
		}
		else {
			// Started before registering, so a host that never reports still makes the task end
			// once timeoutMs passes.
			myTimeoutTimer = new Timer(timeoutMs, 1);
			myTimeoutTimer.onTick.add(myTimeoutTimerListener);
			myTimeoutTimer.start();
			myHost.onLocationRequestTaskStart(this);
		}

	}
	
	@Override
	protected void doFinish(TaskEvent r) {
		super.doFinish(r);
		// Fast-finished tasks never registered with the host, so they must not call
		// onLocationRequestTaskFinish.
		if (!myIsFastFinish) {
			if (myTimeoutTimer != null) {
				myTimeoutTimer.onTick.remove(myTimeoutTimerListener);
				myTimeoutTimer.stop();
				myTimeoutTimer = null;
			}
			myHost.onLocationRequestTaskFinish(this);
		}
	}
	
	private EventListener myTimeoutTimerListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (GeoLocationMonitor.TRACE) Logger.log("GeoLocationMonitor.onTimeOut()");
			RsError error = new RsError("Error", "timeout");
			errorFinish(error);
		}
		
	};

	/**
	 * Only traces the received coordinates; it neither stores them nor finishes the task.
	 */
	public void onLocationCoordinatesReceived(Location location) {
		if (GeoLocationMonitor.TRACE) {
			Logger.log("LocationRequestTask.onLocationUpdate()");
			Logger.log("location: " + (location == null ? "null" : (location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy())));
		}
		
	}

	public void onLocationDetectionFinish(Location androidLocation,
			LocationInfo locationInfo, RsError error) {
		// An error takes priority: locationInfo is left as it was and the task ends through
		// errorFinish.
		if (error != null) {
			this.errorFinish(error);
		}
		else {
			this.locationInfo = locationInfo;
			this.done();
		}
		
	}

	public void setTestingDelay(boolean value) {
		myIsTestingDelay = value;
	}



}

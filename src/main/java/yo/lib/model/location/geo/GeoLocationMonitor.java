/*
 * Abstract base for geo location monitors, holding the latest Android Location and LocationInfo
 * for subclasses to fill in. Two things drive watching: GeoLocationRequestTask instances register
 * on start and unregister on finish, and requestWatching/releaseWatching keep a counter of
 * explicit watchers. After each change the subclass's updateWatching() decides whether location
 * updates should run.
 */
package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.EventDispatcher;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

public abstract class GeoLocationMonitor {
	public static boolean TRACE = false;
	public static boolean DEBUG_MOCK_LOCATIONS = false;
	
	public static boolean DEBUG_LOCATION = false;
	public static double debugLatitude = 0;
	public static double debugLongitude = 0;

	protected LocationManager myLocationManager;
	protected Context myContext;
	
	protected Location myAndroidLocation;
	public EventDispatcher onLastGeoLocationChange = new EventDispatcher();
	protected LocationInfo myLocationInfo = null;
	/**
	 * Tasks still waiting for a result; GeoLocationRequestTask adds itself only when it has no
	 * ready LocationInfo.
	 */
	protected ArrayList<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList<GeoLocationRequestTask>();
	
	protected boolean myIsDisposed;
	
	/**
	 * Each requestWatching must be matched by one releaseWatching.
	 */
	protected int myWatchingRequestCount = 0;
	
	public GeoLocationMonitor(LocationManager locationManager, Context context) {
		myLocationManager = locationManager;
		myContext = context;
	}
	
	public void dispose() {
		myIsDisposed = true;
	}
	
	public void onLocationRequestTaskStart(GeoLocationRequestTask task) {
		myLocationRequestTasks.add(task);
		updateWatching();
	}
	
	public void onLocationRequestTaskFinish(GeoLocationRequestTask task) {
		myLocationRequestTasks.remove(task);
		updateWatching(); 
	}
	
	
	public void requestWatching() {
		myWatchingRequestCount++;
		updateWatching();
	}
	
	public void releaseWatching() {
		// An unmatched release only logs a warning, so the count never drops below zero.
		if (myWatchingRequestCount == 0) {
			Logger.warning("myMonitoringRequestCount is 0");
		}
		else {
			myWatchingRequestCount--;
			updateWatching();
		}
	}
	
	protected abstract void updateWatching();
	
	/**
	 * Delegates to doLocationInfoKnown, which does nothing here; subclasses override it.
	 */
	public void locationInfoKnown(double latitude, double longitude, LocationInfo locationInfo) {
		doLocationInfoKnown(latitude, longitude, locationInfo);
	}
	
	protected void doLocationInfoKnown(double latitude, double longitude, LocationInfo locationInfo) {
		
	}

	public Location getAndroidLocation() {
		return myAndroidLocation;
	}
	
	public LocationInfo getLocationInfo() {
		return myLocationInfo;
	}
	
}

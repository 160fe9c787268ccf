/*
 * Holds the location and moment currently shown and dispatches a MomentChangeEvent on every
 * change, alongside an int cache that is cleared whenever the moment is reset. After update
 * receives a non-live moment, a 60-second timer resets the moment. After update receives a
 * location other than home, a 2-minute timer switches back to the home location and its time zone.
 * Each update restarts the relevant timer, so the countdown runs from the latest update.
 */
package yo.host.load;

import android.util.SparseIntArray;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.util.ObjectUtil;
import rs.lib.util.Timer;

import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationTimeTracker {
	private String locationId = null;
	private Moment moment;
	private Timer delayTimer;
	private Timer homeTimer;
	private SparseIntArray valueCache;

	public EventDispatcher changeEvent = new EventDispatcher();
	
	private EventListener resetListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			valueCache.clear();
			moment.reset();
			notifyChanged();
		}
	};
	
	// switches back to the home location when it is not selected
	private EventListener homeLocationListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Nothing to do when home is already selected.
			if (ObjectUtil.equal(locationId, Location.ID_HOME)) return;
			
			locationId = Location.ID_HOME;
			LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
			// The info collection is looked up by the id the location manager resolves for home,
			// and the time zone comes from that info.
			String resolvedId = lm.resolveId(locationId);
			LocationInfo home = LocationInfoCollection.geti().get(resolvedId);

			valueCache.clear();
			moment.setTimeZone(home.getTimeZone());
			moment.reset();
			notifyChanged();
		}
	};

	public LocationTimeTracker () {
		moment = new Moment();
		valueCache = new SparseIntArray();
		locationId = Location.ID_HOME;

		delayTimer = new Timer(60 * 1000, 1);
		delayTimer.onTick.add(resetListener);

		homeTimer = new Timer(2 * 60 * 1000, 1);
		homeTimer.onTick.add(homeLocationListener);
	}
	
	public void update(String locationId, Moment moment) {
		this.locationId = locationId;
		// this.moment stays the same instance that listeners hold; set is called on it with the
		// argument.
		this.moment.set(moment);
		notifyChanged();
		boolean nonLiveMoment = !moment.isLive();
		// For example, a non-live update followed 30 s later by another moves the reset to 60 s
		// after the second, and a live update cancels the pending reset.
		if (nonLiveMoment) {
			delayTimer.reset();
			delayTimer.start();
		} else if (delayTimer.isRunning()) {
			delayTimer.stop();
		}
		boolean isNotHome = !ObjectUtil.equal(locationId, Location.ID_HOME);
		if (isNotHome) {
			homeTimer.reset();
			homeTimer.start();
		} else if (homeTimer.isRunning()) {
			homeTimer.stop();
		}
	}

	private void notifyChanged() {
		MomentChangeEvent e = new MomentChangeEvent(locationId, moment);
		changeEvent.dispatch(e);
	}

	public String getLocationId() {
		return locationId;
	}

	public Moment getMoment() {
		return moment;
	}

	public int getCachedValue(int id) {
		// Ids never stored read as 0.
		return valueCache.get(id, 0);
	}

	public void putCachedValue(int id, int value) {
		valueCache.put(id, value);
	}

}

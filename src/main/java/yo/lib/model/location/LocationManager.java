/*
 * Keeps the app's location state: the home and selected location ids, whether device geo-location
 * drives the home, the last geo-detected and IP-detected locations, and an ordered recents list
 * whose favorites stay at its head. Mutating methods do not notify directly. They set flags on a
 * pending LocationManagerDelta obtained through requestDelta(), and apply() later hands that delta
 * to onChange listeners on the main thread. The literal home id is turned into a concrete id by
 * resolveId, which recents, provider lookups and weather requests all go through. State is saved
 * and restored as JSON in two parts, recents and favorites.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.thread.Dispatcher;
import rs.lib.util.ObjectUtil;
import rs.lib.util.ThrowableUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LocationManager {
	private static final String LOG_TAG = "LocationManager";
	/**
	 * Upper bound for recents: purgeOldRecents trims past it, and readRecentLocationsJson examines
	 * at most this many entries.
	 */
	public static final int MAX_RECENTS_SIZE = 30;
	/**
	 * The landscape an automatically detected location gets.
	 */
	public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
	
	private Context myContext;
	/**
	 * Pending change flags, null when nothing is waiting to be reported; apply() takes it and
	 * clears it.
	 */
	private LocationManagerDelta myDelta;
	private GeoLocationMonitor myGeoLocationMonitor;
	private GeoLocationInfo myGeoLocationInfo;
	private IpLocationInfo myIpLocationInfo;
	/**
	 * Runs when the monitor reports a new geo location. The home is only marked changed while
	 * geo-location is enabled, but apply() is called either way, so any other pending change is
	 * also dispatched.
	 */
	private EventListener onLastGeoLocationChange = new EventListener() {
		public void onEvent(Event event) {
			if(myIsGeoLocationEnabled) requestDelta().home = true;
			apply();
		}	
	};
	private ServerLocationInfoLoadTask myIpLocationDetectTask;
	/**
	 * Completion handler for the task started by startIpLocationDetectTask. It unhooks itself and
	 * clears the task reference first, so isIpLocationDetectTaskPending reports false from then
	 * on, even after an error.
	 */
	private EventListener onIpLocationDetectFinish = new EventListener() {
		public void onEvent(Event event) {
			TaskEvent taskEvent = (TaskEvent)event;
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)taskEvent.getTask();
			task.onFinishSignal.remove(onIpLocationDetectFinish);
			myIpLocationDetectTask = null;
			LocationInfo info = task.getInfo();
			// On error no IpLocationInfo is created, so resolveId keeps falling back past it and a
			// new detection may be started.
			if (task.getError() != null) {
				Logger.error("ipLocationDetect task error...\n" + task.getError() + ", url=" + task.getUrl());
				return;
			}
			// Detection is only started while no IP info exists, so finding one here means the
			// state changed in between; the log buffer is attached to the exception.
			if (myIpLocationInfo != null) {
				throw new IllegalStateException("IpLocation is not null, log...\n" + Logger.logBuffer);
			}
			myIpLocationInfo = new IpLocationInfo();
			myIpLocationInfo.setLocationId(info.getServerInfo().getId());
			Logger.log("ip location detected...\n" + info);
			info.setLandscapeId(DEFAULT_LANDSCAPE_ID);
			info.setIsAutoDetected(true);
			info.apply();
			// invalidate() only marks the whole state changed; listeners hear of it at the next
			// apply().
			invalidate();
		}
	};
	
	private boolean myIsGeoLocationEnabled = false;
	/**
	 * Concrete home location id set by the user or by detection; may be null.
	 */
	private String myHomeId;

	/**
	 * Selected id as given, possibly the literal home id, so a selected home follows whatever
	 * resolveId returns later.
	 */
	private String mySelectedId;

	public EventDispatcher onChange = new EventDispatcher();
	/**
	 * Dispatched directly from setFavoriteLocation, not through the delta and apply() like
	 * onChange.
	 */
	public EventDispatcher onRecentMoved = new EventDispatcher();
	
	private boolean myIsMonitoringGeoLocation = false;
	
	/**
	 * Ordered recents where every favorite precedes every non-favorite.
	 * findLastFavoriteLocationIndex relies on this by stopping at the first non-favorite.
	 */
	private List<String> myRecentLocations = new ArrayList<>();
	/**
	 * Favorite flag per recent id. Each id in the list is expected to have an entry here, because
	 * lookups dereference the result without a null check.
	 */
	private Map<String, RecentLocation> myRecentLocationMap = new HashMap<>();
	
	
	public LocationManager(Context context) {
		myContext = context;
        myGeoLocationInfo = new GeoLocationInfo();
	}

	/**
	 * Must run on the main thread. The listener is removed before the monitor is disposed, and geo
	 * info is dropped together with the monitor.
	 */
	public void dispose () {
		if (Thread.currentThread() != Engine.getInstance().mainThread.getThread ()) throw new RuntimeException("Not main thread");
		if (myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
			myIsMonitoringGeoLocation = false;
		}
		if (myGeoLocationMonitor != null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
			myGeoLocationInfo = null;
		}
		if (myIpLocationDetectTask != null) {
			myIpLocationDetectTask.cancel();
			myIpLocationDetectTask = null;
		}
	}
		
	public void setGeoLocationMonitor(GeoLocationMonitor monitor) {
		myGeoLocationMonitor = monitor;
	}
	
	public void start () {
		// When geo-location is enabled, setGeoLocationMonitor must be called before this, because
		// watching is started through the monitor.
		updateGeoLocationWatching();
	}
	
	/**
	 * Acts only when the enabled flag and the current watching state differ, so repeated calls are
	 * no-ops. Each requestWatching is paired with a later releaseWatching, and the listener is
	 * added and removed at the same points.
	 */
	private void updateGeoLocationWatching() {
		boolean isOn = myIsGeoLocationEnabled;
		if (myIsMonitoringGeoLocation == isOn) return;
		myIsMonitoringGeoLocation = isOn;
		if (!isOn) {
			myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
			myGeoLocationMonitor.releaseWatching();
		}
		else {
			myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
			myGeoLocationMonitor.requestWatching();
		}
	}
	
	/**
	 * Locale.US keeps the decimal separator a dot in any device locale; with five decimals,
	 * 12.3456789 gives "12.34568".
	 */
	public static String formatEarthCoordinate(double c) {
		return String.format(Locale.US, "%.5f", c);
	}
	
	/**
	 * Inserts the ids at the head in the given order, all marked favorite, which keeps the
	 * favorites block at the front. No delta flag is set here.
	 */
	public synchronized void putToRecents(List<String> locationIds) {
		Logger.logFormatted(LOG_TAG, "putToRecents: %d", locationIds.size());
		myRecentLocations.addAll(0, locationIds);
		for (String id: locationIds) {
			myRecentLocationMap.put(id, new RecentLocation(true));
		}
	}

	/**
	 * Drops entries from the tail until the size is at most MAX_RECENTS_SIZE, but stops at a
	 * favorite. Since favorites form the head, a favorite at the tail means every entry is a
	 * favorite and nothing is removed. Example: 31 entries with 5 favorites lose the last one,
	 * while 31 favorites lose none.
	 */
	private void purgeOldRecents() {
		while(myRecentLocations.size() > MAX_RECENTS_SIZE) {
			String id = myRecentLocations.get(myRecentLocations.size() - 1);
			RecentLocation recentLocation = myRecentLocationMap.get(id);
			if (recentLocation.isFavorite) break;
			myRecentLocations.remove(myRecentLocations.size() - 1);
			Logger.logFormatted(LOG_TAG, "removeOldRecents: removing %s", id);
		}
	}

    @Nullable
	public synchronized String getRecentLocation() {
		// Returns the first entry, which is a favorite whenever any favorite exists, not
		// necessarily the last location visited.
		return myRecentLocations.isEmpty() ? null : myRecentLocations.get(0);
	}

	public boolean isFavorite (String id) {
		// Expects the id to be in the recents map, since the lookup result is dereferenced
		// directly.
		return myRecentLocationMap.get(id).isFavorite;
	}
	
	public synchronized void clearRecents() {
		// Clears both structures together so they stay in step, and marks the whole state changed.
		myRecentLocations.clear();
		myRecentLocationMap.clear();
		invalidate();
	}

	public synchronized String getSelectedId() {
		return mySelectedId;
	}
	
	public synchronized void selectLocation(String id) {
		selectLocation(id, false);
	}
	
	/**
	 * Returns early for the same id, and then no delta flag is set. The resolved id, not the
	 * literal home id, goes into recents. Debug builds throw on the home id, while release builds
	 * log it and continue. With skipRecent the recents are untouched, but the selection flag is
	 * still set.
	 */
	public synchronized void selectLocation(String id, boolean skipRecent) {
		Logger.logFormatted(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecent);
		if(ObjectUtil.equal(mySelectedId, id)) return;
		mySelectedId = id;
		String normId = resolveId(mySelectedId);
		if (normId != null && !skipRecent) {
			if(Location.ID_HOME.equals(id)) {
				if(Logger.isDebug) {
					throw new RuntimeException("Home location not allowed in recents");
				}
				Logger.error("Home location not allowed in recents", ThrowableUtil.getStackTrace(new Exception()));
			}
			putToRecents(normId);
			purgeOldRecents();
		}
		requestDelta().selection = true;
	}

	/**
	 * Inserts the id just after the favorites block, or moves it there, making it the newest
	 * non-favorite; a favorite already present stays where it is. Example: in [F1*, F2*, A, B],
	 * adding B gives [F1*, F2*, B, A], and adding a new C gives [F1*, F2*, C, A, B]. Empty ids
	 * throw only in debug builds.
	 */
	private synchronized void putToRecents(String locationId) {
		Logger.logFormatted(LOG_TAG, "putToRecents: %s", locationId);
		if (TextUtils.isEmpty(locationId)) {
			if (Logger.isDebug) {
				throw new RuntimeException("locationId can't be null or empty");
			} else {
				Logger.logSevere("locationId can't be null or empty");
			}
		}

		if(Location.ID_HOME.equals(locationId)) {
			if(Logger.isDebug) {
				throw new RuntimeException("Home location not allowed in recents");
			}
			Logger.error("Home location not allowed in recents", ThrowableUtil.getStackTrace(new Exception()));
			// In release builds the home id is replaced by its resolved concrete id, so the
			// literal home id does not enter the list.
			locationId = resolveId(locationId);
		}
		boolean existing = myRecentLocationMap.containsKey(locationId);
		if (existing) {
			RecentLocation recentLocation = myRecentLocationMap.get(locationId);
			if (recentLocation.isFavorite) {
				return;
			}
			myRecentLocations.remove(locationId);
		}

		int favIndex = findLastFavoriteLocationIndex();
		int insertIndex = favIndex >= 0 ? favIndex + 1 : 0;
		myRecentLocations.add(insertIndex, locationId);
		// An existing entry keeps its RecentLocation; a new one starts as a non-favorite.
		if (!existing) {
			myRecentLocationMap.put(locationId, new RecentLocation());
		}
	}

	/**
	 * Matches the id exactly, with no resolution. The selection is left alone even if it is the
	 * removed id, and only the recents flag is raised.
	 */
	public synchronized void removeRecent (String id) {
		Logger.logFormatted(LOG_TAG, "removeRecent: %s", id);
		myRecentLocations.remove(id);
		myRecentLocationMap.remove(id);
		requestDelta().recents = true;
	}

	/**
	 * The home id throws in every build. Changing the flag moves the id to just after the
	 * favorites that remain, so a newly favored id becomes the last favorite and an unfavored one
	 * becomes the first non-favorite. Example: favoring C in [A*, B, C] gives [A*, C*, B] and
	 * RecentMoved(2, 1). Unfavoring A in [A*, C*, B] gives [C*, A, B] and RecentMoved(0, 1).
	 */
	public synchronized void setFavoriteLocation(String id, boolean isFavorite) {
		Logger.logFormatted(LOG_TAG, "setFavoriteLocation: %s, %b", id, isFavorite);
		if(Location.ID_HOME.equals(id)) {
			throw new RuntimeException("Home location not allowed in favorites");
		}
		id = resolveId(id);
		if (TextUtils.isEmpty(id)) {
			if (Logger.isDebug) {
				throw new RuntimeException("locationId can't be null or empty");
			} else {
				Logger.logSevere("locationId can't be null or empty");
			}
		}
		// An id must already be in the recents before its favorite flag can be changed.
		if (!myRecentLocationMap.containsKey(id)) {
			throw new RuntimeException("unknown location id"+id);
		}
		RecentLocation location = myRecentLocationMap.get(id);
		if (location.isFavorite == isFavorite) return;
		location.isFavorite = isFavorite;
		int from = myRecentLocations.indexOf(id);
		myRecentLocations.remove(id);
        // The index is computed after removal, so "to" is the position in the final list while
        // "from" is the position before the move.
        int favIndex = findLastFavoriteLocationIndex();
        int insertIndex = favIndex >= 0 ? favIndex + 1 : 0;
		myRecentLocations.add(insertIndex, id);
		onRecentMoved.dispatch(new RecentMoved(from, insertIndex));
		// Marks the selection as changed, not the recents.
		requestDelta().selection = true;
	}

    /**
     * Returns -1 when the list is empty or its first entry is not a favorite. The scan ends at the
     * first non-favorite, so the result is only right while favorites form a prefix.
     */
    private int findLastFavoriteLocationIndex() {
        int size = myRecentLocations.size();
        String locationId;
        int favIndex = -1;
        for (int i = 0; i < size; i++) {
            locationId = myRecentLocations.get(i);
            boolean isFav = myRecentLocationMap.get(locationId).isFavorite;
            if (!isFav) break;
            favIndex = i;
        }
        return favIndex;
    }

    /**
     * Event carrying the old and new list positions of an entry whose favorite flag changed; its
     * type is "change".
     */
    public static class RecentMoved extends Event {
		public int from;
		public int to;

		public RecentMoved(int from, int to) {
			super("change");
			this.from = from;
			this.to = to;
		}
	}
	
	public synchronized void readRecentLocationsJson(JSONObject o) throws JSONException {
		readRecentLocationsJson(o, false);
	}

	/**
	 * Replaces the list object, so a reference obtained earlier from getRecentLocations no longer
	 * reflects it; map entries are overwritten only for the ids read. At most MAX_RECENTS_SIZE
	 * array slots are examined, counting skipped non-object slots, and ids are normalized before
	 * storing. The stored order is taken as is.
	 */
	public synchronized void readRecentLocationsJson(JSONObject o, boolean allFavorites) throws JSONException {
		if (o == null) return;
		JSONArray array = JsonUtil.toArray(o.get("location"));
		int size = array.length();
		size = Math.min(size, MAX_RECENTS_SIZE);
		myRecentLocations = new ArrayList<>();
		Logger.logFormatted(LOG_TAG, "readRecentLocationsJson: %d", size);
		for (int i = 0; i < size; i++) {
			Object ob = array.get(i);
			if (!(ob instanceof JSONObject)) {
				Logger.error("LocationManager.readRecentLocationsJson()", "ob=" + ob);
				continue;
			}
			JSONObject locationObject = array.getJSONObject(i);
			String id = JsonUtil.getString(locationObject, "id");
			boolean isFavorite = JsonUtil.getBoolean(locationObject, "isFavorite", false);
			// Forcing every entry to be a favorite also satisfies the favorites-first order
			// whatever the input order.
			if(allFavorites) isFavorite = true;
			id = LocationUtil.normalizeId(id);
			myRecentLocations.add(id);
			myRecentLocationMap.put(id, new RecentLocation(isFavorite));
		}
		myDelta = requestDelta();
		myDelta.all = true;
	}
	
	/**
	 * Resets home and selection first, so absent keys leave them null. The home must be set before
	 * the selection, because an unknown selected id falls back to the new home and a selected
	 * literal home id resolves through it. Since myHomeId is null when setHomeId runs here, no old
	 * home is pushed to recents.
	 */
	public synchronized void readFavoriteLocationsJson(JSONObject o) throws JSONException {
		if (o == null) return;
		myHomeId = null;
		mySelectedId = null;
		myIsGeoLocationEnabled = JsonUtil.getBoolean(o, "geoLocationEnabled", false);
		JSONObject geoCurrentJson = o.has("geoLocation") ? o.getJSONObject("geoLocation") : null;
		JSONObject geoJson = o.has("lastGeoLocation") ? o.getJSONObject("lastGeoLocation") : null;
		// Geo info is only read when at least one of the two geo keys exists.
		if (geoCurrentJson != null || geoJson != null) {
            myGeoLocationInfo.readJson(geoCurrentJson, geoJson);
            myGeoLocationInfo.apply();
		}
		if (o.has("ipLocation")) {
			JSONObject ipLocationJson = o.getJSONObject("ipLocation");
			// Existing IP info is reused and overwritten from the JSON.
			if (myIpLocationInfo == null) {
				myIpLocationInfo = new IpLocationInfo();
			}
			myIpLocationInfo.readJson(ipLocationJson);
		}

		String homeId = JsonUtil.getString(o, "homeLocationId");
		if (homeId != null) {
			if (LocationInfoCollection.geti().get(homeId) != null) {
				setHomeId(homeId);
			}
			else {
				Logger.error("home not found in LocationInfoCollection, homeId=" + homeId);
			}
		}

		String selectedId = JsonUtil.getString(o, "selectedId");
		if (selectedId != null) {
			String resolvedId = resolveId(selectedId);
			if (LocationInfoCollection.geti().get(resolvedId) != null) {
				// The unresolved id is kept, so a stored home selection stays tied to the home
				// rather than to its current concrete id.
				mySelectedId = selectedId;
			}
			else {
				Logger.error("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedId);
				mySelectedId = myHomeId;
			}
		}

		myDelta = requestDelta();
		myDelta.all = true;
	}
	
	/**
	 * Writes each recent in order as an object with "id", plus "isFavorite": true only for
	 * favorites; the reader defaults a missing flag to false, so both kinds round-trip. Every
	 * listed id must exist in LocationInfoCollection, or writing throws.
	 */
	public synchronized void writeRecentLocationsJson (JSONObject o) {
		Logger.logFormatted(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
		JSONArray array = new JSONArray();
		JsonUtil.putArray(o, "location", array);
		for (int i = 0; i < myRecentLocations.size(); i++) {
			String locationId = myRecentLocations.get(i);
			RecentLocation info = myRecentLocationMap.get(locationId);
			LocationInfo location = LocationInfoCollection.geti().get(locationId);
			if (location == null) {
				throw new RuntimeException("location info is null for "+locationId);
			}
			JSONObject locationObject = new JSONObject();
			JsonUtil.put(locationObject, "id", locationId);
			if (info.isFavorite) {
				JsonUtil.putBoolean(locationObject, "isFavorite", true);
			}
			try {
				array.put(array.length(), locationObject);
			}
			catch(JSONException de) {
				// do nothing
			}
		}
	}
	
	/**
	 * Geo info is written under "geoLocation" only. "ipLocation" is omitted when no IP location is
	 * known, and readFavoriteLocationsJson then leaves its IP info as it was.
	 */
	public synchronized void writeFavoriteLocationsJson(JSONObject o) {
		JsonUtil.putBoolean(o, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.put(o, "homeLocationId", myHomeId);
		JsonUtil.put(o, "selectedId", mySelectedId);
		JSONObject geoJson = new JSONObject();
		myGeoLocationInfo.writeJson(geoJson);
		JsonUtil.putObject(o, "geoLocation", geoJson);
		if(myIpLocationInfo != null) {
			JSONObject ipLocationJson = new JSONObject();
			myIpLocationInfo.writeJson(ipLocationJson);
			JsonUtil.putObject(o, "ipLocation", ipLocationJson);
		}
	}
	
	public synchronized GeoLocationInfo getGeoLocationInfo () {
		return myGeoLocationInfo;
	}

	public synchronized IpLocationInfo getIpLocationInfo () {
		return myIpLocationInfo;
	}
	
	/**
	 * For the literal home id the order of precedence is: the last geo location id when
	 * geo-location is enabled and an id is known, then the stored home id, then the IP location's
	 * id, then a fixed default id. Example: with geo enabled, no geo id yet and home "H", the
	 * result is "H". Other ids are only normalized, and null gives null.
	 */
	public synchronized String resolveId(String id) {
		if (id == null) return null;

		if (Location.ID_HOME.equals(id)) {
			// The resolved home means the real home location id, where the home icon refers,
			// so it may be different from "home"

			// use the last geo location id when location detection is enabled and it is known
			if(myIsGeoLocationEnabled) {
				String lastGeoId = myGeoLocationInfo.getLocationId();
				if (lastGeoId != null) return lastGeoId;
			}

			if(myHomeId != null) {
				return myHomeId;
			}
			// Once IP info exists its id is returned as is, even if null, and the fixed default is
			// not reached.
			if(myIpLocationInfo != null) {
				return myIpLocationInfo.getLocationId();
			}
			else {
				// default location id
				return "2640729";
			}
		}
		
		return LocationUtil.normalizeId(id);
	}

	public synchronized String resolveHomeId() {
		return resolveId(Location.ID_HOME);
	}

	/**
	 * Can return null id
     */
	public synchronized String getHomeId () {
		return myHomeId;
	}
	
	public synchronized void setHomeId(String homeId) {
		setHomeId(homeId, false);
	}
	
	/**
	 * The same id is a no-op, and a null id is logged but still stored. The replaced home goes
	 * into recents only when both the old and new ids are set, so the first assignment and
	 * clearing the home add nothing there.
	 */
	public synchronized void setHomeId(String homeId, boolean notifyChange) {
		
		if(ObjectUtil.equal(myHomeId, homeId)) return;
		
		if(homeId == null) Logger.error("setHomeId(), myHomeId is null");
		
		String oldHomeId = myHomeId;
		myHomeId = homeId;

		if (myHomeId != null && oldHomeId != null) {
			putToRecents(oldHomeId);
		}

		requestDelta().home = true;
	}
	
	public synchronized String getLastGeoLocationId () {
		return myGeoLocationInfo.getLocationId();
	}

	/**
	 * The flag is changed under the lock, while the monitor is started or stopped outside it.
	 */
	public void setGeoLocationEnabled(boolean value) {
		synchronized (this) {
			if(myIsGeoLocationEnabled == value) return;
			myIsGeoLocationEnabled = value;
			requestDelta().home = true;
		}
		updateGeoLocationWatching();
	}

	public synchronized boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

    /**
     * Swaps the pending delta out under the lock, so later changes start a fresh delta, then posts
     * its dispatch to the main thread. Returns false when nothing was pending.
     */
    public boolean apply() {
		final LocationManagerDelta delta;
		Dispatcher dispatcher = Engine.getInstance().mainThread;
		synchronized (this) {
			if (myDelta == null) {
				return false;
			}
			delta = myDelta;
			myDelta = null;
		}
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				dispatchOnChange(delta);
			}
		});
		return true;
	}
	
	private void dispatchOnChange(LocationManagerDelta delta) {
		DataEvent event = new DataEvent("change", delta);
		onChange.dispatch(event);
	}
	
	/**
	 * A null info clears the home, which setHomeId logs. The literal home id is selected without
	 * touching recents, so the selection follows whatever home is then set.
	 */
	public void addFirstAutoDetectedLocation(LocationInfo info) {
		String locationId = null;
		if (info != null) {
			info.setIsAutoDetected(true);
			locationId = info.getId();
			info.setLandscapeId(DEFAULT_LANDSCAPE_ID);
		}
		selectLocation(Location.ID_HOME, true);
		setHomeId(locationId);
	}
	
	/**
	 * Does the same as addFirstAutoDetectedLocation but leaves the info's flags and landscape
	 * unchanged, and requires a non-null info.
	 */
	public void selectHomeLocation(LocationInfo info) {
		String locationId = info.getId();
		selectLocation(Location.ID_HOME, true);
		setHomeId(locationId);
	}
	
	/**
	 * Creates the pending delta on first use; flags set on it accumulate until apply() takes it.
	 */
	public synchronized LocationManagerDelta requestDelta() {
		if(myDelta == null) {
			myDelta = new LocationManagerDelta();
		}
		return myDelta;
	}
	
	public synchronized void invalidate() {
		requestDelta().all = true;
	}

	public GeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	/**
	 * Matches the stored id exactly, with no normalization or home resolution.
	 */
	public synchronized boolean hasRecent(String id) {
		return myRecentLocations.indexOf(id) != -1;
	}

    /**
     * Returns null when the resolved location is not in LocationInfoCollection. For the literal
     * home id, a location with station info uses its own provider; otherwise, with geo-location
     * enabled, the geo provider wins when set. An id equal to the last geo location id also
     * prefers the geo provider. The location's own provider is the last fallback and may be null.
     */
    public String getCurrentProviderId(String id) {
		String resolvedId = resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info == null) return null;

		String result;
		if (ObjectUtil.equal(id, Location.ID_HOME)) {
			if (info.getStationInfo() != null) return info.getCurrentProviderId();

			if (myIsGeoLocationEnabled) {
				result = myGeoLocationInfo.getCurrentProviderId();
				if (result != null) return result;
			}
		}
		if (myGeoLocationInfo != null && ObjectUtil.equal(id, myGeoLocationInfo.getLocationId())) {
			result = myGeoLocationInfo.getCurrentProviderId();
			if (result != null) return result;
		}
		return info.getCurrentProviderId();
    }

	/**
	 * Falls back from getCurrentProviderId to the location's server info, then to WeatherManager's
	 * default. Expects the resolved location to be known, since info is dereferenced once the
	 * first lookup yields null.
	 */
	public String resolveCurrentProviderId(String id) {
		String resolvedId = resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		String result = getCurrentProviderId(id);
		if (result == null) result = info.getServerInfo().getCurrentProviderId();
		if (result == null) result = WeatherManager.geti().getCurrentProviderId();
		return result;
	}

	/**
	 * For the literal home id with geo-location enabled, the geo info's forecast provider is
	 * preferred; otherwise the resolved location's own is used, so that location must exist in
	 * LocationInfoCollection.
	 */
	public String getForecastProviderId(String id) {
		if (ObjectUtil.equal(id, Location.ID_HOME) && myIsGeoLocationEnabled) {
			String result = myGeoLocationInfo.getForecastProviderId();
			if (result != null) return result;
		}
		String resolvedId = resolveId(id);
		return LocationInfoCollection.geti().get(resolvedId).getForecastProviderId();
	}

	/**
	 * Follows the same chain as resolveCurrentProviderId, but tries a USA-specific default before
	 * the global one for locations in the USA.
	 */
	public String resolveForecastProviderId(String id) {
		String resolvedId = resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		String result = getForecastProviderId(id);
		if (result == null) result = info.getServerInfo().getForecastProviderId();
		if (result == null && info.isUsa()) {
			result = WeatherManager.geti().getUsaForecastProviderId();
		}
		if (result == null) result = WeatherManager.geti().getForecastProviderId();
		return result;
	}

	/**
	 * A null id or part gives null, and any part other than "current" or "forecast" throws.
	 */
	public WeatherRequest createWeatherRequest(String locationId, String part) {
		WeatherRequest result = null;
		if (locationId != null && part != null) {
			if ("current".equals(part)) {
				result = createCurrentLoadRequest(locationId);
			}
			else if ("forecast".equals(part)) {
				result = createForecastLoadRequest(locationId);
			}
			else throw new RuntimeException("Unexpected request="+ part);
		}
		return result;
	}

	/**
	 * The request targets the resolved id, but the provider is looked up with the id as given, so
	 * the home-specific geo rules still apply. The station id and the "icao" parameter are only
	 * filled in when the location is known.
	 */
	private WeatherRequest createCurrentLoadRequest(String locationId) {
		String resolvedId = resolveId(locationId);
		WeatherRequest result = new WeatherRequest(resolvedId, "current");
		result.params = new HashMap<>();
		result.providerId = getCurrentProviderId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info != null) {
			StationInfo si = info.getStationInfo();
			result.stationId = si != null? si.getId(): null;
			String icao = info.getIcao();
			if (icao != null) result.params.put("icao", icao);
		}
		return result;
	}

	private WeatherRequest createForecastLoadRequest(String locationId) {
		String resolvedId = resolveId(locationId);
		WeatherRequest result = new WeatherRequest(resolvedId, "forecast");
		String providerId =  getForecastProviderId(locationId);
		// Overrides the request's provider only when one was found, leaving WeatherRequest's own
		// value otherwise.
		if (providerId != null) {
			result.providerId = providerId;
		}
		return result;
	}

	/**
	 * Throws when an IP location is already known. The request uses "auto" in place of a location
	 * id, and the finish handler is attached before start().
	 */
	public ServerLocationInfoLoadTask startIpLocationDetectTask() {
		if (myIpLocationInfo != null) throw new IllegalStateException("myIpLocactionInfo is already known");
		ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
		myIpLocationDetectTask = new ServerLocationInfoLoadTask(request, this);
		myIpLocationDetectTask.onFinishSignal.add(onIpLocationDetectFinish);
		myIpLocationDetectTask.start();
		return myIpLocationDetectTask;
	}
	
	/**
	 * False once the finish handler has cleared the task, and also while a task object exists but
	 * is not running.
	 */
	public boolean isIpLocationDetectTaskPending() {
		return myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning();
	}
	
	/**
	 * Returns short ids of landscapes that the server lists for this location, that have local
	 * info and that are not yet notified. A null id gives an empty array before the main-thread
	 * check. The id is used as given, not resolved, and must exist in LocationInfoCollection.
	 */
	@MainThread
	public String[] findLandscapesThatRequireNotification(@Nullable String locationId) {
		if (locationId == null) return new String[0];
		if (Engine.getInstance().mainThread.getThread() != Thread.currentThread())  throw new RuntimeException("Main thread required");
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo serverInfo = locationInfo.getServerInfo();
		ServerLocationInfo.LandscapeItem[] items = serverInfo.getLandscapeItems();
		if (items == null || items.length == 0) return new String[0];
		List<String> result = new ArrayList<>();
		for (ServerLocationInfo.LandscapeItem item : items) {
			String id = PhotoLandscape.composeRemoteLandscapeId(item.shortId);
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(id);
			if (landscapeInfo == null) continue;
			LocalLandscapeInfo localLandscapeInfo = landscapeInfo.getLocalInfo();
			if (localLandscapeInfo != null && !localLandscapeInfo.isNotified()) {
				result.add(item.shortId);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Selects the same landscapes as findLandscapesThatRequireNotification, but marks each one
	 * notified and dispatches a single local change at the end, only if something changed.
	 */
	@MainThread
	public void markAllLandscapesNotified(@Nullable String locationId) {
		if (locationId == null) return;
		if (Engine.getInstance().mainThread.getThread() != Thread.currentThread())  throw new RuntimeException("Main thread required");
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo serverInfo = info.getServerInfo();
		ServerLocationInfo.LandscapeItem[] items = serverInfo.getLandscapeItems();
		if (items == null || items.length == 0) return;
		boolean isDispatchNeeded = false;
		for (ServerLocationInfo.LandscapeItem item: items) {
			String id = PhotoLandscape.composeRemoteLandscapeId(item.shortId);
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(id);
			if (landscapeInfo == null) continue;
			LocalLandscapeInfo localLandscapeInfo = landscapeInfo.getLocalInfo();
			if (localLandscapeInfo != null && !localLandscapeInfo.isNotified()) {
				localLandscapeInfo.setNotified(true);
				// instead of applying changes now, we apply them once after the loop
				isDispatchNeeded = true;
			}
		}
		if (isDispatchNeeded) LandscapeInfoCollection.geti().dispatchLocalChange();
	}
	/**
	 * From KitKat on this reads the location mode. A missing setting leaves the mode at 0, which
	 * equals LOCATION_MODE_OFF, so it reports disabled. Older versions treat any non-empty list of
	 * allowed providers as enabled.
	 */
	public boolean isAndroidGeoLocationEnabled() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
			catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		}else{
			String locationProviders = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * Returns the live list, not a copy. readRecentLocationsJson replaces it, so a held reference
	 * can go stale.
	 */
	public synchronized List<String> getRecentLocations() {
		return myRecentLocations;
	}
	
	public ServerLocationInfoLoadTask getIpLocationDetectTask() {
		return myIpLocationDetectTask;
	}

	/**
	 * Per-recent state kept beside the ordered list; the no-argument constructor leaves isFavorite
	 * false.
	 */
	private static class RecentLocation {
		boolean isFavorite;

		public RecentLocation () {
		}

		public RecentLocation(boolean isFavorite) {
			this.isFavorite = isFavorite;
		}
	}
}

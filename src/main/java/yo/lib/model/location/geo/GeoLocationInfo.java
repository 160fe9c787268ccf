/*
 * Holds one geo location record (location id with the time it was last set, latitude and
 * longitude, landscape, current and forecast provider ids, season id) and reports batched changes
 * to listeners. Each setter ignores an unchanged value; otherwise it stores the new one and
 * records it in a pending LocationInfoDelta through requestDelta. Nothing is dispatched until
 * apply() hands that delta to onChange as a "change" event and clears it, so callers make several
 * sets and then call apply() once. readJson and writeJson load and save the same fields, and most
 * state access synchronizes on the instance.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventTarget;
import rs.lib.time.TimeUtil;
import rs.lib.util.ObjectUtil;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationManager;

public class GeoLocationInfo extends EventTarget implements Serializable {
	private static final long serialVersionUID = 1L;
	private String myLocationId = null;
	private Date myLocationIdTimestamp = null;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscapeId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String mySeasonId;
	/**
	 * Transient, so listeners and any pending delta are not kept by Java serialization.
	 */
	public transient EventDispatcher onChange = new EventDispatcher();
	/**
	 * Null means no pending change; requestDelta creates it and apply() consumes and clears it.
	 */
	private transient LocationInfoDelta myDelta;
	
	public void read(GeoLocationInfo toRead) {
		synchronized (this) {
			// The id is checked before any setter runs, so an unknown id throws without changing
			// any field.
			if (toRead.myLocationId != null && LocationInfoCollection.geti().get(toRead.myLocationId) == null) {
				throw new RuntimeException("no info for locationId=" + toRead.myLocationId);
			}
			setLocationId(toRead.myLocationId);
			setCoordinates(toRead.myLatitude, toRead.myLongitude);
			setLandscape(toRead.myLandscapeId);
			setCurrentProviderId(toRead.myCurrentProviderId);
			setForecastProviderId(toRead.myForecastProviderId);
			setSeasonId(toRead.mySeasonId);
		}
		// Called after the lock is released so listeners run outside the monitor.
		apply();
	}
	
	public synchronized void setLocationId(String value) {
		if (ObjectUtil.equal(myLocationId, value)) return;
		if (value != null && LocationInfoCollection.geti().get(value) == null) {
			throw new RuntimeException("no info for locationId=" + value);
		}
		myLocationId = value;
		// The timestamp changes only when the id really changes, because equal values return early
		// above.
		myLocationIdTimestamp = TimeUtil.now();
		requestDelta().all = true;
	}
	
	public synchronized String getLocationId() {
		return myLocationId;
	}

	public synchronized Date getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	/**
	 * Because NaN never equals NaN, calling this with NaN while the stored values are NaN still
	 * passes the check and creates a delta.
	 */
	public synchronized void setCoordinates(double latitude, double longitude) {
		if (myLatitude == latitude && myLongitude == longitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		// Unlike the other setters this leaves the delta's all flag untouched, marking only that
		// something changed.
		requestDelta();
	}
	
	public synchronized double getLatitude() {
		return myLatitude;
	}
	
	public synchronized double getLongitude() {
		return myLongitude;
	}
	
	public synchronized void setLandscape(String id) {
		if (ObjectUtil.equal(myLandscapeId, id)) return;
		myLandscapeId = id;
		requestDelta().all = true;
	}
	
	public synchronized String getLandscape() {
		return myLandscapeId;
	}
	
	public void apply() {
		DataEvent e;
		synchronized (this) {
			// With no pending change nothing is dispatched, so repeated apply() calls fire one
			// event at most.
			if (myDelta == null) return;
			e = new DataEvent("change", myDelta);
			// The delta is detached under the lock, so sets made while listeners run go into a new
			// delta for the next apply().
			myDelta = null;
		}
		onChange.dispatch(e);
	}
	
	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}
	
	/**
	 * Returns false only for a null json; fields are written directly, so only a coordinate change
	 * (through setCoordinates) creates a delta, and apply() is not called here.
	 */
	public synchronized boolean readJson(JSONObject json, JSONObject coordinatesJson) {
		if (json == null) return false;
		
		
		myLandscapeId = JsonUtil.getString(json, "landscape");
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		
		// Coordinates may be stored separately; fall back to the main object
		if (coordinatesJson == null) coordinatesJson = json;
		
		double latitude = JsonUtil.getDouble(coordinatesJson, "latitude");
		double longitude = JsonUtil.getDouble(coordinatesJson, "longitude");
		
		// Location id and its timestamp are read only with valid coordinates; a record missing
		// either latitude or longitude leaves both unchanged.
		if (!(Double.isNaN(latitude) || Double.isNaN(longitude))) {
			setCoordinates(latitude, longitude);
			myLocationId = JsonUtil.getString(coordinatesJson, "locationId");
			myLocationIdTimestamp = TimeUtil.parse(JsonUtil.getString(coordinatesJson, "locationIdTimestamp"));
		}
		
		// Read from coordinatesJson, which is json itself when no separate object was given.
		mySeasonId = JsonUtil.getString(coordinatesJson, "seasonId");
		
		return true;
	}
	
	/**
	 * Writes every field into one object, so readJson(obj, null) on the result reads coordinates,
	 * location id and season from it as well.
	 */
	public synchronized void writeJson(JSONObject jsonObject) {
		JsonUtil.put(jsonObject, "latitude", LocationManager.formatEarthCoordinate(myLatitude));
		JsonUtil.put(jsonObject, "longitude", LocationManager.formatEarthCoordinate(myLongitude));
		JsonUtil.put(jsonObject, "locationId", myLocationId);
		JsonUtil.put(jsonObject, "locationIdTimestamp", TimeUtil.format(myLocationIdTimestamp));
		JsonUtil.put(jsonObject, "landscape", myLandscapeId);
		JsonUtil.put(jsonObject, "currentProviderId", myCurrentProviderId);
		JsonUtil.put(jsonObject, "forecastProviderId", myForecastProviderId);
		JsonUtil.put(jsonObject, "seasonId", mySeasonId);
  	}

	public synchronized void setCurrentProviderId(String providerId) {
		if (ObjectUtil.equal(myCurrentProviderId, providerId)) return;
		myCurrentProviderId = providerId;
		requestDelta().all = true;
	}
	
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized void setForecastProviderId(String providerId) {
		if (ObjectUtil.equal(myForecastProviderId, providerId)) return;
		myForecastProviderId = providerId;
		requestDelta().all = true;
	}

	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	/**
	 * Reads the field without taking the instance lock, unlike the other getters.
	 */
	public String getSeasonId() {
		return mySeasonId;
	}

	public synchronized void setSeasonId(String seasonId) {
		if (ObjectUtil.equal(mySeasonId, seasonId)) return;
		mySeasonId = seasonId;
		requestDelta().all = true;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("locatoinId=");
		sb.append(myLocationId);
		sb.append(" latitude=");
		sb.append(myLatitude);
		sb.append("\n longitude=");
		sb.append(myLongitude);
		sb.append("\n landscape=");
		sb.append(getLandscape());
		sb.append("\ncurrentProviderId=");
		sb.append(myCurrentProviderId);
		sb.append("\nforecastProviderId=");
		sb.append(myForecastProviderId);
		sb.append("\nseasonId=");
		sb.append(mySeasonId);
		return sb.toString();
	}
	
}

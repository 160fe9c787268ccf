/*
 * Wraps a ServerLocationInfo with user override fields, and every field access is synchronized on
 * the instance. Each setter marks a delta with all=true. apply() clears it and, only if something
 * was set since the last apply, has the collection singleton rewrite its whole file. writeJson and
 * readJson round-trip the overrides next to the "server" node.
 */
package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A location known to the app: the server's info plus the user's overrides (name, landscape,
 * season, weather providers) and whether it was detected automatically. Setters collect a
 * delta; apply() commits it to the collection's file.
 */
public class LocationInfo {
    /**
     * Swapped by setServerInfo when the server sends fresh data; the override fields below are
     * left as they are.
     */
    private ServerLocationInfo myServerInfo;
    private String myName;
    private String myLandscapeId;
    private String mySeasonId;
    private String myCurrentProviderId;
    private String myForecastProviderId;
    private boolean myIsAutoDetected;
    private LocationInfoDelta myDelta;

    LocationInfo(ServerLocationInfo serverInfo) {
        myServerInfo = serverInfo;
    }

    public synchronized String getId() {
        return myServerInfo.getId();
    }

    public synchronized ServerLocationInfo getServerInfo() {
        return myServerInfo;
    }

    synchronized void setServerInfo(ServerLocationInfo serverInfo) {
        myServerInfo = serverInfo;
    }

    /**
     * The user's name for the location, else the server's.
     */
    public synchronized String getName() {
        // For example, after setName("Cottage") this returns "Cottage"; setName(null) goes back to
        // the server's name.
        return myName != null ? myName : myServerInfo.getName();
    }

    public synchronized void setName(String name) {
        myName = name;
        requestDelta();
    }

    public synchronized String getLandscapeId() {
        return myLandscapeId;
    }

    public synchronized void setLandscapeId(String landscapeId) {
        myLandscapeId = landscapeId;
        requestDelta();
    }

    /**
     * Null when the season is not overridden.
     */
    public synchronized String getSeasonId() {
        return mySeasonId;
    }

    public synchronized void setSeasonId(String seasonId) {
        mySeasonId = seasonId;
        requestDelta();
    }

    public synchronized void setIsAutoDetected(boolean value) {
        myIsAutoDetected = value;
        requestDelta();
    }

    /**
     * The user's provider for this location; null when not overridden.
     */
    public synchronized String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public synchronized String getForecastProviderId() {
        return myForecastProviderId;
    }

    public synchronized StationInfo getStationInfo() {
        return myServerInfo.getStationInfo();
    }

    public synchronized String getIcao() {
        StationInfo station = myServerInfo.getStationInfo();
        // The station id doubles as the ICAO code; null when the server node named no station.
        return station == null ? null : station.getId();
    }

    public synchronized boolean isUsa() {
        // An exact, case-sensitive match: "US" gives true, while "us" or a missing country gives
        // false.
        return "US".equals(myServerInfo.getCountry());
    }

    public synchronized float getTimeZone() {
        return myServerInfo.getTimeZone();
    }

    /**
     * Runs under the lock of the synchronized setters. The delta records only all=true, with no
     * per-field detail.
     */
    private void requestDelta() {
        if (myDelta == null) myDelta = new LocationInfoDelta();
        myDelta.all = true;
    }

    public void apply() {
        synchronized (this) {
            // Nothing is saved when no setter ran since the last apply().
            if (myDelta == null) return;
            myDelta = null;
        }
        // Runs after the lock is released. save() locks the collection and then each info through
        // writeJson, so holding this info's lock here would take the two locks in the opposite
        // order. Nothing is written while the collection has no file.
        LocationInfoCollection.geti().save();
    }

    synchronized void writeJson(JSONObject json) {
        // The server node is stored as the object getJson returns, which is the node the server
        // sent.
        JsonUtil.putObject(json, "server", myServerInfo.getJson());
        JsonUtil.put(json, "name", myName);
        JsonUtil.put(json, "landscape", myLandscapeId);
        JsonUtil.put(json, "seasonId", mySeasonId);
        JsonUtil.put(json, "currentProviderId", myCurrentProviderId);
        JsonUtil.put(json, "forecastProviderId", myForecastProviderId);
        JsonUtil.putBoolean(json, "autoDetected", myIsAutoDetected);
    }

    static LocationInfo readJson(JSONObject json) throws JSONException {
        // A record without a "server" object, or whose server node lacks "id", throws
        // JSONException to the caller.
        LocationInfo info = new LocationInfo(new ServerLocationInfo(json.getJSONObject("server")));
        info.myName = JsonUtil.getString(json, "name");
        info.myLandscapeId = JsonUtil.getString(json, "landscape");
        info.mySeasonId = JsonUtil.getString(json, "seasonId");
        info.myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
        info.myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
        // A missing flag reads as false, so older records count as not auto-detected.
        info.myIsAutoDetected = JsonUtil.getBoolean(json, "autoDetected", false);
        return info;
    }

    @Override
    public synchronized String toString() {
        return "id=" + getId() + ", name=" + getName() + ", landscape=" + myLandscapeId + ", seasonId=" + mySeasonId
            + ", autoDetected=" + myIsAutoDetected + "\nserver=" + myServerInfo;
    }
}

/*
 * Keeps the raw JSON node and derives three things once in the constructor: the normalised id, the
 * landscape short ids and the station. The other getters read fields from the kept node on each
 * call.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A location as the server describes it, read from the "l" node of a world response.
 */
public class ServerLocationInfo {
    private final JSONObject myJson;
    private final String myId;
    /**
     * One item per entry of "landscapes", in order; LocationInfoCollection passes them on as the
     * landscapes this location makes known.
     */
    private final LandscapeItem[] myLandscapeItems;
    private final StationInfo myStationInfo;

    public static class LandscapeItem {
        public String shortId;
    }

    /**
     * @throws JSONException when the node has no id
     */
    public ServerLocationInfo(JSONObject json) throws JSONException {
        myJson = json;
        // The node must carry "id", or getString throws. "gn:2640729" is kept as "2640729", the
        // key the collection uses.
        myId = LocationUtil.normalizeId(json.getString("id"));
        JSONArray landscapes = json.optJSONArray("landscapes");
        // A missing "landscapes" array gives n = 0, so the items are an empty array rather than
        // null.
        int n = landscapes == null ? 0 : landscapes.length();
        myLandscapeItems = new LandscapeItem[n];
        for (int i = 0; i < n; i++) {
            myLandscapeItems[i] = new LandscapeItem();
            // Every entry must be an object with a "shortId", or the constructor throws.
            myLandscapeItems[i].shortId = landscapes.getJSONObject(i).getString("shortId");
        }
        String stationId = JsonUtil.getString(JsonUtil.findNode(json, "station"), "id");
        // A StationInfo exists only when a station id was found; otherwise getStationInfo() and
        // LocationInfo.getIcao() give null.
        myStationInfo = stationId == null ? null : new StationInfo(stationId);
    }

    /**
     * Returns the node passed to the constructor; LocationInfo.writeJson saves it as the "server"
     * object.
     */
    public JSONObject getJson() {
        return myJson;
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return JsonUtil.getString(myJson, "name");
    }

    public String getCountry() {
        return JsonUtil.getString(myJson, "country");
    }

    public double getLatitude() {
        return JsonUtil.getDouble(myJson, "latitude");
    }

    public double getLongitude() {
        return JsonUtil.getDouble(myJson, "longitude");
    }

    /**
     * Offset from UTC in hours.
     */
    public float getTimeZone() {
        // optDouble falls back to 0, so a missing zone reads as UTC. A value of 5.5 gives 5.5f
        // hours.
        return (float) myJson.optDouble("timeZone", 0);
    }

    /**
     * Changes whenever the server's data of the location changes.
     */
    public String getDigest() {
        return JsonUtil.getString(myJson, "digest");
    }

    public String getCurrentProviderId() {
        return JsonUtil.getString(myJson, "currentProviderId");
    }

    public String getForecastProviderId() {
        return JsonUtil.getString(myJson, "forecastProviderId");
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }

    public LandscapeItem[] getLandscapeItems() {
        return myLandscapeItems;
    }

    @Override
    public String toString() {
        return myJson.toString();
    }
}

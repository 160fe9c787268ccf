/*
 * Holds one location id and reads or writes it under the "locationId" JSON key.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The location found from the device's IP address (the "auto" request).
 */
public class IpLocationInfo {
    private String myLocationId;

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocationId(String locationId) {
        myLocationId = locationId;
    }

    public void readJson(JSONObject json) {
        // Read ids are normalised, so "gn:2640729" is kept as "2640729"; setLocationId stores its
        // argument unchanged.
        myLocationId = LocationUtil.normalizeId(JsonUtil.getString(json, "locationId"));
    }

    public void writeJson(JSONObject json) {
        JsonUtil.put(json, "locationId", myLocationId);
    }
}

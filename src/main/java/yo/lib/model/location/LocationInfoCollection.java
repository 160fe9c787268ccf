package yo.lib.model.location;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;

import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Every location the app knows, keyed by normalised id. Once load() has named a file, the
 * collection is read from it and every change is written back, so stored ids (home, recents)
 * find their info after a restart.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection ourInstance;

    /**
     * Linked, so the file keeps the records in insertion order.
     */
    private final Map<String, LocationInfo> myInfos = new LinkedHashMap<>();
    private File myFile;

    public static synchronized LocationInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LocationInfoCollection();
        return ourInstance;
    }

    /**
     * Null for an unknown id. Raw server ids are accepted.
     */
    public synchronized LocationInfo get(String id) {
        // Normalised, so gn:2640729 and 2640729 find the same record.
        return myInfos.get(LocationUtil.normalizeId(id));
    }

    /**
     * Creates or updates the location from the "l" node of a world response. A known location
     * keeps the user's overrides, its name included. The landscapes it lists become known.
     */
    public synchronized LocationInfo readServerInfoFromJson(JSONObject node) throws JSONException {
        ServerLocationInfo serverInfo = new ServerLocationInfo(node);
        // The id is already normalised by ServerLocationInfo.
        LocationInfo info = myInfos.get(serverInfo.getId());
        if (info == null) {
            info = new LocationInfo(serverInfo);
            myInfos.put(serverInfo.getId(), info);
        } else {
            info.setServerInfo(serverInfo);
        }
        // Written at once, even when only the server info changed.
        save();
        LandscapeInfoCollection.geti().addServerLandscapes(serverInfo.getLandscapeItems());
        return info;
    }

    /**
     * Replaces the contents with those stored in the file (none when it does not exist yet) and
     * saves later changes there.
     */
    public synchronized void load(File file) {
        // Set before the read, so later saves go to this file even when the read fails.
        myFile = file;
        // Cleared first, so records from before load() are dropped even when the file is missing.
        myInfos.clear();
        try {
            JSONObject json = JsonUtil.readFile(file);
            if (json == null) return;
            JSONArray array = json.getJSONArray("location");
            for (int i = 0; i < array.length(); i++) {
                LocationInfo info = LocationInfo.readJson(array.getJSONObject(i));
                myInfos.put(info.getId(), info);
            }
        } catch (IOException | JSONException e) {
            // A read error is logged, and the records read before it are kept.
            Logger.logExceptionWithMessage("LocationInfoCollection.load(), file=" + file, e);
        }
    }

    synchronized void save() {
        // Before load() nothing is written, and changes live only in memory.
        if (myFile == null) return;
        JSONArray array = new JSONArray();
        for (LocationInfo info : myInfos.values()) {
            JSONObject json = new JSONObject();
            info.writeJson(json);
            array.put(json);
        }
        try {
            // The whole file is rewritten on each save.
            JsonUtil.writeFile(myFile, new JSONObject().put("location", array));
        } catch (IOException | JSONException e) {
            Logger.logExceptionWithMessage("LocationInfoCollection.save(), file=" + myFile, e);
        }
    }
}

package yo.lib.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;

import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Every known landscape, keyed by its full id: the class landscapes, the remote ones that server
 * location info lists, and any other whose local state is stored. Once load() has named a file,
 * the local state is read from it and written back on every dispatchLocalChange().
 */
public class LandscapeInfoCollection {
    public static final String SKY_ID = "sky";

    private static LandscapeInfoCollection ourInstance;

    /**
     * Insertion order: the class landscapes come first, then the others as they were met. save()
     * writes them in this order.
     */
    private final Map<String, LandscapeInfo> myInfos = new LinkedHashMap<>();
    private File myFile;

    private LandscapeInfoCollection() {
        // The class landscapes exist before load() and are added again by it.
        addClassInfos();
    }

    public static synchronized LandscapeInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
        return ourInstance;
    }

    private void addClassInfos() {
        String id = LocationManager.DEFAULT_LANDSCAPE_ID;
        myInfos.put(id, new LandscapeInfo(id, Landscape.class, new LandscapeManifest("Default")));
        myInfos.put(SKY_ID, new LandscapeInfo(SKY_ID, SkyLandscape.class, new LandscapeManifest("Sky")));
    }

    public synchronized LandscapeInfo get(String id) {
        return myInfos.get(id);
    }

    public synchronized ArrayList<String> getIds() {
        return new ArrayList<>(myInfos.keySet());
    }

    /**
     * Creates a bare entry for an unknown id. Callers must hold the lock.
     */
    private LandscapeInfo obtain(String id) {
        LandscapeInfo info = myInfos.get(id);
        if (info == null) {
            info = new LandscapeInfo(id);
            myInfos.put(id, info);
        }
        return info;
    }

    synchronized void setManifest(String id, LandscapeManifest manifest) {
        obtain(id).setManifest(manifest);
    }

    /**
     * Adds the remote landscapes a location lists. One seen for the first time is new and not
     * yet notified.
     */
    public void addServerLandscapes(ServerLocationInfo.LandscapeItem[] items) {
        boolean isAdded = false;
        synchronized (this) {
            for (ServerLocationInfo.LandscapeItem item : items) {
                LandscapeInfo info = obtain(PhotoLandscape.composeRemoteLandscapeId(item.shortId));
                // Existing local state is kept, so a landscape is marked new and unnotified only
                // the first time it is seen.
                if (info.getLocalInfo() != null) continue;
                LocalLandscapeInfo localInfo = new LocalLandscapeInfo(info.getId());
                localInfo.setNew(true);
                localInfo.setNotified(false);
                info.setLocalInfo(localInfo);
                isAdded = true;
            }
        }
        // One save for the whole batch, and only when something was added. save() takes the lock
        // itself.
        if (isAdded) dispatchLocalChange();
    }

    /**
     * Saves the local state.
     */
    public void dispatchLocalChange() {
        save();
    }

    /**
     * Replaces the contents with the class landscapes and those whose local state the file holds
     * (none when it does not exist yet), and saves later changes there.
     */
    public synchronized void load(File file) {
        myFile = file;
        // Clearing drops the previous state. The class entries are added back before the file is
        // read.
        myInfos.clear();
        addClassInfos();
        try {
            JSONObject json = JsonUtil.readFile(file);
            // A missing file leaves only the class landscapes.
            if (json == null) return;
            JSONArray array = json.getJSONArray("landscape");
            for (int i = 0; i < array.length(); i++) {
                LocalLandscapeInfo localInfo = LocalLandscapeInfo.fromJson(array.getJSONObject(i));
                // A stored id can add a landscape that is otherwise unknown.
                obtain(localInfo.getId()).setLocalInfo(localInfo);
            }
        } catch (IOException | JSONException e) {
            // Entries read before the error stay loaded.
            Logger.logExceptionWithMessage("LandscapeInfoCollection.load(), file=" + file, e);
        }
    }

    private synchronized void save() {
        // Nothing is written until load() has named a file.
        if (myFile == null) return;
        JSONArray array = new JSONArray();
        for (LandscapeInfo info : myInfos.values()) {
            // Landscapes without local state are not written.
            if (info.getLocalInfo() != null) array.put(info.getLocalInfo().toJson());
        }
        try {
            JsonUtil.writeFile(myFile, new JSONObject().put("landscape", array));
        } catch (IOException | JSONException e) {
            Logger.logExceptionWithMessage("LandscapeInfoCollection.save(), file=" + myFile, e);
        }
    }
}

package yo.host.model.options;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationManager;

/**
 * The options file at path (options.json): the option values the facades (GeneralOptions,
 * DebugOptions, ...) read and write, the location manager's home, selection and recents, and the
 * widgets. The facades change the values in memory; apply() and invalidate() save them.
 */
public class Options {
    private static Options ourInstance;
    private static final Watcher ourWatcher = new Watcher();

    public String path;

    private JSONObject myJson = new JSONObject();
    private boolean myIsSavePending;

    public static synchronized Options geti() {
        // path must be set before load() or apply(), because new File(null) throws.
        if (ourInstance == null) ourInstance = new Options();
        return ourInstance;
    }

    public static Watcher getWatcher() {
        return ourWatcher;
    }

    /**
     * Reads the file, when there is one, into the options and the host model. Returns null, or
     * the error when the file cannot be read.
     */
    public Error load() {
        // Reset first, so a failed read leaves empty options rather than the values of the
        // previous file.
        myJson = new JSONObject();
        // Drops a save posted before the reload, so old values are not written over the file just
        // read.
        myIsSavePending = false;
        HostModel model = Host.getInstance().getHostModel();
        try {
            JSONObject json = JsonUtil.readFile(new File(path));
            // A missing file gives the defaults, and the lists are read from absent nodes.
            if (json != null) {
                myJson = json;
            }
            LocationManager lm = model.getLocationManager();
            lm.readFavoriteLocationsJson(JsonUtil.findNode(myJson, "locations/favorites"));
            lm.readRecentLocationsJson(JsonUtil.findNode(myJson, "locations/recents"));
            model.getWidgetStore().readJson(JsonUtil.findNode(myJson, "widgets"));
        } catch (IOException | JSONException e) {
            return new Error(e);
        }
        return null;
    }

    /**
     * Saves now, with the location manager's current state, and tells the watcher.
     */
    public void apply() {
        // Cleared first, so a posted invalidate() that runs after this save does nothing.
        myIsSavePending = false;
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        // The location lists are rebuilt from the manager on every save, and edits made directly
        // to this section are overwritten.
        JSONObject locations = section("locations");
        JSONObject favorites = new JSONObject();
        lm.writeFavoriteLocationsJson(favorites);
        JsonUtil.putObject(locations, "favorites", favorites);
        JSONObject recents = new JSONObject();
        lm.writeRecentLocationsJson(recents);
        JsonUtil.putObject(locations, "recents", recents);
        try {
            JsonUtil.writeFile(new File(path), myJson);
        } catch (IOException e) {
            // A failed write is only logged; the values in memory are kept, and the watcher is
            // still told.
            Logger.error("Options save failed, path=" + path, e.toString());
        }
        // No listener hears saves before start().
        if (ourWatcher.myIsStarted) ourWatcher.onChange.dispatch(new Event("change"));
    }

    /**
     * Saves on a later turn of the main thread; several invalidations give one save.
     */
    public void invalidate() {
        // A save is already queued, and it will include this change.
        if (myIsSavePending) return;
        myIsSavePending = true;
        Engine.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when apply() or load() ran in between.
                if (myIsSavePending) apply();
            }
        });
    }

    /**
     * The object holding one group of values, created when missing.
     */
    public JSONObject section(String name) {
        // A key holding something other than an object is replaced by an empty object.
        JSONObject node = myJson.optJSONObject(name);
        if (node == null) {
            node = new JSONObject();
            JsonUtil.putObject(myJson, name, node);
        }
        return node;
    }

    /**
     * Dispatches onChange after each save once started. From then on a change of the location
     * manager is saved too.
     */
    public static class Watcher {
        public EventDispatcher onChange = new EventDispatcher();
        private boolean myIsStarted;

        private final EventListener myLocationChangeListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                // Each location manager change queues one save.
                Options.geti().invalidate();
            }
        };

        public void start() {
            myIsStarted = true;
            Host.getInstance().getHostModel().getLocationManager().onChange.add(myLocationChangeListener);
        }
    }
}

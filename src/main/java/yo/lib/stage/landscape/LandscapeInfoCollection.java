package yo.lib.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Every known landscape, keyed by its full id.
 */
public class LandscapeInfoCollection {
    private static LandscapeInfoCollection ourInstance;

    /**
     * Dispatched after the local state of landscapes changed.
     */
    public EventDispatcher onLocalChange = new EventDispatcher();

    private final Map<String, LandscapeInfo> myInfos = new HashMap<>();

    public static synchronized LandscapeInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
        return ourInstance;
    }

    public synchronized LandscapeInfo get(String id) {
        return myInfos.get(id);
    }

    public synchronized ArrayList<String> getIds() {
        return new ArrayList<>(myInfos.keySet());
    }

    public void dispatchLocalChange() {
        onLocalChange.dispatch(new Event("localChange"));
    }
}

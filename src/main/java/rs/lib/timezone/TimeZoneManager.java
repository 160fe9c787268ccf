package rs.lib.timezone;

import java.util.TimeZone;

/**
 * The time zone chosen for the device's own clock.
 */
public class TimeZoneManager {
    private static TimeZoneManager instance;

    private String mySelectedId;

    /**
     * Created lazily under the class lock, so every thread gets the same instance.
     */
    public static synchronized TimeZoneManager geti() {
        if (instance == null) {
            instance = new TimeZoneManager();
        }
        return instance;
    }

    /**
     * The id of the device's time zone, e.g. "Europe/Berlin".
     */
    public String detectId() {
        // Not cached. It follows the current default zone on every call.
        return TimeZone.getDefault().getID();
    }

    public void select(String id) {
        mySelectedId = id;
    }
}

package yo.lib.model.location;

/**
 * Changes collected by LocationManager until apply(): the home, the selection, the recents, or all.
 */
public class LocationManagerDelta {
    public boolean home;
    public boolean selection;
    public boolean recents;
    /**
     * Stands for every part; NotificationController refreshes on it just as on home.
     */
    public boolean all;
}

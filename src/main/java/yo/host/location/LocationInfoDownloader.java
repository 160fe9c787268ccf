/*
 * Common contract for downloaders: start on a location, cancel, report the pending state and the
 * location.
 */
package yo.host.location;

import android.location.Location;

public abstract class LocationInfoDownloader {

    public abstract void start(Location l);
    public abstract void cancel();
    public abstract boolean isPending();
    public abstract Location getLocation();
}

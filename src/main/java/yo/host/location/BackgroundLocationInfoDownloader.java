/*
 * Starts the geo info download for a location as a job in the host's jobs controller, which holds
 * the pending and cancel state; only the last started location is kept here.
 */
package yo.host.location;

import android.location.Location;
import android.os.Build;
import android.support.annotation.RequiresApi;

import yo.host.Host;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BackgroundLocationInfoDownloader extends LocationInfoDownloader{

    protected Location location;

    @Override
    public void start(Location l) {
        // isPending() asks the jobs controller, so starting again while a job is still queued
        // throws.
        if(isPending()) {
            throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
        }

        location = l;
        Host.getInstance().getJobsController().downloadGeoLocationInfo(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void cancel() {
        Host.getInstance().getJobsController().cancelGeoLocationInfoDownload();
    }

    @Override
    public boolean isPending() {
        return Host.getInstance().getJobsController().isGeoLocationInfoDownloadPending();
    }

    @Override
    public Location getLocation() {
        return location;
    }

}

/*
 * Follows the device position through the Google Play services fused location provider and decides
 * when location info must be fetched for it. updateWatching() connects or disconnects the API
 * client depending on watch requests and waiting request tasks, and a connection starts tracking,
 * which reads the last known location and subscribes to updates. Each position is compared with
 * the stored geo location, or with the location of a download that is still pending. A move of
 * more than 500 m starts a download through the background downloader when the app is in
 * background on Lollipop and up, or through the foreground one otherwise. Results arrive in
 * doLocationInfoKnown(), which stores the location id and finishes waiting request tasks.
 */
package yo.host.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.util.AndroidVersion;
import rs.lib.util.GeoUtil;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoogleGeoLocationMonitor extends GeoLocationMonitor implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient;
    /**
     * Created lazily by startTracking() and cleared by stopTracking(). updateTracking() reuses it
     * while tracking is on.
     */
    private LocationRequest locationRequest;

    /**
     * Actual location info downloader.
     * Can be foreground or background according to Application foreground/background state.
     */
    private LocationInfoDownloader locationInfoDownloader;
    private ForegroundLocationInfoDownloader foregroundDownloader;
    /**
     * Stays null below Lollipop, so the foreground downloader is then always chosen.
     */
    private BackgroundLocationInfoDownloader backgroundDownloader;

    private boolean watching = false;
    /**
     * Set by startTracking() before the permission check, so a start refused for lack of
     * permission still counts as tracking.
     */
    private boolean tracking = false;
    /**
     * Optional. Without it, connection failures are only logged.
     */
    private ConnectionFailureListener errorListener;

    public GoogleGeoLocationMonitor(LocationManager locationManager, Context context) {
        super(locationManager, context);
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        foregroundDownloader = new ForegroundLocationInfoDownloader(myContext);
        if(AndroidVersion.isLollipopOrHigher) {
            backgroundDownloader = new BackgroundLocationInfoDownloader();
        }
    }

    @Override
    public void dispose() {
        // A scheduled foreground retry is stopped before the superclass disposes.
        foregroundDownloader.releaseRetryTimer();
        super.dispose();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if(TRACE) Logger.log("GoogleGeoLocationMonitor.onConnected()");

        startTracking();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.error("GoogleGeoLocationMonitor.onConnectionFailed(), errorCode=" + result.getErrorCode());
        reportConnectionFailure(result);

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.error("GoogleGeoLocationMonitor.onConnectionSuspended(), cause=" + cause);

        // Updates are dropped and a reconnect is requested. onConnected() then starts tracking
        // again.
        stopTracking();
        apiClient.connect();
    }

    private void reportConnectionFailure(ConnectionResult result) {
        if (errorListener != null) {
            errorListener.handleConnectionFailure(result);
        }
        else {
            Logger.error("Connection failed, result...\n" + result);
        }
    }

    @Override
    protected void updateWatching() {
        // Watching is needed while any watch request or any request task is waiting. For example,
        // a count of 0 with one waiting task gives true.
        boolean shouldWatch = !((myWatchingRequestCount == 0) && (myLocationRequestTasks.size() == 0));
        if(TRACE) Logger.log("GoogleGeoLocationMonitor.updateWatching(), b="+shouldWatch);

        if (watching == shouldWatch) {
            // Even with no change in watching, the request parameters depend on the number of
            // waiting tasks, so an active subscription is renewed.
            if (shouldWatch && tracking) {
                updateTracking();
            }
            return;
        }
        watching = shouldWatch;
        if (!watching) {
            stopWatching();
        }
        else {
            startWatching();
        }
    }

    private void startWatching() {
        apiClient.connect();
        // If the client is already connected, tracking starts here. Otherwise onConnected() starts
        // it when the connection completes.
        if(apiClient.isConnected()) {
            startTracking();
        }
    }

    private void stopWatching() {
        if(TRACE) Logger.log("GeoLocationManager.stopWatching()");

        if (tracking) {
            stopTracking();
        }
        apiClient.disconnect();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startTracking() {
        if (tracking) Logger.warning("GoogleGeoLocationMonitor.startTracking(), is already tracking");
        tracking = true;

        // Without the fine location permission on API 23 and up, waiting tasks fail with an
        // error, and neither the last location nor updates are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && myContext.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            notifyPermissionDenied();
            return;
        }

        // The last location may be null. Then no download or task completion happens here, and
        // only the update subscription below is set up.
        myAndroidLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if(TRACE) Logger.log("GoogleGeoLocationMonitor.startUpdating(), location: " + ((myAndroidLocation == null) ? "null" :
                myAndroidLocation.getLatitude() + ", " + myAndroidLocation.getLongitude()
                + ", accuracy=" + myAndroidLocation.getAccuracy()));

        if(myAndroidLocation != null) {
            GeoLocationInfo pos = myLocationManager.getGeoLocationInfo();
            double lastLat = pos.getLatitude();
            double lastLon = pos.getLongitude();
            // A pending download's location replaces the stored one as the reference, so a
            // position within 500 m of a request already running does not restart it.
            if (locationInfoDownloader != null && locationInfoDownloader.isPending()) {
                if (TRACE) {
                    Logger.log("start, myLocationInfoDownloader=" + locationInfoDownloader + " pending" + "\nlastCoordinate: " + lastLat + ", " + lastLon);
                }
                Location location = locationInfoDownloader.getLocation();
                lastLat = location.getLatitude();
                lastLon = location.getLongitude();
            }
            boolean need = isInfoLoadRequired(lastLat, lastLon, myAndroidLocation);
            if(TRACE) Logger.log("start, need="+need);
            if (need) {
                if(TRACE) Logger.log("start, before downloadLocationInfo()");
                igniteLocationInfoLoad();
            }
            else {
                // No download is needed, so each waiting task finishes at once with the stored
                // location's info, looked up by its id.
                for(int i = 0; i < myLocationRequestTasks.size(); i++) {
                    GeoLocationRequestTask task = myLocationRequestTasks.get(i);
                    task.onLocationDetectionFinish(myAndroidLocation, LocationInfoCollection.geti().get(pos.getLocationId()), null);
                }
            }
        }

        if (this.tracking) {
            if (locationRequest == null) {
                // Created once and reused until stopTracking() clears it.
                locationRequest = LocationRequest.create();
            }
            setupLocationRequest(locationRequest);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, androidLocationListener);
        }

    }

    /**
     * Finishes each waiting task with no location, no info and a permission error.
     */
    private void notifyPermissionDenied() {
        RsError error = new RsError("error", "Permission denied");
        for (int i = 0; i < myLocationRequestTasks.size(); i++) {
            GeoLocationRequestTask task = myLocationRequestTasks.get(i);
            task.onLocationDetectionFinish(null, null, error);
        }
    }

    private void stopTracking() {
        if (!tracking) Logger.warning("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
        tracking = false;
        // Updates are removed only from a connected client. The request is cleared either way, so
        // the next start builds a new one.
        if(apiClient.isConnected())
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, androidLocationListener);
        locationRequest = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateTracking() {
        if (!tracking) {
            Logger.warning("GoogleGeoLocationMonitor.updateTracking(), tracking is not enabled, skipped");
            return;
        }
        // Re-subscribes with parameters recomputed from the current task count. This is skipped
        // while disconnected or without the fine location permission.
        if(apiClient.isConnected() && ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || myContext.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, androidLocationListener);
            setupLocationRequest(locationRequest);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, androidLocationListener);
        }

    }

    /**
     * With no waiting tasks and mock locations off, the result is balanced power, interval 300000
     * ms, fastest interval 60000 ms and 500 m minimum displacement. Otherwise it is high accuracy
     * with interval, fastest interval and displacement all set to 0.
     */
    private void setupLocationRequest(LocationRequest request) {
        if (request == null) {
            Logger.warning("request is null");
            return;
        }
        long interval = 0;
        long fastestInterval = 60000;
        float minDistance = 500;

        // Without pending location requests, update rarely; otherwise as fast as possible
        if (myLocationRequestTasks.size() == 0 && !DEBUG_MOCK_LOCATIONS) {
            interval = 300000;
        }
        else {
            fastestInterval = 0;
            minDistance = 0;
        }

        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if (myLocationRequestTasks.size() != 0 || DEBUG_MOCK_LOCATIONS) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        request.setPriority(priority);
        if(TRACE) Logger.log("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + interval + ", minDistanceMeters=" + minDistance + ", priority=" + priority);
        request.setInterval(interval);
        request.setFastestInterval(fastestInterval);
        request.setSmallestDisplacement(minDistance);
    }


    /**
     * NaN stored coordinates mean no location is known yet, so a load is always required.
     * Otherwise a load is required when the distance exceeds 500, in meters as the log states. For
     * example, 600 gives true and 400 gives false. When debug coordinates are enabled, they
     * replace the device position.
     */
    private boolean isInfoLoadRequired(double lastLat, double lastLon, Location androidLocation) {
        double userLat = androidLocation.getLatitude();
        double userLon = androidLocation.getLongitude();
        if (GeoLocationMonitor.DEBUG_LOCATION) {
            userLat = GeoLocationMonitor.debugLatitude;
            userLon = GeoLocationMonitor.debugLongitude;
        }
        boolean needInfoLoad;
        if (Double.isNaN(lastLat) || Double.isNaN(lastLon)) {
            needInfoLoad = true;
        }
        else {
            double distance = GeoUtil.distance(lastLat, lastLon, userLat, userLon);
            if(TRACE) Logger.log("GoogleGeoLocationMonitor.isInfoLoadRequired(), distance between location and last lastGeoLocation is " + distance + " meters");
            needInfoLoad = distance > 500;
        }

        return needInfoLoad;
    }


    /**
     * Clears the current info and cancels the downloader used last if it is still pending. It then
     * picks the background downloader when the app is in background and one exists, and the
     * foreground downloader otherwise. The chosen downloader is also cancelled if pending, because
     * start() throws on a pending downloader, and it is then started on the current position.
     */
    private void igniteLocationInfoLoad() {

        boolean inBackground = Host.getInstance().getLifecycleCallbacks().isInBackground();
        if (TRACE) {
            Logger.log("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + inBackground);
        }

        // Both callers store a non-null position before calling this.
        if (myAndroidLocation == null) {
            throw new IllegalStateException("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
        }

        myLocationInfo = null;

        if (locationInfoDownloader != null && locationInfoDownloader.isPending()) {
            if(TRACE) Logger.log("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()");
            locationInfoDownloader.cancel();
        }


        LocationInfoDownloader infoDownloader;
        if (inBackground && backgroundDownloader != null) {
            infoDownloader = backgroundDownloader;
        }
        else {
            infoDownloader = foregroundDownloader;
        }

        if (infoDownloader.isPending()) {
            if (TRACE) Logger.log("GoogleGeoLocationMonitor, before infoDownloader.cancel()");
            infoDownloader.cancel();
        }

        locationInfoDownloader = infoDownloader;
        infoDownloader.start(myAndroidLocation);
    }

    @Override
    protected void doLocationInfoKnown(double lat, double lon, LocationInfo info) {
        myLocationInfo = info;
        if (myLocationInfo != null) {
            String id = myLocationInfo.getId();
            if (TRACE) Logger.log("id=" + id + ", name=" + myLocationInfo.getName());
            if (LocationInfoCollection.geti().get(id) == null) {
                throw new RuntimeException("LocationInfo is null for locationId=" + id);
            }
            GeoLocationInfo pos = myLocationManager.getGeoLocationInfo();
            pos.setCoordinates(lat, lon);
            pos.setLocationId(id);
            pos.apply();
            onLastGeoLocationChange.dispatch(null);
        }
        for (int i = 0; i < myLocationRequestTasks.size(); i++) {
            GeoLocationRequestTask task = myLocationRequestTasks.get(i);
            task.onLocationDetectionFinish(myAndroidLocation, info, null);
        }
    }

    private LocationListener androidLocationListener = new LocationListener() {

        /**
         * Called when android location changes.
         * @param l
         */
        @Override
        public void onLocationChanged(Location l) {
            if (TRACE) {
                Logger.log("GeoLocationManager.onAndroidLocationChanged()");
                Logger.log("location: " + ((l == null) ? "null" : l.getLatitude() + ", " + l.getLongitude() + ", accuracy=" + l.getAccuracy()));
            }
            // A null update is ignored and leaves the stored position unchanged.
            if (l == null) return;
            myAndroidLocation = l;
            GeoLocationInfo pos = myLocationManager.getGeoLocationInfo();
            double targetLat = pos.getLatitude();
            double targetLon = pos.getLongitude();
            if (locationInfoDownloader != null && locationInfoDownloader.isPending()) {
                Location location = locationInfoDownloader.getLocation();
                targetLat = location.getLatitude();
                targetLon = location.getLongitude();
                if (TRACE) {
                    Logger.log("change, myLocationInfoDownloader=" + locationInfoDownloader + " pending" + "\nlastCoordinate: " + targetLat + ", " + targetLon);
                }
            }
            boolean need = isInfoLoadRequired(targetLat, targetLon, l);
            if(TRACE) Logger.log("change, need="+need);

            if (need) {
                if(TRACE) Logger.log("change, before downloadLocationInfo()");

                igniteLocationInfoLoad();
            }
            // Waiting tasks receive the coordinates on every update, whether or not a download was
            // started.
            for(int i = 0; i < myLocationRequestTasks.size(); i++) {
                GeoLocationRequestTask task = myLocationRequestTasks.get(i);
                task.onLocationCoordinatesReceived(l);
            }
        }
    };

    public void setErrorListener(ConnectionFailureListener errorListener) {
        // Replaces any previous listener. Passing null makes failures go to the log again.
        this.errorListener = errorListener;
    }

    public interface ConnectionFailureListener {
        void handleConnectionFailure(ConnectionResult result);
    }
}

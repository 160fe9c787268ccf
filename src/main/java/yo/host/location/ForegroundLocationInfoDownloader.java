/*
 * Downloads location info for one location in-process and retries with growing delays after
 * errors, until a load succeeds or cancel() is called. start() registers a connectivity receiver
 * and an app-state listener, then launches a ServerLocationInfoLoadTask. Its finish listener
 * either hands the result to the GeoLocationMonitor and unregisters, or arms a retry timer whose
 * tick starts a new task. A retry also runs early when the network becomes connected, or when the
 * app is not paused while a retry is waiting. loadTask, retryTimer and retryCount are shared by
 * all these paths, and the downloader counts as pending while a task is running or a retry is
 * scheduled.
 */
package yo.host.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;

public class ForegroundLocationInfoDownloader extends LocationInfoDownloader {
    /**
     * Retry delays in seconds, indexed by retryCount. Once all seven are used, each further retry
     * waits 1800 s.
     */
    private static List<Integer> RETRY_INTERVALS_SEC = Arrays.asList(1, 5, 10, 60, 300, 900, 1800);
    protected Location location;
    protected Context context;
    private Timer retryTimer;

    private EventListener locationInfoLoadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // loadTask is cleared before branching, so after an error isPending() stays true only
            // through the retry timer armed in onLocationInfoError().
            final ServerLocationInfoLoadTask task = loadTask;
            loadTask = null;
            task.onFinishSignal.remove(this);

            if(GeoLocationMonitor.TRACE) Logger.log("onLocationInfoLoadFinish(), success="+task.isSuccess()+", error="+task.getError()+", cancelled="+task.isCancelled());

            // A cancelled load ends here, with no result reported and no retry scheduled.
            if (task.isCancelled()) return;

            if (task.getError() != null) {
                onLocationInfoError(task);
            } else {
                onLocationInfoLoaded(task);
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context);
            }
        }
    };

    private EventListener retryTickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.log("onRetryTick()");
            startLocationInfoLoad();
        }
    };

    private final EventListener appStateListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Any state event while not paused retries at once with the back-off reset, but only
            // if a retry is already waiting.
            if (!Host.getInstance().getLifecycleCallbacks().isPaused()) {
                retryNow();
            }
        }
    };

    private ServerLocationInfoLoadTask loadTask = null;


    /**
     * Index into RETRY_INTERVALS_SEC. It is reset to zero on success and by retryNow().
     */
    private int retryCount = 0;
    /**
     * Last seen connectivity. A load restarts only when this flips from false to true, so it
     * starts false and the first broadcast reporting a connection also restarts the load.
     */
    private boolean networkConnected = false;

    public ForegroundLocationInfoDownloader(Context context) {
        this.context = context;
    }

    /**
     * Drops a scheduled retry without touching a running task or the registrations made in
     * start().
     */
    public void releaseRetryTimer() {
        if (retryTimer != null) {
            retryTimer.stop();
            retryTimer.onTick.remove(retryTickListener);
            retryTimer = null;
        }
    }

    @Override
    public void start(Location l) {
        // Callers must cancel() a pending downloader before starting it again.
        if(isPending()) {
            throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
        }
        location = l;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        Host.getInstance().getLifecycleCallbacks().stateEvent.add(appStateListener);

        startLocationInfoLoad();
    }

    /**
     * Undoes the registrations made in start(). Clearing location also tells cancel() that nothing
     * is registered any more.
     */
    private void unregister() {
        context.unregisterReceiver(connectivityReceiver);
        Host.getInstance().getLifecycleCallbacks().stateEvent.remove(appStateListener);
        location = null;
    }

    /**
     * Also safe on an idle downloader: unregister() runs only while start() has the receiver
     * registered.
     */
    @Override
    public void cancel() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        if (retryTimer != null) {
            retryTimer.stop();
            retryTimer.onTick.remove(retryTickListener);
            retryTimer = null;
        }

        if (location != null) unregister();
    }

    /**
     * Used for the first attempt and for every retry. It drops any scheduled retry and cancels an
     * outstanding task before creating a fresh task for the stored location, which must be
     * non-null here.
     */
    private void startLocationInfoLoad() {
        if (retryTimer != null) {
            retryTimer.stop();
            retryTimer.onTick.remove(retryTickListener);
            retryTimer = null;
        }
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = createLoadTask(location);
        loadTask.onFinishSignal.add(locationInfoLoadListener);
        if(GeoLocationMonitor.TRACE) Logger.log("Start LocationInfo load for lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
        loadTask.start();
    }



    @Override
    public boolean isPending() {
        return loadTask != null || isRetryScheduled();
    }

    @Override
    public Location getLocation() {
        return location;
    }



    public boolean isRetryScheduled() {
        return retryTimer != null;
    }



    private ServerLocationInfoLoadTask createLoadTask(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Debug coordinates replace the real ones. The request takes floats, so both values are
        // narrowed from double.
        if(GeoLocationMonitor.DEBUG_LOCATION) {
            latitude = GeoLocationMonitor.debugLatitude;
            longitude = GeoLocationMonitor.debugLongitude;
        }

        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float)latitude, (float)longitude);
        return new ServerLocationInfoLoadTask(request, locationManager);
    }

    /**
     * Resets the back-off, passes the request's coordinates and the loaded info to the
     * GeoLocationMonitor, then unregisters, which leaves the downloader idle.
     */
    private void onLocationInfoLoaded(ServerLocationInfoLoadTask task) {
        retryCount = 0;

        if (retryTimer != null) {
            retryTimer.stop();
            retryTimer.onTick.remove(retryTickListener);
            retryTimer = null;
        }

        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        GeoLocationMonitor geoLocationMonitor = locationManager.getGeoLocationMonitor();
        geoLocationMonitor.locationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), task.getInfo());

        unregister();
    }

    private void onLocationInfoError(ServerLocationInfoLoadTask task) {
        /*
         * Start retry sequence
         * retry with timeouts 1 5 10 60 300 900 1800 - the last value is retried if retry continues
         * onConnectivityChanged() notifies us about network connectivity change.
         * If change to "connected" also try to retry in any case.
         */
        int retryIntervalMs = 1000 * RETRY_INTERVALS_SEC.get(RETRY_INTERVALS_SEC.size() - 1);
        // Worked example: the first error waits 1 s and sets retryCount to 1, and the third error
        // reads index 2, so it waits 10 s. From the eighth error on, retryCount stays at 7 and the
        // 1800 s default is kept.
        if (retryCount < RETRY_INTERVALS_SEC.size()) {
            retryIntervalMs = 1000 * RETRY_INTERVALS_SEC.get(retryCount);
            retryCount++;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // connected is only logged here and does not change the delay.
        boolean connected = activeNetwork != null && activeNetwork.isConnected();

        Logger.log("onLocationInfoError(), retryIntervalMs=" + retryIntervalMs + ", myRetryCount=" + retryCount + ", connected=" + connected);

        // The timer is created once and reused while retries continue. Its delay is overwritten
        // for each attempt before start().
        if (retryTimer == null) {
            retryTimer = new Timer(1000, 1);
            retryTimer.onTick.add(retryTickListener);
        }
        else {
            retryTimer.stop();
        }
        retryTimer.setDelay(retryIntervalMs);
        Logger.log("myRetryTimer.start(), ms=" + retryIntervalMs);
        retryTimer.start();

    }


    private void onConnectivityChanged(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        if (networkConnected != connected) {
            networkConnected = connected;
            if (GeoLocationMonitor.TRACE) Logger.log("networkConnected=" + connected);
            if (connected) {
                startLocationInfoLoad();
            }
        }

    }



    /**
     * Only acts while a retry is waiting, so a running task or an idle downloader is left alone.
     * Resetting retryCount restarts the back-off at 1 s.
     */
    private void retryNow() {
        if (isRetryScheduled()) {
            retryCount = 0;
            startLocationInfoLoad();
        }
    }



}

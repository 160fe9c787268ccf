/*
 * A lazily created process-wide singleton holding the default provider ids, the weather cache, and
 * the WeatherTasks that are running. Each WeatherTask adds itself when it starts and removes
 * itself when it finishes. Between those calls isLoading() reports its location and request as in
 * flight, and each finish is passed on to onWeatherTaskFinish listeners. setLocationManager() must
 * be called before any id is resolved, because resolveId() calls the manager with no null check.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.LocationManager;

/**
 * The default weather providers, the running weather tasks and the weather cache. Location ids
 * given here may be "home"; they are resolved through the LocationManager set on it.
 */
public class WeatherManager {
    private static WeatherManager ourInstance;

    /**
     * Dispatches the finish TaskEvent of every WeatherTask.
     */
    public EventDispatcher onWeatherTaskFinish = new EventDispatcher();

    private String myCurrentProviderId;
    private String myForecastProviderId;
    private String myUsaForecastProviderId;
    private LocationManager myLocationManager;
    private final List<WeatherTask> myTasks = new ArrayList<>();
    /**
     * The cache gets this manager so that it resolves location ids the same way.
     */
    private final WeatherCache myCache = new WeatherCache(this);

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized WeatherManager geti() {
        if (ourInstance == null) ourInstance = new WeatherManager();
        return ourInstance;
    }

    public void setLocationManager(LocationManager locationManager) {
        myLocationManager = locationManager;
    }

    String resolveId(String locationId) {
        return myLocationManager.resolveId(locationId);
    }

    public WeatherCache getCache() {
        return myCache;
    }

    public String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public void setCurrentProviderId(String providerId) {
        myCurrentProviderId = providerId;
    }

    public String getForecastProviderId() {
        return myForecastProviderId;
    }

    public void setForecastProviderId(String providerId) {
        myForecastProviderId = providerId;
    }

    public String getUsaForecastProviderId() {
        return myUsaForecastProviderId;
    }

    public void setUsaForecastProviderId(String providerId) {
        myUsaForecastProviderId = providerId;
    }

    /**
     * Compares the resolved id with each running request, so "home" matches a task started for the
     * id it resolves to. An id that resolves to null matches nothing, giving false.
     */
    public synchronized boolean isLoading(String locationId, String requestId) {
        String resolvedId = resolveId(locationId);
        for (WeatherTask task : myTasks) {
            WeatherRequest request = task.getRequest();
            if (request.locationId.equals(resolvedId) && request.requestId.equals(requestId)) return true;
        }
        return false;
    }

    /**
     * WeatherTask calls this before it checks the cache, so even a task whose cached weather is
     * fresh is listed briefly and then removed.
     */
    synchronized void onWeatherTaskStart(WeatherTask task) {
        myTasks.add(task);
    }

    /**
     * The task leaves the list under the lock, but the event is dispatched after the lock is
     * released, so listeners run without holding this manager's monitor.
     */
    void onWeatherTaskFinish(WeatherTask task, TaskEvent e) {
        synchronized (this) {
            myTasks.remove(task);
        }
        onWeatherTaskFinish.dispatch(e);
    }
}

package yo.lib.model.weather;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;

/**
 * Brings the weather of a request up to date: downloads it only when the cached weather is
 * expired, and stores the result in the cache. Runs known to WeatherManager from start to finish.
 */
public class WeatherTask extends Task {
    private final WeatherRequest myRequest;
    private WeatherLoadTask myLoadTask;
    private long myTimeoutMs;
    private Timer myTimeoutTimer;

    private final EventListener onLoadFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // A failed download leaves the cache unchanged.
            if (myLoadTask.getError() != null) {
                errorFinish(myLoadTask.getError());
                return;
            }
            // Reached only after WeatherLoadTask passed its server-side error check.
            WeatherManager.geti().getCache().put(myRequest, myLoadTask.getJson());
            done();
        }
    };

    private final EventListener onTimeout = new EventListener() {
        @Override
        public void onEvent(Event event) {
            errorFinish(new RsError("timeout", "timeout"));
        }
    };

    public WeatherTask(WeatherRequest request) {
        myRequest = request;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    /**
     * The download, or null when the cached weather was up to date.
     */
    public WeatherLoadTask getLoadTask() {
        return myLoadTask;
    }

    /**
     * The task fails with a "timeout" error when the download takes longer; 0 waits without end.
     */
    public void setTimeoutMs(long timeoutMs) {
        myTimeoutMs = timeoutMs;
    }

    @Override
    protected void doStart() {
        WeatherManager manager = WeatherManager.geti();
        // Registered before the cache check, so isLoading() sees the task until doFinish() removes
        // it, even when no download happens.
        manager.onWeatherTaskStart(this);
        // A fresh entry finishes the task at once, and getLoadTask() stays null.
        if (!manager.getCache().isExpired(myRequest.locationId, myRequest.requestId, myRequest.providerId)) {
            done();
            return;
        }
        // The timer starts before the download, so the timeout covers all of it.
        if (myTimeoutMs > 0) {
            myTimeoutTimer = new Timer(myTimeoutMs, 1);
            myTimeoutTimer.onTick.add(onTimeout);
            myTimeoutTimer.start();
        }
        myLoadTask = new WeatherLoadTask(myRequest);
        myLoadTask.onFinishSignal.add(onLoadFinish);
        myLoadTask.start();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The listeners are removed first, so neither the timer nor the download can finish the
        // task a second time.
        if (myTimeoutTimer != null) {
            myTimeoutTimer.onTick.remove(onTimeout);
            myTimeoutTimer.stop();
        }
        if (myLoadTask != null) {
            myLoadTask.onFinishSignal.remove(onLoadFinish);
            // A download still running, for example after a timeout, is cancelled.
            if (myLoadTask.isRunning()) myLoadTask.cancel();
        }
        // Last, so listeners see the timer and the download already stopped.
        WeatherManager.geti().onWeatherTaskFinish(this, e);
    }
}

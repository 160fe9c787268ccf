/*
 * Tracks the app's activities through the platform lifecycle callbacks by counting how many are
 * started and how many are resumed. It derives one of three states from those counts: background
 * when none are started, visible when some are started but none resumed, and foreground when any
 * are resumed. Each start, resume, pause and stop changes a counter and then recomputes the state,
 * and stateEvent is dispatched, with a null event, only when the state actually changes. Counting
 * keeps hand-overs steady: with A resumed, A pausing gives visible, B starting and resuming gives
 * foreground, and A stopping leaves started at 1 and the state unchanged.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import rs.lib.Logger;
import rs.lib.event.EventDispatcher;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static String LOG_TAG = "ActivityLifecycle";
	private int startedCount;

    public EventDispatcher stateEvent = new EventDispatcher();
    private int resumedCount;
    /**
     * Starts as background, which matches both counters being zero.
     */
    public int state = STATE_BACKGROUND;

    public static int STATE_FOREGROUND = 1;
    public static int STATE_VISIBLE = 2;
    public static int STATE_BACKGROUND = 3;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        updateState();
        log("started, Activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log("resumed, Activity=" + activity);
        resumedCount++;
        updateState();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log("paused, Activity=" + activity);
        // A pause with nothing counted as resumed is reported to analytics instead of letting the
        // counter drop below zero, which updateState would reject with an exception.
        if (resumedCount == 0) {
            Logger.analyticsAssert("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
        } else {
            resumedCount--;
        }
        updateState();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        log("stopped, Activity=" + activity);
        // Once no activity is started, any leftover resumed count is reported and cleared, because
        // computeState throws when resumed is above zero while started is zero.
        if (startedCount == 0 && resumedCount > 0) {
            Logger.analyticsAssertLabeled("stopped(), started=0, resumed>0", "started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
            resumedCount = 0;
        }
        updateState();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void updateState() {
        // Negative counters are treated as fatal before any state is derived.
        if (resumedCount < 0) throw new RuntimeException("resumed < 0");
        if (startedCount < 0) throw new RuntimeException("started < 0");
        int computedState = computeState();
        // Listeners read the new value from state, since the dispatched event carries no payload.
        if (state != computedState) {
            state = computedState;
            log("change, this.state=" + stateName(computedState));
            stateEvent.dispatch(null);
        }
    }

    private int computeState() {
        int newState;
        int started = startedCount;
        int resumed = resumedCount;
        if (started == 0 && resumed == 0) {
            newState = STATE_BACKGROUND;
        } else if (resumed > 0) {
            if (started == 0) throw new IllegalStateException("started=0 and resumed=" + resumed);
            newState = STATE_FOREGROUND;
        } else if (started > 0) {
            newState = STATE_VISIBLE;
        } else {
            throw new IllegalStateException("started=" + started + ", resumed=" + resumed);
        }
        return newState;
    }

    /**
     * True while no activity is resumed.
     */
    public boolean isPaused() {
        return state != STATE_FOREGROUND;
    }

    /**
     * True while no activity is started.
     */
    public boolean isInBackground() {
        return state == STATE_BACKGROUND;
    }

    /**
     * Throws for any value other than the three state constants.
     */
    public String stateName(int state) {
        String result;
        if (state == STATE_FOREGROUND) result = "foreground";
        else if (state == STATE_VISIBLE) result = "visible";
        else if (state == STATE_BACKGROUND) result = "background";
        else throw new IllegalStateException("Unexpected state=" + state);
        return result;
    }

    private void log(String logText) {
        Log.d(LOG_TAG, logText);
    }
}

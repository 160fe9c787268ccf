package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.EventDispatcher;

/**
 * Dispatches onTick every delay milliseconds on the thread that started it, repeatCount times, or
 * without end when repeatCount is 0.
 */
public class Timer {
    public EventDispatcher onTick = new EventDispatcher();

    private long myDelay;
    private final int myRepeatCount;
    private int myTickCount;
    private boolean myIsRunning;
    private Handler myHandler;

    private final Runnable myTick = new Runnable() {
        @Override
        public void run() {
            myTickCount++;
            if (myRepeatCount != 0 && myTickCount >= myRepeatCount) {
                myIsRunning = false;
            } else {
                myHandler.postDelayed(this, myDelay);
            }
            onTick.dispatch(null);
        }
    };

    public Timer(long delay) {
        this(delay, 0);
    }

    public Timer(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public void start() {
        if (myIsRunning) {
            return;
        }
        myIsRunning = true;
        myHandler = new Handler(Looper.myLooper());
        myHandler.postDelayed(myTick, myDelay);
    }

    public void stop() {
        myIsRunning = false;
        if (myHandler != null) {
            myHandler.removeCallbacks(myTick);
        }
    }

    /**
     * Stops the timer and clears the tick count.
     */
    public void reset() {
        stop();
        myTickCount = 0;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    /**
     * A running timer counts the new delay from now.
     */
    public void setDelay(long delay) {
        myDelay = delay;
        if (myIsRunning) {
            myHandler.removeCallbacks(myTick);
            myHandler.postDelayed(myTick, myDelay);
        }
    }

    public long getDelay() {
        return myDelay;
    }
}

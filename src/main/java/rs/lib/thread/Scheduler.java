package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once on a later turn of the scheduling thread's loop, however often schedule() is
 * called before that. Scheduling again from inside the run queues a new run.
 */
public class Scheduler {
    private final Runnable myTask;
    private final String myName;
    /**
     * Bound to the looper of the first thread that calls schedule(), which must have one. Later
     * calls from other threads still post there.
     */
    private Handler myHandler;
    private boolean myIsPending;

    private final Runnable myRunner = new Runnable() {
        @Override
        public void run() {
            // Cleared before the task runs, so a schedule() made by the task queues another run.
            myIsPending = false;
            myTask.run();
        }
    };

    public Scheduler(Runnable task, String name) {
        myTask = task;
        myName = name;
    }

    public void schedule() {
        if (myIsPending) {
            return;
        }
        if (myHandler == null) {
            myHandler = new Handler(Looper.myLooper());
        }
        myIsPending = true;
        myHandler.post(myRunner);
    }

    public void cancel() {
        if (myHandler != null) {
            myHandler.removeCallbacks(myRunner);
        }
        // Cleared even when nothing was ever posted, so the next schedule() posts again.
        myIsPending = false;
    }

    @Override
    public String toString() {
        return "Scheduler " + myName;
    }
}

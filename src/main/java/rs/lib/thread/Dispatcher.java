package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the thread of one Looper.
 */
public class Dispatcher {
    /**
     * One pool shared by all dispatchers. Threads are created as needed and reused, and none of
     * them has a Looper.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private final Looper myLooper;
    private final Handler myHandler;

    public Dispatcher(Looper looper) {
        myLooper = looper;
        // Bound to the given looper, not to the caller's thread.
        myHandler = new Handler(looper);
    }

    public Thread getThread() {
        return myLooper.getThread();
    }

    /**
     * Always asynchronous: the runnable runs on a later turn of the loop, even when posted from
     * its own thread.
     */
    public void post(Runnable runnable) {
        myHandler.post(runnable);
    }

    /**
     * The runnable runs on a pool thread, not on this dispatcher's thread. Use post() to come
     * back.
     */
    public void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /**
     * True once the thread has ended, so posted work would never run.
     */
    public boolean isDisposing() {
        // A looper that has quit while its thread is still alive gives false.
        return !myLooper.getThread().isAlive();
    }
}

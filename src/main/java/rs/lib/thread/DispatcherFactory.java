package rs.lib.thread;

import android.os.Looper;

public class DispatcherFactory {

    /**
     * The dispatcher of the calling thread, or null when that thread has no Looper.
     */
    public static Dispatcher current() {
        Looper looper = Looper.myLooper();
        // A new object on every call. Compare threads with getThread(), not the dispatchers
        // themselves.
        return looper == null ? null : new Dispatcher(looper);
    }
}

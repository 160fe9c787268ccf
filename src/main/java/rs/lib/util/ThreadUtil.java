package rs.lib.util;

import android.os.Looper;

public class ThreadUtil {

    public static void checkMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not the main thread: " + Thread.currentThread());
        }
    }
}

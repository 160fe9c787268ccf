/*
 * Process-wide flag that makes LoaderTask and OkHttpUtil refuse network requests while it is set.
 */
package rs.lib.net;

import android.support.annotation.MainThread;

import rs.lib.event.EventDispatcher;

@MainThread
public class InternetLock {
    public static EventDispatcher dispatcher = new EventDispatcher();
    private static Object lock = new Object();
    private static boolean locked = false;

    public InternetLock() {
    }

    public static void setLocked(boolean value) {
        synchronized (lock) {
            if (locked == value) {
                return;
            }
            locked = value;
        }

        // Dispatched outside the lock and only when the value really changes; setting the same
        // value twice fires nothing.
        dispatcher.dispatch(null);
    }

    public static boolean isLocked() {
        synchronized (lock) {
            return locked;
        }
    }
}

package rs.lib.util;

import rs.lib.Logger;

/**
 * Checks that throw in debug builds and log in release builds.
 */
public class DebugUtil {

    public static void check(boolean condition, String message) {
        if (condition) {
            return;
        }
        // Debug builds stop at the failed check. Release builds keep running.
        if (Logger.isDebug) {
            throw new IllegalStateException(message);
        }
        // The exception is not thrown. It captures the caller's stack for the log.
        Logger.error(message, ThrowableUtil.getStackTrace(new Exception()));
    }

    public static void checkNotNull(Object value, String message) {
        check(value != null, message);
    }
}

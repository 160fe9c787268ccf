package rs.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main loop until a condition holds, while work on other threads goes on.
 */
public class Loops {

    public static void runUntil(BooleanSupplier condition) {
        // Ten-second limit in wall time, since other threads make progress meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep lets background threads post results for the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

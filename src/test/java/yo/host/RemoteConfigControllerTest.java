/*
 * Exercises RemoteConfigController from outside: init() sets the InternetLock from the config, and
 * start() schedules the next fetch one hour after the stored last fetch time, measured on the main
 * looper's clock.
 */
package yo.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.net.InternetLock;

import yo.host.model.options.HostPreferences;

/**
 * Remote config: the hourly fetch and the internet lock.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigControllerTest {

    @Test
    public void initSetsTheInternetLockFromTheConfig() {
        // The lock is set first, so the assertion shows that init() cleared it.
        InternetLock.setLocked(true);
        new RemoteConfigController().init();
        assertFalse(InternetLock.isLocked());
    }

    @Test
    public void fetchesAnHourAfterTheLastFetchAndNotBefore() {
        // Host's start has fetched and saved the time.
        assertNotNull(HostPreferences.getLastFetchTime());
        // With the last fetch 40 minutes back, the next is due in 20: after 19 minutes idle
        // nothing is fetched, after the 20th one fetch runs and the stored time moves to now.
        HostPreferences.setLastFetchTime(new Date(System.currentTimeMillis() - 40 * 60 * 1000));
        RemoteConfigController config = new RemoteConfigController();
        config.init();
        AtomicInteger fetches = new AtomicInteger();
        config.fetchedEvent.add(e -> fetches.incrementAndGet());
        config.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        assertEquals(0, fetches.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, fetches.get());
        assertTrue(System.currentTimeMillis() - HostPreferences.getLastFetchTime().getTime() < 60000);
    }
}

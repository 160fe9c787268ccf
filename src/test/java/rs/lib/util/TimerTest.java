package rs.lib.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.thread.Scheduler;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void singleTickTimerTicksOnceAndResetRestartsTheCount() {
        AtomicInteger ticks = new AtomicInteger();
        Timer timer = new Timer(1000, 1);
        timer.onTick.add(e -> ticks.incrementAndGet());
        timer.start();
        advance(999);
        assertEquals(0, ticks.get());
        advance(5000);
        assertEquals(1, ticks.get());
        assertFalse(timer.isRunning());

        timer.reset();
        timer.start();
        advance(500);
        timer.reset();
        timer.setDelay(2000);
        timer.start();
        advance(1500);
        assertEquals(1, ticks.get());
        advance(500);
        assertEquals(2, ticks.get());
    }

    @Test
    public void repeatingTimerTicksUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        Timer timer = new Timer(100);
        timer.onTick.add(e -> ticks.incrementAndGet());
        timer.start();
        advance(350);
        timer.stop();
        advance(1000);
        assertEquals(3, ticks.get());
    }

    @Test
    public void schedulerCoalescesRunsAndCanBeCancelled() {
        // What the application's start posted runs first.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger runs = new AtomicInteger();
        Scheduler[] scheduler = new Scheduler[1];
        scheduler[0] = new Scheduler(() -> {
            if (runs.incrementAndGet() == 1) scheduler[0].schedule();
        }, "test");
        scheduler[0].schedule();
        scheduler[0].schedule();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, runs.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs.get());

        scheduler[0].schedule();
        scheduler[0].cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs.get());
    }
}

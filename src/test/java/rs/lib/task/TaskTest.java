/*
 * Checks the Task life cycle with Step, a task that records its doCancel and doFinish calls in a
 * shared list and is finished by hand through done() or errorFinish(). Tests cover the order of
 * steps on cancel, a parent waiting for its children, a child added from another thread, a
 * repeated start, and a cancel reaching the children.
 */
package rs.lib.task;

import static org.junit.Assert.*;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.Loops;
import rs.lib.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final List<String> calls = new ArrayList<>();

    private class Step extends Task {
        final String id;

        Step(String id) {
            this.id = id;
        }

        void finishNow() {
            done();
        }

        void fail() {
            errorFinish(new RsError("e", id));
        }

        @Override
        protected void doCancel() {
            calls.add(id + ".cancel");
        }

        @Override
        protected void doFinish(TaskEvent e) {
            // The finish record notes whether the task was cancelled, so the list shows both order
            // and outcome.
            calls.add(id + ".finish" + (isCancelled() ? ", cancelled" : ""));
        }
    }

    @Test
    public void cancelRunsDoCancelBeforeDoFinishAndSignals() {
        Step task = new Step("a");
        task.onFinishSignal.add(e -> calls.add("signal " + ((TaskEvent) e).getTask().isCancelled()));
        task.start();
        task.cancel();
        assertEquals(List.of("a.cancel", "a.finish, cancelled", "signal true"), calls);
        assertFalse(task.isRunning());
    }

    @Test
    public void parentFinishesAfterItsLastChildAndKeepsNoChildError() {
        Step parent = new Step("parent");
        Step first = new Step("first");
        Step second = new Step("second");
        parent.add(first);
        parent.start();
        // A child added to a running parent is started at once, as the next assert shows.
        parent.add(second, false);
        assertTrue(second.isRunning());

        // A failed child does not end the parent; the parent finishes after its last child and
        // still counts as a success.
        first.fail();
        assertTrue(parent.isRunning());
        second.finishNow();
        assertEquals(List.of("first.finish", "second.finish", "parent.finish"), calls);
        assertTrue(parent.isSuccess());
    }

    @Test
    public void childAddedFromAnotherThreadStartsOnTheTaskThread() throws Exception {
        Step parent = new Step("parent");
        parent.start();
        List<Thread> startThreads = new ArrayList<>();
        Step child = new Step("child") {
            @Override
            protected void doStart() {
                startThreads.add(Thread.currentThread());
            }
        };
        // The child is added through a TaskLink from a plain thread. The asserts show its doStart
        // runs on the main looper's thread, which Loops.runUntil idles.
        Thread thread = new Thread(() -> parent.add(new TaskLink(child)));
        thread.start();
        thread.join();
        Loops.runUntil(child::isRunning);
        assertEquals(List.of(Looper.getMainLooper().getThread()), startThreads);
        child.finishNow();
        assertTrue(parent.isSuccess());
    }

    @Test
    public void startingARunningTaskJoinsIt() {
        Step task = new Step("a") {
            @Override
            protected void doStart() {
                calls.add("a.start");
            }
        };
        task.start();
        // A second start on a running task does not call doStart again, and a single finish ends
        // it.
        task.start();
        task.finishNow();
        assertEquals(List.of("a.start", "a.finish"), calls);
    }

    @Test
    public void cancellingTheParentCancelsRunningChildren() {
        Step parent = new Step("parent");
        Step child = new Step("child");
        parent.add(child);
        parent.start();
        parent.cancel();
        assertTrue(child.isCancelled());
        // Cancel runs top-down: the child finishes before the parent's doFinish.
        assertEquals(List.of("parent.cancel", "child.cancel", "child.finish, cancelled", "parent.finish, cancelled"), calls);
    }
}

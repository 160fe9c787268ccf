package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Stands for a task that the caller holds, so a parent can wait for it. Starting the link starts
 * the target unless it was started already; the link finishes when the target finishes.
 * Cancelling the link leaves the target running.
 */
public class TaskLink extends Task {
    private final Task myTarget;

    private final EventListener onTargetFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Detaches first, so a later finish of a retried target does not reach this link.
            myTarget.onFinishSignal.remove(this);
            // Keeps the link from finishing twice.
            if (!myIsFinished) {
                // The link finishes without an error even when the target failed or was cancelled.
                // Read the result from the target.
                done();
            }
        }
    };

    public TaskLink(Task target) {
        myTarget = target;
        myName = "TaskLink, " + target.getName();
    }

    @Override
    protected void doStart() {
        // A target that has finished already finishes the link at once.
        if (myTarget.myIsFinished) {
            done();
            return;
        }
        myTarget.onFinishSignal.add(onTargetFinish);
        if (!myTarget.isRunning()) {
            myTarget.start();
        }
    }

    @Override
    protected void doCancel() {
        // Only detaches. The target keeps running.
        myTarget.onFinishSignal.remove(onTargetFinish);
    }
}

package rs.lib.task;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.Dispatcher;
import rs.lib.thread.DispatcherFactory;

/**
 * A unit of work that finishes once, with success, an error or cancellation, and then dispatches
 * onFinishSignal with a TaskEvent.
 *
 * start() runs doInit() and then doStart(). The default doStart() starts the children; the task
 * then finishes when its last child finishes. Children may be added later, also from another
 * thread; they start on the task's thread. A child's error or cancellation is not passed on to
 * the parent. A listener that prevents the finish event keeps the task for retry().
 */
public class Task {
    /**
     * Dispatched once per finish. It can fire again after retry().
     */
    public EventDispatcher onFinishSignal = new EventDispatcher();
    public boolean progressable = true;
    public boolean userCanCancel;
    public boolean userCanRetryAfterError = true;

    protected String myName;
    protected boolean myIsFinished;
    protected boolean myIsCancelled;
    protected RsError myError;
    /**
     * The creator's Looper thread, replaced by the starter's when start() runs on one. Null when
     * neither thread has a Looper.
     */
    protected Dispatcher myThreadController;

    private boolean myIsStarted;
    private boolean myIsChildrenStarted;
    /**
     * True only after a finish that was not a cancel and whose event was prevented.
     */
    private boolean myIsRetryable;
    private final ArrayList<Task> myChildren = new ArrayList<>();

    private final EventListener onChildFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            checkChildren();
        }
    };

    public Task() {
        myName = getClass().getSimpleName();
        myThreadController = DispatcherFactory.current();
    }

    /**
     * A task that was started already is left as it is, so a caller may join a running task by
     * starting it.
     */
    public void start() {
        if (myIsStarted) {
            return;
        }
        myIsStarted = true;
        Dispatcher current = DispatcherFactory.current();
        if (current != null) {
            myThreadController = current;
        }
        doInit();
        // doInit() may finish the task itself, for example with an error. doStart() is then
        // skipped.
        if (myIsFinished) {
            return;
        }
        doStart();
    }

    public void add(Task task) {
        add(task, true);
    }

    /**
     * @param isProgressable whether the child's progress counts towards this task's progress
     */
    public void add(final Task task, boolean isProgressable) {
        // A child marked non-progressable stays so. A true argument never turns it back on.
        task.progressable = task.progressable && isProgressable;
        boolean startNow;
        // The list and the flag are read under one lock. A child added during doStart() is either
        // in its snapshot or started here.
        synchronized (myChildren) {
            myChildren.add(task);
            startNow = myIsChildrenStarted;
        }
        task.onFinishSignal.add(onChildFinish);
        if (!startNow) {
            return;
        }
        // Starts at once on the task's thread, or when the task has none. Other threads post the
        // start so children always start on the task's thread.
        if (myThreadController == null || Thread.currentThread() == myThreadController.getThread()) {
            startChild(task);
        } else {
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    startChild(task);
                }
            });
        }
    }

    private void startChild(Task task) {
        // Skips children of a finished task and children started already, for example by both
        // doStart() and a posted add.
        if (!myIsFinished && !task.myIsStarted) {
            task.start();
        }
    }

    private void checkChildren() {
        // Before doStart() a finished child must not finish the parent. After a finish or cancel
        // there is nothing to do.
        if (myIsFinished || myIsCancelled || !myIsChildrenStarted) {
            return;
        }
        synchronized (myChildren) {
            for (Task child : myChildren) {
                if (!child.myIsFinished) {
                    return;
                }
            }
        }
        // Every child has finished, whatever its result. Errors and cancels are not passed up.
        done();
    }

    protected void doInit() {
    }

    protected void doStart() {
        ArrayList<Task> children;
        synchronized (myChildren) {
            myIsChildrenStarted = true;
            children = new ArrayList<>(myChildren);
        }
        for (Task child : children) {
            startChild(child);
        }
        // With no children the task does not finish here. It finishes after a child added later
        // finishes. An override of doStart() that skips this must finish the task itself.
        if (!children.isEmpty()) {
            checkChildren();
        }
    }

    protected void doCancel() {
    }

    protected void doRetry() {
    }

    protected void doFinish(TaskEvent e) {
    }

    public void cancel() {
        if (myIsFinished) {
            return;
        }
        // Set before the children are cancelled, so checkChildren() ignores the finishes they
        // send.
        myIsCancelled = true;
        doCancel();
        ArrayList<Task> children;
        synchronized (myChildren) {
            children = new ArrayList<>(myChildren);
        }
        for (Task child : children) {
            child.cancel();
        }
        // A cancelled task has no error. isSuccess() is false because it was cancelled.
        finish();
    }

    /**
     * Runs doRetry() on a finished task whose finish event was prevented, for example because
     * its result carried an error; other tasks ignore it.
     */
    public void retry(Exception e, boolean isUserAction) {
        if (!myIsRetryable) {
            log("retry() ignored, the task is not kept for a retry, error=%s", e);
            return;
        }
        myIsRetryable = false;
        // myIsStarted stays true, so start() cannot rerun the task. doRetry() must do the work and
        // finish again.
        myIsFinished = false;
        myError = null;
        doRetry();
    }

    protected void done() {
        finish();
    }

    protected void errorFinish(RsError e) {
        myError = e;
        finish();
    }

    protected void progress(int loaded, int total) {
        // Logs only when verbose logging is on and progress counts.
        if (Logger.verbose && progressable) {
            log("progress %d of %d", loaded, total);
        }
    }

    private void finish() {
        // A second finish is logged and ignored, so listeners hear of it only once.
        if (myIsFinished) {
            Logger.logSevere("Task already finished, " + this);
            return;
        }
        myIsFinished = true;
        synchronized (myChildren) {
            for (Task child : myChildren) {
                // Detached first, so children finishing later do not call back into a finished
                // task.
                child.onFinishSignal.remove(onChildFinish);
            }
        }
        TaskEvent e = new TaskEvent("finish", this);
        // doFinish() runs before the listeners and may call preventDefault() itself.
        doFinish(e);
        onFinishSignal.dispatch(e);
        // Read after the listeners ran, so their preventDefault() counts. A retry() called from
        // inside a listener is still ignored.
        myIsRetryable = !myIsCancelled && e.isDefaultPrevented();
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    public boolean isSuccess() {
        // False while the task is still running.
        return myIsFinished && !myIsCancelled && myError == null;
    }

    public boolean isRunning() {
        return myIsStarted && !myIsFinished;
    }

    public RsError getError() {
        return myError;
    }

    public void setName(String name) {
        myName = name;
    }

    public String getName() {
        return myName;
    }

    public Dispatcher getThreadController() {
        return myThreadController;
    }

    protected void log(String m, Object... args) {
        Logger.logFormatted("Task", toString() + "::" + m, args);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", name=" + myName;
    }
}

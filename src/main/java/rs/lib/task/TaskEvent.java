package rs.lib.task;

import rs.lib.event.Event;

/**
 * Finish event of a task. A listener that calls preventDefault() keeps the task alive, so it can
 * be retried later.
 */
public class TaskEvent extends Event {
    private final Task myTask;
    /**
     * Each finish creates a new event. The flag is read after every listener has run.
     */
    private boolean myIsDefaultPrevented;

    public TaskEvent(String type, Task task) {
        super(type);
        myTask = task;
    }

    public Task getTask() {
        return myTask;
    }

    public void preventDefault() {
        myIsDefaultPrevented = true;
    }

    public boolean isDefaultPrevented() {
        return myIsDefaultPrevented;
    }
}

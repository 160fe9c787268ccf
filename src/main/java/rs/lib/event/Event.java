package rs.lib.event;

/**
 * Plain carrier dispatched to listeners; the type may be null.
 */
public class Event {
    private final String myType;
    /**
     * Null until setTarget() is called.
     */
    private Object myTarget;

    public Event(String type) {
        myType = type;
    }

    public String getType() {
        return myType;
    }

    public void setTarget(Object target) {
        myTarget = target;
    }
}

package rs.lib.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls its listeners synchronously on the dispatching thread. Each dispatch walks a snapshot, so
 * a listener may remove itself or another one while it runs. A listener added twice is called
 * twice.
 */
public class EventDispatcher {
    /**
     * Each add or remove copies the array, so dispatch() iterates a fixed snapshot.
     */
    private final CopyOnWriteArrayList<EventListener> myListeners = new CopyOnWriteArrayList<>();

    public void add(EventListener listener) {
        myListeners.add(listener);
    }

    public void remove(EventListener listener) {
        // Removes only the first copy of a listener added twice.
        myListeners.remove(listener);
    }

    public void dispatch(Event e) {
        for (EventListener listener : myListeners) {
            listener.onEvent(e);
        }
    }
}

/*
 * Maps each event type to its own EventDispatcher, created with the type's first listener and kept
 * after its listeners are removed. dispatchEvent looks up that dispatcher when delivery runs, not
 * when it is posted, so listeners added in between are called.
 */
package rs.lib.event;

import java.util.HashMap;

import rs.lib.thread.Dispatcher;

/**
 * Keeps listeners by event type.
 */
public class EventTarget {
    /**
     * Every access locks this map, because listeners can be added on one thread while a posted
     * delivery runs on another.
     */
    private final HashMap<String, EventDispatcher> myDispatchers = new HashMap<>();

    public EventTarget() {
    }

    public void addEventListener(String type, EventListener listener) {
        synchronized (myDispatchers) {
            EventDispatcher dispatcher = myDispatchers.get(type);
            if (dispatcher == null) {
                dispatcher = new EventDispatcher();
                myDispatchers.put(type, dispatcher);
            }
            dispatcher.add(listener);
        }
    }

    public void removeEventListener(String type, EventListener listener) {
        synchronized (myDispatchers) {
            EventDispatcher dispatcher = myDispatchers.get(type);
            if (dispatcher != null) {
                dispatcher.remove(listener);
            }
        }
    }

    /**
     * Delivers the event later on the given dispatcher's thread, or at once when there is none.
     */
    protected void dispatchEvent(final Event e, Dispatcher dispatcher) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                EventDispatcher listeners;
                synchronized (myDispatchers) {
                    // The lock covers only the lookup, so the listeners themselves run unlocked
                    // and may add or remove listeners while they run.
                    listeners = myDispatchers.get(e.getType());
                }
                if (listeners != null) {
                    listeners.dispatch(e);
                }
            }
        };
        if (dispatcher == null) {
            delivery.run();
        } else {
            dispatcher.post(delivery);
        }
    }
}

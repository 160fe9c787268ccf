// Renderer stand-in: the stage owns a render thread with a loop, and draws nothing.
package rs.lib.display;

import android.os.HandlerThread;

import rs.lib.thread.Dispatcher;

public class Stage extends DisplayNode {
    private final Dispatcher myThreadController;

    public Stage() {
        HandlerThread thread = new HandlerThread("stage");
        thread.start();
        myThreadController = new Dispatcher(thread.getLooper());
    }

    public Dispatcher getThreadController() {
        return myThreadController;
    }
}

// Renderer stand-in: the stage owns a render thread with a loop, and draws nothing.
package rs.lib.display;

import android.os.HandlerThread;

import rs.lib.thread.Dispatcher;

public class Stage extends DisplayNode {
    private final HandlerThread myThread = new HandlerThread("stage");
    private final Dispatcher myThreadController;

    public Stage() {
        myThread.start();
        myThreadController = new Dispatcher(myThread.getLooper());
    }

    /**
     * Ends the render thread once the work already posted to it is done.
     */
    public void dispose() {
        myThread.quitSafely();
    }

    public Dispatcher getThreadController() {
        return myThreadController;
    }
}

// Renderer stand-in: a layout box; validating it lays out and draws nothing.
package rs.lib.box;

import rs.lib.display.DisplayNode;

public class Box extends DisplayNode {
    boolean myIsContentVisible = true;
    private boolean myIsDisposed;

    public void validate() {
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }
}

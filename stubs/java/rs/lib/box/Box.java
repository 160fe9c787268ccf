// Renderer stand-in: a layout box that only records that it was validated; nothing is drawn.
package rs.lib.box;

import rs.lib.display.DisplayNode;

public class Box extends DisplayNode {
    boolean myIsContentVisible = true;
    private boolean myIsDisposed;
    private boolean myIsValid;

    public void validate() {
        myIsValid = true;
    }

    public boolean isValid() {
        return myIsValid;
    }

    public void dispose() {
        myIsDisposed = true;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }
}

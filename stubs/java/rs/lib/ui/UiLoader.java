// Renderer stand-in: loads no UI textures; it finishes on start with an empty result.
package rs.lib.ui;

import rs.lib.display.Stage;
import rs.lib.task.Task;

public class UiLoader extends Task {
    public int uiDpiId;
    public float densityScale = 1;

    private LoadResult myResult;

    public UiLoader(Stage stage, String path) {
    }

    @Override
    protected void doStart() {
        myResult = new LoadResult();
        done();
    }

    public LoadResult getResult() {
        return myResult;
    }
}

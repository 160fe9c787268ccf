// Renderer stand-in: loads no UI textures; it finishes on start with a result naming its path.
package rs.lib.ui;

import rs.lib.display.Stage;
import rs.lib.task.Task;

public class UiLoader extends Task {
    public int uiDpiId;
    public float densityScale = 1;

    private final String myPath;
    private LoadResult myResult;

    public UiLoader(Stage stage, String path) {
        myPath = path;
    }

    @Override
    protected void doStart() {
        myResult = new LoadResult(myPath);
        done();
    }

    public LoadResult getResult() {
        return myResult;
    }
}

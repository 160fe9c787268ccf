// Renderer stand-in: the result of loading a UI set, naming the asset path it was read from.
package rs.lib.ui;

public class LoadResult {
    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}

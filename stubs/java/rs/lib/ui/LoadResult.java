// Renderer stand-in: the result of loading a UI set, which holds no textures.
package rs.lib.ui;

public class LoadResult {
}

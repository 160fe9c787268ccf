// Renderer stand-in: the scene graph keeps only its parent links; nothing is drawn.
package rs.lib.display;

public class DisplayObject {
    public DisplayNode parent;
}

// Renderer stand-in: a scene-graph node holding its children; nothing is drawn.
package rs.lib.display;

import java.util.ArrayList;

public class DisplayNode extends DisplayObject {
    public final ArrayList<DisplayNode> children = new ArrayList<>();

    public DisplayNode getChildAt(int index) {
        return children.get(index);
    }
}

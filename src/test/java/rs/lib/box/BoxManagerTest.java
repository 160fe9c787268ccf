/*
 * Checks that BoxManager, bound to a stage, validates an invalidated box by walking from its root
 * and skipping subtrees whose content is hidden. It also checks that boxes may be queued only from
 * the stage's own thread.
 */
package rs.lib.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayNode;
import rs.lib.display.Stage;

@RunWith(RobolectricTestRunner.class)
public class BoxManagerTest {

    private static class RecordingBox extends Box {
        boolean isValidated;

        @Override
        public void validate() {
            isValidated = true;
        }
    }

    /**
     * Links the child both ways, in the parent's children list and in its parent field.
     */
    private static <T extends DisplayNode> T add(DisplayNode parent, T child) {
        parent.children.add(child);
        child.parent = parent;
        return child;
    }

    @Test
    public void invalidatedBoxIsValidatedFromItsRootOnTheStageThread() throws Exception {
        Stage stage = new Stage();
        BoxManager manager = new BoxManager(stage);
        RecordingBox root = new RecordingBox();
        RecordingBox child = add(root, new RecordingBox());
        RecordingBox hidden = add(root, new RecordingBox());
        RecordingBox belowHidden = add(hidden, new RecordingBox());
        hidden.myIsContentVisible = false;
        // Its parent is a plain DisplayNode rather than a box, so the asserts show this box is
        // validated on its own.
        RecordingBox outside = add(new DisplayNode(), new RecordingBox());

        Handler stageHandler = new Handler(stageLooper(stage));
        // validateBox is called on the stage thread, as the last test requires; idling that
        // thread's looper runs the post before the asserts.
        stageHandler.post(() -> {
            manager.validateBox(child);
            manager.validateBox(outside);
        });
        shadowOf(stageLooper(stage)).idle();

        assertTrue(root.isValidated);
        assertTrue(child.isValidated);
        assertFalse(hidden.isValidated);
        assertFalse(belowHidden.isValidated);
        assertTrue(outside.isValidated);
    }

    private static android.os.Looper stageLooper(Stage stage) {
        // The stage's thread controller holds a HandlerThread, whose looper the shadow can idle.
        return ((android.os.HandlerThread) stage.getThreadController().getThread()).getLooper();
    }

    @Test(expected = RuntimeException.class)
    public void onlyTheStageThreadMayQueueBoxes() {
        // Called from the test thread rather than the stage thread, so validateBox throws.
        new BoxManager(new Stage()).validateBox(new Box());
    }
}

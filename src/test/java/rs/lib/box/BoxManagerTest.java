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

    @Test
    public void invalidatedBoxIsValidatedFromItsRootOnTheStageThread() throws Exception {
        Stage stage = new Stage();
        BoxManager manager = new BoxManager(stage);
        Box root = new Box();
        Box child = new Box();
        Box hidden = new Box();
        Box belowHidden = new Box();
        root.addChild(child);
        root.addChild(hidden);
        hidden.addChild(belowHidden);
        hidden.myIsContentVisible = false;
        Box outside = new Box();
        new DisplayNode().addChild(outside);

        Handler stageHandler = new Handler(stageLooper(stage));
        stageHandler.post(() -> {
            manager.validateBox(child);
            manager.validateBox(outside);
        });
        shadowOf(stageLooper(stage)).idle();

        assertTrue(root.isValid());
        assertTrue(child.isValid());
        assertFalse(hidden.isValid());
        assertFalse(belowHidden.isValid());
        assertTrue(outside.isValid());
    }

    private static android.os.Looper stageLooper(Stage stage) {
        return ((android.os.HandlerThread) stage.getThreadController().getThread()).getLooper();
    }

    @Test(expected = RuntimeException.class)
    public void onlyTheStageThreadMayQueueBoxes() {
        new BoxManager(new Stage()).validateBox(new Box());
    }
}

/*
 * Tests how LandscapeLoadTaskFactory.build picks a task type from a landscape id, and how the
 * chosen tasks finish. An http URL or a plain file path gets a PhotoLandscapeLoadTask, and a
 * content URI throws. The default landscape id gets a LandscapeClassLoadTask that yields a plain
 * Landscape, and the sky id succeeds. The load helper only starts a task and never runs loops, so
 * each success assert shows the task finished inside start().
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;

/**
 * Which load a landscape id gets, and the class loads.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeLoadTaskFactoryTest {
    private YoStage stage;

    @Before
    public void setUp() {
        stage = new YoStage(new YoStageModel(new MomentModel(Host.getInstance().getHostModel().getLocationManager())));
    }

    private LandscapeLoadTask load(String id) {
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, id);
        task.start();
        return task;
    }

    @Test
    public void theIdPicksTheLoad() {
        // This task is only built, never started, so the http id needs no server.
        assertTrue(LandscapeLoadTaskFactory.build(stage, "http://localhost/landscape/a") instanceof PhotoLandscapeLoadTask);
        // Content URIs are rejected with a RuntimeException at build time, before any task exists.
        assertThrows(RuntimeException.class, () -> LandscapeLoadTaskFactory.build(stage, "content://media/external/images/1"));

        LandscapeLoadTask task = load("/sdcard/photo.jpg");
        assertTrue(task instanceof PhotoLandscapeLoadTask);
        assertTrue(task.isSuccess());
        assertEquals("file:///sdcard/photo.jpg", task.landscape.info.getId());

        task = load(LocationManager.DEFAULT_LANDSCAPE_ID);
        assertTrue(task instanceof LandscapeClassLoadTask);
        assertTrue(task.isSuccess());
        // The check is for the exact class, not a subclass.
        assertEquals(Landscape.class, task.landscape.getClass());
        assertEquals(LocationManager.DEFAULT_LANDSCAPE_ID, task.landscape.info.getId());

        // The sky has nothing to preload and is ready at once.
        task = load(LandscapeInfoCollection.SKY_ID);
        assertTrue(task.isSuccess());
    }

    @Test
    public void aLoadCancelledBeforeItStartsFinishesCancelled() {
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, LocationManager.DEFAULT_LANDSCAPE_ID);
        // The task is cancelled before start() is ever called.
        task.cancel();
        assertTrue(task.isCancelled());
    }

    @Test
    public void anUnknownClassIdFails() {
        // An id that is neither a URL nor a path goes to the class load, which fails with "error"
        // and sets no landscape.
        LandscapeLoadTask task = load("unknown");
        assertEquals("error", task.getError().getId());
        assertNull(task.landscape);
    }
}

/*
 * Builds a landscape from the class registered for an id in the landscape info collection, then
 * adds that landscape's preload as a child task. A cancelled load disposes whatever it built.
 */
package yo.lib.stage.landscape;

import rs.lib.RsError;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;

/**
 * Loads named landscape given by its id.
 */
public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;

    public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
        super(stage, landscapeId);
        myLandscapeId = landscapeId;
        myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
    }

    @Override
    protected void doInit() {
        super.doInit();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo info = collection.get(myLandscapeId);
        // An unknown id finishes the task with an error and builds nothing.
        if (info == null) {
            errorFinish(new RsError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId));
            return;
        }
        Class<? extends Landscape> landscapeClass = info.getLandscapeClass();
        // The sky-only class maps to the stage's shared stub instance, which is not created,
        // initialized or preloaded here.
        if (landscapeClass == SkyLandscape.class) {
        	landscape = myYoStage.getStubLandscape();
        }
        else {
            try {
                // Created reflectively through the class's accessible no-argument constructor; a
                // failure finishes the task with an error and is then rethrown unchecked.
                landscape = landscapeClass.newInstance();
            } catch (InstantiationException e) {
                errorFinish(new RsError(e));
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                errorFinish(new RsError(e));
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            landscape.init(myYoStage, info);
            Task preloadTask = landscape.createPreloadTask(myYoStage);
            add(preloadTask, false);
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // A cancelled load disposes the half-built landscape so its resources are not kept; the
        // stage's shared stub stays.
        if (isCancelled() && landscape != null && landscape != myYoStage.getStubLandscape()) {
            landscape.dispose();
            landscape = null;
        }
    }
}

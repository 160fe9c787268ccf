package yo.lib.stage.landscape;

import rs.lib.task.Task;

import yo.lib.stage.YoStage;

/**
 * Builds a landscape for the stage; subclasses create it in doInit() and add its preload as a
 * child. The load finishes when the preload does, or at once when there is none.
 */
public class LandscapeLoadTask extends Task {
    public Landscape landscape;
    protected YoStage myYoStage;
    private boolean myHasPreload;

    public LandscapeLoadTask(YoStage stage, String landscapeId) {
        myYoStage = stage;
        myName = "LandscapeLoadTask, landscapeId=" + landscapeId;
    }

    @Override
    public void add(Task task, boolean isProgressable) {
        myHasPreload = true;
        super.add(task, isProgressable);
    }

    @Override
    protected void doStart() {
        super.doStart();
        if (!myHasPreload) done();
    }
}

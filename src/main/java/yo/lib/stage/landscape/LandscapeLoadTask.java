package yo.lib.stage.landscape;

import rs.lib.task.Task;

import yo.lib.stage.YoStage;

/**
 * Builds a landscape for the stage; subclasses create it in doInit() and add its preload as a
 * child. The load finishes when the preload does, with its error, or at once when there is none.
 */
public class LandscapeLoadTask extends Task {
    public Landscape landscape;
    protected YoStage myYoStage;
    private Task myPreload;

    public LandscapeLoadTask(YoStage stage, String landscapeId) {
        myYoStage = stage;
        myName = "LandscapeLoadTask, landscapeId=" + landscapeId;
    }

    @Override
    public void add(Task task, boolean isProgressable) {
        // Only the last child added is kept, and its error decides the result.
        myPreload = task;
        super.add(task, isProgressable);
    }

    @Override
    protected void doStart() {
        super.doStart();
        // With no preload, the load finishes at once.
        if (myPreload == null) done();
    }

    @Override
    protected void done() {
        // A failed preload fails the load with the same error instead of finishing it.
        if (myPreload != null && myPreload.getError() != null) {
            errorFinish(myPreload.getError());
            return;
        }
        super.done();
    }
}

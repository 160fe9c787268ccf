// Stand-in for the renderer's landscape: bound to its stage and info, it has nothing to preload and draws nothing.
package yo.lib.stage.landscape;

import rs.lib.task.Task;

import yo.lib.stage.YoStage;

public class Landscape {
    public LandscapeInfo info;
    protected YoStage myStage;

    public void init(YoStage stage, LandscapeInfo info) {
        myStage = stage;
        this.info = info;
    }

    /**
     * Finishes as soon as it starts.
     */
    public Task createPreloadTask(YoStage stage) {
        return new Task() {
            @Override
            protected void doStart() {
                done();
            }
        };
    }

    public void dispose() {
        myStage = null;
    }
}

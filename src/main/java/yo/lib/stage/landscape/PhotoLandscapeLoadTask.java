/*
 * Loads a photo landscape from a URI: builds a PhotoLandscape for it, adds its preload as a child
 * task, and disposes the landscape if the load is cancelled.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
    private Uri myUrl;

    public PhotoLandscapeLoadTask(YoStage stage, Uri url) {
        super(stage, url.toString());
        myUrl = url;
        myName = "PhotoLandscapeLoadTask, uri:" + url;
    }

    @Override
    protected void doInit() {
        super.doInit();
    
        PhotoLandscape ld = new PhotoLandscape(myUrl);
        ld.cleanInit(myYoStage);
        Task preloadTask = ld.createPreloadTask(myYoStage);
        preloadTask.progressable = false;
        add(preloadTask, false);
        landscape = ld;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // Unlike the class-based task there is no shared stub to spare, because the landscape here
        // is one this task created.
        if (isCancelled()) {
            landscape.dispose();
            landscape = null;
        }
    }
}

/*
 * Chooses the load task from the form of a landscape id. A URL or an absolute path gets a photo
 * task; any other id is loaded through its registered class.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.util.UrlUtil;

import yo.lib.stage.YoStage;

public class LandscapeLoadTaskFactory {
    
    public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
        LandscapeLoadTask task;
        boolean isFilePath = landscapeId.startsWith("/");
        Uri landscapeUri = null;
        if (UrlUtil.isUrl(landscapeId)) {
            landscapeUri = Uri.parse(landscapeId);
        }
        else if (isFilePath) {
            landscapeUri = Uri.parse("file://" + landscapeId);
        }

        if (landscapeUri != null) {
            // A content URI throws here instead of producing a task.
            if ("content".equals(landscapeUri.getScheme().toLowerCase())) {
                throw new RuntimeException("Such url load NOT supported at this level: " + landscapeUri);
            }
            task = new PhotoLandscapeLoadTask(stage, landscapeUri);
        }
        else {
            task = new LandscapeClassLoadTask(stage, landscapeId);
        }
        return task;
    }

}

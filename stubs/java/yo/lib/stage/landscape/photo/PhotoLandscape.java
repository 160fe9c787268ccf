// Stand-in for the renderer's photo landscape: its mapping of a server landscape id to the full id and its preload (the photo download) are real.
package yo.lib.stage.landscape.photo;

import android.net.Uri;

import rs.lib.task.Task;

import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class PhotoLandscape extends Landscape {
    private static final String PHOTO_FILE_NAME = "photo.png";

    private final Uri myUrl;

    public PhotoLandscape(Uri url) {
        myUrl = url;
    }

    /**
     * The full id of a landscape the server lists by short id: the URL of its folder on the
     * server, e.g. "http://host/landscape/berlin_tv", which holds "manifest.json" and the photo.
     */
    public static String composeRemoteLandscapeId(String shortId) {
        return YoServer.geti().getServerUrl() + "/landscape/" + shortId;
    }

    /**
     * Takes the known info of the URL, else an info of its own.
     */
    public void cleanInit(YoStage stage) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(myUrl.toString());
        init(stage, info != null ? info : new LandscapeInfo(myUrl.toString()));
    }

    /**
     * A remote landscape's photo is downloaded into its folder in the download dir; a file is
     * there already.
     */
    @Override
    public Task createPreloadTask(YoStage stage) {
        String scheme = myUrl.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new LandscapeFileDownloadTask(myUrl.buildUpon().appendPath(PHOTO_FILE_NAME).build(), myUrl.getLastPathSegment());
        }
        return super.createPreloadTask(stage);
    }
}

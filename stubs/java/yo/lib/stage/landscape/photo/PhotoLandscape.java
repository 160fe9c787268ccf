// Stand-in for the renderer's photo landscape: so far only the real mapping of a server landscape id to its full id.
package yo.lib.stage.landscape.photo;

import yo.lib.model.server.YoServer;

public class PhotoLandscape {

    /**
     * The full id of a landscape the server lists by short id: the URL of its folder on the
     * server, e.g. "http://host/landscape/berlin_tv".
     */
    public static String composeRemoteLandscapeId(String shortId) {
        return YoServer.geti().getServerUrl() + "/landscape/" + shortId;
    }
}

package yo.lib.model.location;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.json.JsonLoadTask;

import yo.lib.model.server.YoServer;

/**
 * Loads a location's info with the server's world request and puts it into
 * LocationInfoCollection before finishing. A server-side "error" node fails the task.
 */
public class ServerLocationInfoLoadTask extends JsonLoadTask {
    private final ServerLocationInfoRequest myRequest;
    private LocationInfo myInfo;

    public ServerLocationInfoLoadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
        super(formatUrl(request));
        myRequest = request;
    }

    private static String formatUrl(ServerLocationInfoRequest request) {
        StringBuilder url = YoServer.geti().formatBaseUrlForWorldRequest();
        // A non-null id, "auto" included, is URL-encoded and wins. The coordinates are sent only
        // when the id is null, as Java prints the floats.
        if (request.getId() != null) {
            url.append("&id=").append(Uri.encode(request.getId()));
        } else {
            url.append("&lat=").append(request.getLatitude()).append("&lon=").append(request.getLongitude());
        }
        return url.toString();
    }

    @Override
    protected void doJsonComplete(Object json) {
        JSONObject o = getJson();
        // A server-side "error" node fails the task before the "l" node is read.
        RsError error = findServerSideError(o);
        if (error != null) {
            errorFinish(error);
            return;
        }
        try {
            // The info is stored in the collection before getInfo() can return it. A missing or
            // malformed "l" node fails the task, and getInfo() then stays null.
            myInfo = LocationInfoCollection.geti().readServerInfoFromJson(o.getJSONObject("l"));
        } catch (JSONException e) {
            errorFinish(new RsError(e));
            return;
        }
        done();
    }

    public ServerLocationInfoRequest getRequest() {
        return myRequest;
    }

    /**
     * The loaded info, already in LocationInfoCollection; null until the task succeeds.
     */
    public LocationInfo getInfo() {
        return myInfo;
    }
}

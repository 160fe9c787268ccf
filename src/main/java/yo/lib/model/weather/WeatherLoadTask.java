/*
 * Turns a WeatherRequest into a weather-service URL and downloads its JSON through JsonLoadTask. A
 * response with a server-side error fails the task; any other response finishes it with the JSON
 * left in getJson(), which WeatherTask then stores in the cache.
 */
package yo.lib.model.weather;

import android.net.Uri;

import java.util.Map;

import rs.lib.RsError;
import rs.lib.json.JsonLoadTask;

import yo.lib.model.server.YoServer;

/**
 * Downloads the weather of one request. The JSON holds "location" (id, digest) and the
 * "current" or "forecast" node.
 */
public class WeatherLoadTask extends JsonLoadTask {
    private final WeatherRequest myRequest;

    public WeatherLoadTask(WeatherRequest request) {
        super(formatUrl(request));
        myRequest = request;
    }

    private static String formatUrl(WeatherRequest request) {
        StringBuilder url = YoServer.geti().formatBaseUrl("weather");
        // Only locationId is URI-encoded; requestId goes in as it is.
        url.append("&request=").append(request.requestId).append("&location=").append(Uri.encode(request.locationId));
        if (request.providerId != null) url.append("&provider=").append(Uri.encode(request.providerId));
        if (request.stationId != null) url.append("&station=").append(Uri.encode(request.stationId));
        // Each extra pair is appended as "&key=value", with the value encoded and the key not, in
        // the map's iteration order.
        if (request.params != null) {
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                url.append('&').append(param.getKey()).append('=').append(Uri.encode(param.getValue()));
            }
        }
        return url.toString();
    }

    @Override
    protected void doJsonComplete(Object json) {
        // The check runs before done(), so an error response fails the task instead of finishing
        // it.
        RsError error = findServerSideError(getJson());
        if (error != null) {
            errorFinish(error);
            return;
        }
        done();
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }
}

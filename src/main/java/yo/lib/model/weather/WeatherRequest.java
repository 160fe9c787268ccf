package yo.lib.model.weather;

import java.util.Map;

/**
 * A request for the "current" or "forecast" weather of a resolved location id.
 */
public class WeatherRequest {
    /**
     * Cache key and isLoading() key, compared as given. Must be non-null.
     */
    public String locationId;
    public String requestId;
    /**
     * Null leaves "provider" out of the URL and matches only a cached entry without a provider.
     */
    public String providerId;
    public String stationId;
    /**
     * Extra query pairs; null adds none.
     */
    public Map<String, String> params;
    public boolean background;
    /**
     * Who asks, e.g. "notification" or "widget".
     */
    public String clientItem;

    public WeatherRequest(String locationId, String requestId) {
        this.locationId = locationId;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", stationId=" + stationId
            + ", params=" + params + ", background=" + background + ", clientItem=" + clientItem;
    }
}

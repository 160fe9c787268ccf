package yo.lib.model.server;

import rs.lib.ServerParams;

/**
 * The weather service: the server URL for world and weather requests, the parameters every
 * request carries, and the URL of the location suggestion search.
 */
public class YoServer {
    private static YoServer ourInstance;

    /**
     * Sent as "version" with every request; 0 until assigned.
     */
    public int version;
    public String locationServerUrl;

    private String myServerUrl;
    private final ServerParams myParams = new ServerParams();

    private YoServer(String serverUrl) {
        myServerUrl = serverUrl;
    }

    public static void instantiate(String serverUrl) {
        // A later call replaces the instance, and the parameters of the earlier one are lost.
        ourInstance = new YoServer(serverUrl);
    }

    /**
     * Null before instantiate().
     */
    public static YoServer geti() {
        // Every URL builder here dereferences this, so instantiate() must run before any request
        // is formatted.
        return ourInstance;
    }

    public String getServerUrl() {
        return myServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        myServerUrl = serverUrl;
    }

    public ServerParams getParams() {
        return myParams;
    }

    /**
     * The URL of a service with the version and the common parameters, e.g.
     * "http://host/weather?version=2&cid=15d3ef79800"; callers append their own "&" pairs.
     */
    public StringBuilder formatBaseUrl(String service) {
        // A new builder on every call, so callers can append to it freely. The common parameters
        // follow the version as toQuery() returns them.
        return new StringBuilder(myServerUrl).append('/').append(service).append("?version=").append(version).append(myParams.toQuery());
    }

    public StringBuilder formatBaseUrlForWorldRequest() {
        return formatBaseUrl("world");
    }
}

package rs.lib;

import android.net.Uri;

import java.util.LinkedHashMap;

/**
 * Query parameters sent with every server request.
 */
public class ServerParams {
    /**
     * A linked map keeps keys in the order they were first put. Putting a key again replaces its
     * value in place.
     */
    private final LinkedHashMap<String, String> myParams = new LinkedHashMap<>();

    public synchronized void put(String key, String value) {
        myParams.put(key, value);
    }

    /**
     * The parameters as "&key=value" pairs, values URL-encoded, ready to append to a query.
     */
    public synchronized String toQuery() {
        StringBuilder query = new StringBuilder();
        for (String key : myParams.keySet()) {
            String value = myParams.get(key);
            // Keys go in as they are, and a null value gives "key=". put("lang", "de") gives
            // "&lang=de"; an empty map gives "".
            query.append("&").append(key).append("=").append(value == null ? "" : Uri.encode(value));
        }
        return query.toString();
    }
}

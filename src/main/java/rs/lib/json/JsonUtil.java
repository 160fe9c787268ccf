package rs.lib.json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;

/**
 * Null-tolerant reads and writes of JSON values. Reads return null (NaN for numbers, the default
 * for booleans) for a missing key or a null object; writes to a null object do nothing.
 */
public class JsonUtil {

    public static String getString(JSONObject o, String key) {
        // An explicit JSON null also gives null. Other values come back as text, so 5 gives "5".
        if (o == null || !o.has(key) || o.isNull(key)) {
            return null;
        }
        return o.optString(key);
    }

    public static boolean getBoolean(JSONObject o, String key, boolean defaultValue) {
        // A present value that is not a boolean or "true"/"false" falls back to the default.
        if (o == null || !o.has(key)) {
            return defaultValue;
        }
        return o.optBoolean(key, defaultValue);
    }

    public static double getDouble(JSONObject o, String key) {
        if (o == null || !o.has(key)) {
            return Double.NaN;
        }
        // A present value that is not a number, or is JSON null, gives NaN. Numeric strings are
        // converted.
        return o.optDouble(key);
    }

    /**
     * Follows a '/'-separated path of object keys, e.g. "location/digest".
     */
    public static JSONObject findNode(JSONObject o, String path) {
        JSONObject node = o;
        // Each segment must name an object. A missing key or a non-object value gives null.
        for (String key : path.split("/")) {
            if (node == null) {
                return null;
            }
            node = node.optJSONObject(key);
        }
        return node;
    }

    /**
     * A single value is wrapped in an array of one; null gives an empty array.
     */
    public static JSONArray toArray(Object value) {
        // An array is returned as is, not copied. Changes to the result reach the caller's array.
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        if (value != null) {
            array.put(value);
        }
        return array;
    }

    public static void put(JSONObject o, String key, String value) {
        putValue(o, key, value);
    }

    public static void putBoolean(JSONObject o, String key, boolean value) {
        putValue(o, key, value);
    }

    public static void putObject(JSONObject o, String key, JSONObject value) {
        putValue(o, key, value);
    }

    public static void putArray(JSONObject o, String key, JSONArray value) {
        putValue(o, key, value);
    }

    /**
     * A null object is silently skipped. Errors from put() are logged, not thrown.
     */
    private static void putValue(JSONObject o, String key, Object value) {
        if (o == null) {
            return;
        }
        try {
            o.put(key, value);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * The object in the file, or null when there is no file.
     */
    public static JSONObject readFile(File file) throws IOException, JSONException {
        // A missing file gives null. A present file that cannot be read or parsed throws.
        if (!file.exists()) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static void writeFile(File file, JSONObject o) throws IOException {
        // Creates the file or replaces its whole content with compact UTF-8 JSON.
        Files.write(file.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String stringify(JSONObject o) {
        // A null object throws NullPointerException.
        return o.toString();
    }

    /**
     * The region of a suggestion row, or null.
     */
    public static String getRegionName(JSONObject row) {
        // A missing or JSON-null region gives null.
        return getString(row, "region");
    }
}

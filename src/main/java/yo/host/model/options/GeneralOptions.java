package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * General option values: the client id sent to the server, the install version, the launch count
 * and the time format.
 */
public class GeneralOptions {
    private static JSONObject node() {
        return Options.geti().section("general");
    }

    public static String getClientId() {
        // Null until a client id is set.
        return JsonUtil.getString(node(), "clientId");
    }

    public static void setClientId(String value) {
        JsonUtil.put(node(), "clientId", value);
    }

    public static void setInstallVersionCode(int value) {
        // Kept as text, not a number, so a reader must parse it.
        JsonUtil.put(node(), "installVersionCode", Integer.toString(value));
    }

    public static int getLaunchCount() {
        // 0 when the count was never stored or is not a number.
        return node().optInt("launchCount", 0);
    }

    /**
     * A TimeFormat pattern; null until one is set.
     */
    public static String getTimeFormat() {
        return JsonUtil.getString(node(), "timeFormat");
    }

    public static void setTimeFormat(String value) {
        JsonUtil.put(node(), "timeFormat", value);
    }
}

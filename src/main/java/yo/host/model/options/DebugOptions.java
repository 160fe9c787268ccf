package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Debug option values. The server URL, when set, replaces the weather server in builds that throw
 * on errors; this is how a run is pointed at a local server.
 */
public class DebugOptions {
    private static JSONObject node() {
        return Options.geti().section("debug");
    }

    public static String getServerUrl() {
        return JsonUtil.getString(node(), "serverUrl");
    }

    public static boolean isAdsDisabled() {
        // Ads stay on unless the option is set.
        return JsonUtil.getBoolean(node(), "adsDisabled", false);
    }

    public static boolean isAnalyticsEnabled() {
        // Analytics are on when the option is absent.
        return JsonUtil.getBoolean(node(), "analyticsEnabled", true);
    }
}

package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The weather providers chosen in the options; null leaves the choice to the server.
 */
public class WeatherProviders {
    /**
     * Each getter returns null when its key is absent.
     */
    private static JSONObject node() {
        return Options.geti().section("weatherProviders");
    }

    public static String getCurrentProviderId() {
        return JsonUtil.getString(node(), "current");
    }

    public static String getForecastProviderId() {
        return JsonUtil.getString(node(), "forecast");
    }

    public static String getUsaForecastProviderId() {
        return JsonUtil.getString(node(), "usaForecast");
    }
}

package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Whether the temperature is shown in the status bar (an ongoing notification) and whether
 * notifications may alert; both are on until switched off.
 */
public class NotificationOptions {
    private static JSONObject node() {
        return Options.geti().section("notification");
    }

    public static boolean isStatusEnabled() {
        // Absent keys leave the status notification on.
        return JsonUtil.getBoolean(node(), "status", true);
    }

    public static boolean isAlertEnabled() {
        // Alerts are likewise on until the option is set false.
        return JsonUtil.getBoolean(node(), "alert", true);
    }
}

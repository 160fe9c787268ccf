/*
 * Typed getters and setters over the engine's SharedPreferences under fixed string keys. Every
 * call fetches the preferences anew. Each setter commits its single change with apply(), which
 * writes in the background. Absent flags read as false, except the storage warning, and absent
 * counters read as 0.
 */
package yo.host.model.options;

import android.content.SharedPreferences;

import java.util.Date;

import rs.lib.Engine;
import rs.lib.time.TimeUtil;

/**
 * Values kept in the app's preferences rather than in the options file: the last remote config
 * fetch, and what the guides have shown.
 */
public class HostPreferences {
    private static SharedPreferences prefs() {
        return Engine.getInstance().getPreferences();
    }

    /**
     * Shared reader for the "seen" flags: an absent key reads as false, so a flag counts as seen
     * only once true has been stored.
     */
    private static boolean get(String key) {
        return prefs().getBoolean(key, false);
    }

    /**
     * Null before the first fetch.
     */
    public static Date getLastFetchTime() {
        return TimeUtil.parse(prefs().getString("remoteConfigLastFetchTimestamp", null));
    }

    /**
     * Stored as text (TimeUtil.format), which keeps the milliseconds.
     */
    public static void setLastFetchTime(Date time) {
        // The time must not be null when another part of the code relies on reading it back; it
        // goes through the same TimeUtil pair that getLastFetchTime parses.
        prefs().edit().putString("remoteConfigLastFetchTimestamp", TimeUtil.format(time)).apply();
    }

    public static boolean isWelcomeSeen() {
        return get("welcomeSeen");
    }

    public static void setWelcomeSeen(boolean value) {
        prefs().edit().putBoolean("welcomeSeen", value).apply();
    }

    public static boolean isDescriptionSeen() {
        return get("descriptionSeen");
    }

    public static void setDescriptionSeen(boolean value) {
        prefs().edit().putBoolean("descriptionSeen", value).apply();
    }

    public static boolean isFeatureSuggestSeen() {
        return get("featureSuggestSeen");
    }

    public static void setFeatureSuggestSeen(boolean value) {
        prefs().edit().putBoolean("featureSuggestSeen", value).apply();
    }

    public static boolean isMoment3dTutorialSeen() {
        return get("moment3dTutorialSeen");
    }

    public static boolean isRateSuggestedAfterUpdate() {
        return get("rateSuggestedAfterUpdate");
    }

    public static boolean isRateSeen() {
        return get("rateSeen");
    }

    public static boolean isAdSuggestionSeen() {
        return get("adSuggestionSeen");
    }

    public static boolean isTryYoWindowViewSeen() {
        return get("tryViewSeen");
    }

    /**
     * One flag per landscape: the key is "landscapeSeen/" plus the id, so the id "abc" reads
     * "landscapeSeen/abc". Each landscape starts unseen.
     */
    public static boolean isLandscapeSeen(String landscapeId) {
        return get("landscapeSeen/" + landscapeId);
    }

    /**
     * On until the user unticks it.
     */
    public static boolean isExternalStorageWarningEnabled() {
        return prefs().getBoolean("externalStorageWarning", true);
    }

    public static void setExternalStorageWarningEnabled(boolean value) {
        prefs().edit().putBoolean("externalStorageWarning", value).apply();
    }

    /**
     * Both counters read 0 until a value has been stored under their keys.
     */
    public static long getUsageCount() {
        return prefs().getLong("usageCount", 0);
    }

    public static long getOfferCount() {
        return prefs().getLong("offerCount", 0);
    }
}

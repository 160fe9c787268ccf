/*
 * Per-offer scheduling values kept in SharedPreferences under keys built from a prefix and the
 * offer name. This gives REMINDER and SALE their own next time and interval, and unset values read
 * as 0.
 */
package yo.host.model.options;

import android.content.SharedPreferences;

import java.util.Date;

import rs.lib.Engine;

/**
 * When the offers are next due. Times are usage counts, not clock times; -1 turns an offer off.
 */
public class OfferPreferences {
    /**
     * Used as key suffixes: getNextTime(SALE) reads "offerNextTime/sale".
     */
    public static final String REMINDER = "reminder";
    public static final String SALE = "sale";

    private static SharedPreferences prefs() {
        return Engine.getInstance().getPreferences();
    }

    public static long getNextTime(String offer) {
        return prefs().getLong("offerNextTime/" + offer, 0);
    }

    public static void setNextTime(String offer, long value) {
        prefs().edit().putLong("offerNextTime/" + offer, value).apply();
    }

    public static long getInterval(String offer) {
        return prefs().getLong("offerInterval/" + offer, 0);
    }

    public static void setInterval(String offer, long value) {
        prefs().edit().putLong("offerInterval/" + offer, value).apply();
    }

    /**
     * Null before the first sale.
     */
    public static Date getSaleDate() {
        // -1 marks that no date is stored and is turned into null here.
        long time = prefs().getLong("saleDate", -1);
        return time == -1 ? null : new Date(time);
    }

    public static void setSaleDate(Date date) {
        // The date must not be null, since getTime() is called on it; it is stored as epoch
        // milliseconds.
        prefs().edit().putLong("saleDate", date.getTime()).apply();
    }

    public static boolean isFreeTrialSeen() {
        return prefs().getBoolean("freeTrialSeen", false);
    }

    public static long getFreeTrialThreshold() {
        return prefs().getLong("freeTrialThreshold", 0);
    }
}

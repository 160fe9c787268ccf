/*
 * Computes sunrise and sunset for one date and place in the constructor and keeps only those two
 * hours, which the getters return. The date's UTC noon becomes a Julian day, from which the solar
 * transit and the hour angle follow, and toLocalHour turns the two event times into local hours
 * wrapped to 0 to 24.
 */
package rs.lib.astro;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset of one day at one place, in local decimal hours (6.5 is 6:30), from the
 * sunrise equation. Polar day and polar night give NaN.
 */
public class SunRiseSetTime {
    /**
     * Julian days of the J2000 epoch and of the Unix epoch, so a Julian day minus UNIX_EPOCH_JD is
     * days since 1970.
     */
    private static final double J2000 = 2451545.0;
    private static final double UNIX_EPOCH_JD = 2440587.5;

    private final double myRiseHour;
    private final double mySetHour;

    /**
     * @param month 1 to 12
     * @param timeZone offset from UTC in hours
     */
    public SunRiseSetTime(double latitude, double longitude, int year, int month, int day, float timeZone) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0, 0);
        // Milliseconds since 1970 at UTC noon, turned into days and shifted by the epoch, give the
        // Julian day of that noon.
        double noonJd = calendar.getTimeInMillis() / 86400000.0 + UNIX_EPOCH_JD;
        double n = Math.round(noonJd - J2000 + 0.0008);

        // Longitude shifts mean solar noon by its share of a day: 90 degrees east makes it 0.25
        // days earlier.
        double meanSolarTime = n - longitude / 360;
        double anomaly = (357.5291 + 0.98560028 * meanSolarTime) % 360;
        double m = Math.toRadians(anomaly);
        double center = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((anomaly + center + 180 + 102.9372) % 360);
        double transit = J2000 + meanSolarTime + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);

        double sinDeclination = Math.sin(lambda) * Math.sin(Math.toRadians(23.44));
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double phi = Math.toRadians(latitude);
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDeclination)
            / (Math.cos(phi) * cosDeclination);
        // Outside -1 to 1 acos has no value, because the sun stays above or below the horizon all
        // day, so both hours become NaN.
        if (cosHourAngle < -1 || cosHourAngle > 1) {
            myRiseHour = Double.NaN;
            mySetHour = Double.NaN;
            return;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        // The hour angle over 360 is the fraction of a day between transit and rise, or between
        // transit and set.
        myRiseHour = toLocalHour(transit - hourAngle / 360, timeZone);
        mySetHour = toLocalHour(transit + hourAngle / 360, timeZone);
    }

    private static double toLocalHour(double jd, float timeZone) {
        double utcHours = (jd - UNIX_EPOCH_JD) * 24;
        // Example: a jd that gives 23.5 UTC with timeZone 2 becomes 25.5 % 24 = 1.5, and a
        // negative remainder such as -1 is lifted to 23.
        double local = (utcHours + timeZone) % 24;
        return local < 0 ? local + 24 : local;
    }

    public double getRiseHour() {
        return myRiseHour;
    }

    public double getSetHour() {
        return mySetHour;
    }
}

package yo.lib.model.location.moment;

import java.time.LocalDate;

import rs.lib.astro.SunRiseSetTime;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;

/**
 * The location shown and its day. apply() takes a change of the location: the day becomes
 * today's date at the location, in its time zone.
 */
public class MomentModel {
    public final Location location;
    public final Day day = new Day();

    public MomentModel(LocationManager locationManager) {
        location = new Location(locationManager);
    }

    public void apply() {
        // Info is kept under resolved ids, so an alias such as "home" is resolved first.
        String id = location.getLocationManager().resolveId(location.getId());
        LocationInfo info = LocationInfoCollection.geti().get(id);
        // Without loaded info, the day keeps its previous place and date.
        if (info == null) return;
        ServerLocationInfo serverInfo = info.getServerInfo();
        day.set(serverInfo.getLatitude(), serverInfo.getLongitude(), info.getTimeZone(), System.currentTimeMillis());
    }

    /**
     * One date at one place; until a location is applied, today in UTC at no place.
     */
    public static class Day {
        /**
         * The Easter days, Good Friday to Easter Monday.
         */
        public static final int EASTER = 4;

        private double myLatitude = Double.NaN;
        private double myLongitude = Double.NaN;
        /**
         * 0 until set() is called, so an unapplied day uses UTC.
         */
        private float myTimeZone;
        private LocalDate myDate = LocalDate.now(java.time.ZoneOffset.UTC);

        /**
         * @param timeZone offset from UTC in hours
         * @param time UTC milliseconds of a moment on the day
         */
        void set(double latitude, double longitude, float timeZone, long time) {
            myLatitude = latitude;
            myLongitude = longitude;
            myTimeZone = timeZone;
            // The moment is shifted to local time and then floored to whole days. For example,
            // time 0 with timeZone -3 gives -10800000, and floorDiv gives epoch day -1 where "/"
            // would give 0. A 5.5-hour zone adds 19800000 ms.
            myDate = LocalDate.ofEpochDay(Math.floorDiv(time + (long) (timeZone * 3600000), 86400000L));
        }

        public boolean isNotableDate(int id) {
            if (id != EASTER) return false;
            // Both dates are in the same year, because Easter Sunday is computed for myDate's
            // year.
            long days = myDate.toEpochDay() - easterSunday(myDate.getYear()).toEpochDay();
            // -2 is Good Friday and +1 is Easter Monday.
            return days >= -2 && days <= 1;
        }

        public SunRiseSetTime getSunRiseSetTime() {
            // Before apply(), the latitude and longitude are NaN.
            return new SunRiseSetTime(myLatitude, myLongitude, myDate.getYear(), myDate.getMonthValue(), myDate.getDayOfMonth(), myTimeZone);
        }

        /**
         * The Gregorian computus.
         */
        private static LocalDate easterSunday(int year) {
            // Integer arithmetic throughout for Gregorian years. n / 31 gives the month (3 or 4)
            // and n % 31 + 1 gives the day of the month.
            int a = year % 19, b = year / 100, c = year % 100;
            int d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
            int h = (19 * a + b - d - g + 15) % 30;
            int i = c / 4, k = c % 4;
            int l = (32 + 2 * e + 2 * i - h - k) % 7;
            int m = (a + 11 * h + 22 * l) / 451;
            int n = h + l - 7 * m + 114;
            return LocalDate.of(year, n / 31, n % 31 + 1);
        }
    }
}

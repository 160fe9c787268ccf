/*
 * Formats and parses UTC timestamps with one fixed millisecond pattern.
 */
package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as readable UTC text, e.g. "2026-12-12T19:18:31.000Z"; format and parse round-trip.
 */
public class TimeUtil {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A new instance on each call, because a SimpleDateFormat is not thread-safe; the UTC zone is
     * what makes the literal 'Z' correct.
     */
    private static SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date now() {
        return new Date();
    }

    public static String format(Date date) {
        return date == null ? null : createFormat().format(date);
    }

    /**
     * Null or unreadable text gives null.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return createFormat().parse(text);
        } catch (ParseException e) {
            // Text that does not fit the pattern, for example one with no milliseconds, gives null
            // instead of an exception.
            return null;
        }
    }
}

package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.event.EventDispatcher;

/**
 * The time-of-day format the user chose, as a SimpleDateFormat pattern such as "HH:mm:ss" or
 * "h:mm:ss a". onChange fires when it changes.
 */
public class TimeFormat {
    public static final String FORMAT_24 = "HH:mm:ss";

    public static EventDispatcher onChange = new EventDispatcher();

    private static String format = FORMAT_24;

    public static String formatTime(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps "a" as AM/PM. The default time zone applies.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String getFormat() {
        return format;
    }

    public static void setFormat(String value) {
        // Null and unchanged values are ignored, so listeners fire only on a real change. They
        // receive a null event.
        if (value == null || value.equals(format)) {
            return;
        }
        format = value;
        onChange.dispatch(null);
    }
}

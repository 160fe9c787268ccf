package rs.lib.util;

import java.util.regex.Pattern;

public class UrlUtil {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    /**
     * True for text that starts with a scheme and "://", such as "http://..." or "file:///...".
     */
    public static boolean isUrl(String text) {
        return text != null && SCHEME.matcher(text).matches();
    }
}

package yo.lib.model.location;

/**
 * Location ids. The server writes geoname ids as "gn:2640729"; the app keys them by the bare
 * number, "2640729".
 */
public class LocationUtil {
    private static final String GEONAME_PREFIX = "gn:";

    /**
     * Strips the "gn:" prefix. Ids without it, such as "home" or a bare number, stay as they are;
     * null stays null.
     */
    public static String normalizeId(String id) {
        if (id != null && id.startsWith(GEONAME_PREFIX)) {
            // Only one leading prefix is stripped, so gn:gn:1 becomes gn:1.
            return id.substring(GEONAME_PREFIX.length());
        }
        return id;
    }
}

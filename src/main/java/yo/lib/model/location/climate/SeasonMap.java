/*
 * Holds the four season ids as string constants, an ordered list of them, and a map from each id
 * to its display name, which a static block fills once when the class loads.
 */
package yo.lib.model.location.climate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The seasons a location can be set to, in order, with their English names.
 */
public class SeasonMap {
    public static final String SEASON_SPRING = "spring";
    public static final String SEASON_SUMMER = "summer";
    public static final String SEASON_AUTUMN = "autumn";
    public static final String SEASON_WINTER = "winter";

    /**
     * Fixed order spring, summer, autumn, winter, so index 0 is spring and index 3 is winter; the
     * list is unmodifiable.
     */
    public static final List<String> SEASONS = Collections.unmodifiableList(Arrays.asList(SEASON_SPRING, SEASON_SUMMER, SEASON_AUTUMN, SEASON_WINTER));

    /**
     * Looking up an id that is not in SEASONS gives null.
     */
    public static final Map<String, String> SEASON_NAMES = new HashMap<>();
    static {
        SEASON_NAMES.put(SEASON_SPRING, "Spring");
        SEASON_NAMES.put(SEASON_SUMMER, "Summer");
        SEASON_NAMES.put(SEASON_AUTUMN, "Autumn");
        SEASON_NAMES.put(SEASON_WINTER, "Winter");
    }
}

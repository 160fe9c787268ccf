package yo.lib.model.location;

/**
 * The weather station of a location, by its ICAO code.
 */
public class StationInfo {
    private final String myId;

    /**
     * The id is kept as given; nothing here checks its form.
     */
    public StationInfo(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }
}

package yo.lib.model.location;

/**
 * Changes of a location record since its last apply(); all means every field may have changed.
 */
public class LocationInfoDelta {
    /**
     * The only flag; every setter of LocationInfo sets it.
     */
    public boolean all;
}

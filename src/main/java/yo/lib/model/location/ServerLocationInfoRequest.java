package yo.lib.model.location;

/**
 * What to ask the server about: a location id, "auto" (the location of the device's IP address),
 * or, with a null id, the coordinates.
 */
public class ServerLocationInfoRequest {
    private final String myId;
    /**
     * NaN until setCoordinates() is called. The coordinates are only used when the id is null.
     */
    private float myLatitude = Float.NaN;
    private float myLongitude = Float.NaN;
    private boolean myIsBackground;
    private boolean myIsForceUpdate;

    public ServerLocationInfoRequest(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public void setCoordinates(float latitude, float longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public float getLatitude() {
        return myLatitude;
    }

    public float getLongitude() {
        return myLongitude;
    }

    /**
     * Marks a load started by a background job.
     */
    public void setBackground(boolean value) {
        myIsBackground = value;
    }

    /**
     * Marks a load that replaces info already stored; every load asks the server.
     */
    public void setForceUpdate(boolean value) {
        myIsForceUpdate = value;
    }

    @Override
    public String toString() {
        // For logs; it lists every field.
        return "id=" + myId + ", latitude=" + myLatitude + ", longitude=" + myLongitude + ", background=" + myIsBackground
            + ", forceUpdate=" + myIsForceUpdate;
    }
}

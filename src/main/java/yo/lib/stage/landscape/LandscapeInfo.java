package yo.lib.stage.landscape;

/**
 * One landscape, by id; its local state exists once the landscape is stored on the device.
 */
public class LandscapeInfo {
    private final String myId;
    private LocalLandscapeInfo myLocalInfo;

    public LandscapeInfo(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public LocalLandscapeInfo getLocalInfo() {
        return myLocalInfo;
    }
}

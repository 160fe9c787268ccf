package yo.lib.stage.landscape;

/**
 * One landscape, by id; its local state exists once the landscape is stored on the device.
 * A class landscape has its class and manifest from the start; a remote one has no class, and
 * its manifest comes from the server.
 */
public class LandscapeInfo {
    private final String myId;
    /**
     * Fixed at construction; null for a remote landscape.
     */
    private final Class<? extends Landscape> myLandscapeClass;
    /**
     * Null until the landscape's state is stored, or until a location lists it.
     */
    private LocalLandscapeInfo myLocalInfo;
    private LandscapeManifest myManifest;

    public LandscapeInfo(String id) {
        // A remote landscape: no class, and no manifest until one is set.
        this(id, null, null);
    }

    public LandscapeInfo(String id, Class<? extends Landscape> landscapeClass, LandscapeManifest manifest) {
        myId = id;
        myLandscapeClass = landscapeClass;
        myManifest = manifest;
    }

    public String getId() {
        return myId;
    }

    public Class<? extends Landscape> getLandscapeClass() {
        return myLandscapeClass;
    }

    public LocalLandscapeInfo getLocalInfo() {
        return myLocalInfo;
    }

    public void setLocalInfo(LocalLandscapeInfo localInfo) {
        myLocalInfo = localInfo;
    }

    /**
     * Null until a remote landscape's manifest is loaded.
     */
    public LandscapeManifest getManifest() {
        return myManifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        myManifest = manifest;
    }
}

package yo.app.activity;

/**
 * A landscape offered on the main screen: its id, the drawable that shows it, and how many offers
 * may be shown at most.
 */
public class LandscapeInfo2 {
    public String id;
    public int imageId;
    public int showLimit;

    public LandscapeInfo2(String id, int imageId, int showLimit) {
        this.id = id;
        this.imageId = imageId;
        this.showLimit = showLimit;
    }
}

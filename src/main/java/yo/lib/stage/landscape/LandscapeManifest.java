package yo.lib.stage.landscape;

/**
 * What a landscape says about itself.
 */
public class LandscapeManifest {
    private final String myName;

    /**
     * Immutable: the name is set once here and never changed.
     */
    public LandscapeManifest(String name) {
        myName = name;
    }

    /**
     * The English name; callers translate it.
     */
    public String getName() {
        return myName;
    }
}

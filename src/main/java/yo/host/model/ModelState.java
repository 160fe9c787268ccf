package yo.host.model;

/**
 * Whether the user has paid, read once the options are loaded. There is no purchase here, so the
 * user is unpaid unless the build is the full version.
 */
public class ModelState {
    private boolean myIsPaid;

    public void init() {
        // Read only here, so a later change of the full-version flag is not seen until init() runs
        // again.
        myIsPaid = HostModel.isFullVersion;
    }

    /**
     * Ads are for unpaid users.
     */
    public boolean canShowAds() {
        return !myIsPaid;
    }
}

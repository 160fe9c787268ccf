/*
 * Shows the landscape offer through the guide manager's dialog, and finishes the step when that
 * dialog is dismissed by any route.
 */
package yo.app.activity.guide;

import yo.app.activity.LandscapeInfo2;

public class LandscapeOfferGuide extends GuideStep {
    private final LandscapeInfo2 landscape;

    public LandscapeOfferGuide(GuideManager manager, LandscapeInfo2 landscape) {
        super(manager);
        this.landscape = landscape;
    }

    @Override
    protected void performAction() {
        getMainActivity().getGuideManager().showLandscapeOffer(landscape, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}

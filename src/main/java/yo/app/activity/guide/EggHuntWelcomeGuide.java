package yo.app.activity.guide;

import rs.lib.locale.LocaleManager;

public class EggHuntWelcomeGuide extends Guide {

    public EggHuntWelcomeGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void doStart() {
        getApp().getView().screen.stage.getModel().eggHuntModel.welcomeSeen = true;
        showMessage(LocaleManager.get("Happy Easter! Eggs are hidden in the landscape."));
    }
}

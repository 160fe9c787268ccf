package yo.app.activity.guide;

import rs.lib.locale.LocaleManager;

import yo.host.model.options.HostPreferences;

public class WelcomeGuide extends Guide {
    /**
     * The home was just chosen in the location search.
     */
    public boolean isAfterLocationSearch;

    public WelcomeGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void doStart() {
        HostPreferences.setWelcomeSeen(true);
        String message = LocaleManager.get("Welcome!");
        if (isAfterLocationSearch) message += " " + LocaleManager.get("The weather at your home is shown when the app starts.");
        showMessage(message);
    }
}

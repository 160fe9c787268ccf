package yo.app.activity.guide;

import rs.lib.locale.LocaleManager;

import yo.host.model.options.OfferPreferences;

/**
 * Reminds once of the full version; the reminder is then off.
 */
public class ReminderGuide extends Guide {

    public ReminderGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void doStart() {
        OfferPreferences.setNextTime(OfferPreferences.REMINDER, -1);
        showMessage(LocaleManager.get("The full version has no ads, no limitations and all landscapes."));
    }
}

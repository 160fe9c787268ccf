/*
 * Switches to the home location if needed and shows a simple landscape dialog announcing new
 * landscapes. The dialog's action marks the home's landscapes as notified, which stops
 * GuideManager from picking this guide again. It also opens the landscape screen with
 * extra_show_new set.
 */
package yo.app.activity.guide;

import android.os.Bundle;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;

import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.app.view.controls.LandscapeDialog;
import yo.app.view.controls.LandscapeDialogBuilder;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class NewLandscapesGuide extends GuideStep {

    public NewLandscapesGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void performAction() {
        getApp().thread.post(new Runnable() {
                @Override
                public void run() {
                    // Returns early if the step finished before this app-thread post ran.
                    if(isFinished()) return;
                    showNewLandscapes();
                }
        });
    }

    private void showNewLandscapes () {
        final MainActivity activity = manager.getActivity();
        final AppController controller = activity.getApp();
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        // The dialog concerns the home location's landscapes, so the view is switched to home
        // first.
        if (!Location.ID_HOME.equals(lm.getSelectedId())) {
            controller.selectLocation(Location.ID_HOME, true);
        }
        LandscapeDialogBuilder buider = controller.getView().screen.getHud().getLandscapeDialogBuilder();
        LandscapeDialog dialog = new LandscapeDialog(buider);
        dialog.setTitle(LocaleManager.get("New landscapes added"));
        dialog.mode = LandscapeDialog.MODE_SIMPLE;
        dialog.onAction = new Runnable() {
            @Override
            public void run() {
                Engine.getInstance().mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinished()) return;
                        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
                        // No other path in this class marks the landscapes notified.
                        lm.markAllLandscapesNotified(lm.getHomeId());

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("extra_show_new", true);
                        activity.showLandscapes(bundle);
                    }
                });
                // The step finishes on a later turn of the main thread, after the posted work.
                complete();
            }
        };
        dialog.show();
    }
}

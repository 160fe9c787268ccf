/*
 * Shows the landscape collection dialog in simple mode on the app thread, and completes the step
 * when that dialog closes.
 */
package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.app.view.controls.LandscapeDialog;
import yo.app.view.controls.LandscapeDialogBuilder;

public class LandscapeCollectionGuide extends GuideStep {

    public LandscapeCollectionGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void performAction() {
        getApp().thread.post(new Runnable() {
            @Override
            public void run() {
                // The step may already be finished when this posted work runs.
                if (isFinished()) return;
                showCollection();
            }
        });
    }

    private void showCollection() {
        LandscapeDialogBuilder buider = getApp().getView().screen.getHud().getLandscapeDialogBuilder();
        LandscapeDialog dialog = new LandscapeDialog(buider);
        dialog.setTitle(LocaleManager.get("Landscape collection"));
        dialog.mode = LandscapeDialog.MODE_SIMPLE;
        dialog.onClose.add(collectionListener);
        dialog.show();
    }

    private EventListener collectionListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LandscapeDialog dialog = ((LandscapeDialog.DialogClosedEvent) e).dialog;
            // The listener removes itself before calling complete, so it handles a single close.
            dialog.onClose.remove(this);
            complete();
        }
    };
}

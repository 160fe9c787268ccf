// Stand-in for the renderer's app view: the screen with the stage and its HUD, whose controls are plain Android views and dialogs.
package yo.app.view;

import android.app.Activity;
import android.widget.Button;

import yo.app.R;
import yo.app.view.controls.LandscapeDialogBuilder;
import yo.app.view.controls.LocationButtonController;
import yo.lib.stage.YoStage;

public class AppView {
    public final Screen screen;

    public AppView(YoStage stage, Activity activity) {
        screen = new Screen(stage, new Hud(activity));
    }

    public static class Screen {
        public final YoStage stage;
        private final Hud myHud;

        Screen(YoStage stage, Hud hud) {
            this.stage = stage;
            myHud = hud;
        }

        public Hud getHud() {
            return myHud;
        }
    }

    /**
     * The location button is the layout's location_button.
     */
    public static class Hud {
        private final LocationButtonController myLocationButtonController;
        private final LandscapeDialogBuilder myLandscapeDialogBuilder;

        Hud(Activity activity) {
            myLocationButtonController = new LocationButtonController((Button) activity.findViewById(R.id.location_button));
            myLandscapeDialogBuilder = new LandscapeDialogBuilder(activity);
        }

        public LocationButtonController getLocationButtonController() {
            return myLocationButtonController;
        }

        public LandscapeDialogBuilder getLandscapeDialogBuilder() {
            return myLandscapeDialogBuilder;
        }
    }
}

package yo.app;

import android.content.Context;

import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.Dispatcher;

import yo.app.activity.MainActivity;
import yo.app.activity.guide.InspectorTutorial;
import yo.app.view.AppView;
import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.load.SelectLocationTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.stage.model.YoStageModel;

/**
 * The main screen's stage and the app thread it runs on. The stage is switched to a location and
 * to a landscape on the app thread.
 */
public class AppController {
    /**
     * The app thread, the stage's own.
     */
    public final Dispatcher thread;

    private final MainActivity myActivity;
    private final Stage myStage = new Stage();
    private final YoStage myYoStage;
    private final AppView myView;
    private final TutorialController myTutorialController;
    private SelectLocationTask mySelectTask;

    public AppController(MainActivity activity) {
        myActivity = activity;
        thread = myStage.getThreadController();
        myYoStage = new YoStage(new YoStageModel(new MomentModel(getLocationManager())));
        myView = new AppView(myYoStage, activity);
        myTutorialController = new TutorialController(new InspectorTutorial(activity));
    }

    /**
     * Loads the stage's UI, then shows the selected location, if there is one.
     */
    public void start() {
        thread.post(new Runnable() {
            @Override
            public void run() {
                UiPreloadTask task = new UiPreloadTask(myStage);
                task.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        String id = getLocationManager().getSelectedId();
                        if (id != null) switchStage(id);
                    }
                });
                task.start();
            }
        });
    }

    /**
     * Ends the app thread.
     */
    public void dispose() {
        myStage.dispose();
    }

    public AppView getView() {
        return myView;
    }

    public Context getContext() {
        return myActivity;
    }

    public TutorialController getTutorialController() {
        return myTutorialController;
    }

    /**
     * Selects the location and switches the stage to it on the app thread. Any thread may call.
     */
    public void selectLocation(final String locationId, boolean skipRecent) {
        LocationManager lm = getLocationManager();
        lm.selectLocation(locationId, skipRecent);
        lm.apply();
        thread.post(new Runnable() {
            @Override
            public void run() {
                switchStage(locationId);
            }
        });
    }

    /**
     * A newer switch cancels the one still running.
     */
    private void switchStage(String locationId) {
        if (mySelectTask != null) mySelectTask.cancel();
        mySelectTask = new SelectLocationTask(myYoStage, locationId);
        mySelectTask.start();
    }

    /**
     * Loads the landscape and shows it on the stage; runs on the app thread. Unless it is a
     * preview, the landscape becomes the selected location's own.
     */
    public void selectLandscape(String landscapeId, boolean isPreview) {
        LocationManager lm = getLocationManager();
        String locationId = lm.resolveId(lm.getSelectedId());
        LocationInfo info = locationId == null ? null : LocationInfoCollection.geti().get(locationId);
        if (!isPreview && info != null) {
            info.setLandscapeId(landscapeId);
            info.apply();
        }
        final LandscapeLoadTask task = LandscapeLoadTaskFactory.build(myYoStage, landscapeId);
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (!task.isCancelled()) myYoStage.selectLandscape(task.landscape, task.getError());
            }
        });
        task.start();
    }

    public void openPurchase() {
        myActivity.getOfferController().purchase();
    }

    private static LocationManager getLocationManager() {
        return Host.getInstance().getHostModel().getLocationManager();
    }

    /**
     * The tutorials of the stage.
     */
    public static class TutorialController {
        private final InspectorTutorial myInspectorTutorial;

        TutorialController(InspectorTutorial inspectorTutorial) {
            myInspectorTutorial = inspectorTutorial;
        }

        public InspectorTutorial getInspectorTutorial() {
            return myInspectorTutorial;
        }
    }
}

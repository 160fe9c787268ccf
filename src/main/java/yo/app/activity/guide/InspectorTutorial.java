package yo.app.activity.guide;

import android.app.Activity;
import android.content.DialogInterface;

import rs.lib.Engine;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;

import yo.host.model.options.HostPreferences;

/**
 * Tells how to see the weather details. start() may be called on any thread; the message is
 * shown on the main thread, and onFinish is dispatched there when it is dismissed.
 */
public class InspectorTutorial {
    public EventDispatcher onFinish = new EventDispatcher();

    private final Activity myActivity;

    public InspectorTutorial(Activity activity) {
        myActivity = activity;
    }

    public void start() {
        Engine.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                HostPreferences.setDescriptionSeen(true);
                Guide.showMessage(myActivity, LocaleManager.get("Tap the screen to see the weather details."), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinish.dispatch(new Event("finish"));
                    }
                });
            }
        });
    }
}

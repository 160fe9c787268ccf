// Stand-in for the HUD's location button: a plain Android button; highlighted, it is shown activated until pressed.
package yo.app.view.controls;

import android.view.View;
import android.widget.Button;

import rs.lib.Engine;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

public class LocationButtonController {
    public EventDispatcher onAction = new EventDispatcher();

    private final Button myButton;

    public LocationButtonController(Button button) {
        myButton = button;
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myButton.setActivated(false);
                onAction.dispatch(new Event("action"));
            }
        });
    }

    /**
     * Any thread may call.
     */
    public void highlight() {
        Engine.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                myButton.setActivated(true);
            }
        });
    }
}

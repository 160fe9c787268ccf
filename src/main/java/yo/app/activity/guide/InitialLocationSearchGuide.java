/*
 * Highlights the location button and waits for a home location to exist, finishing on the location
 * manager's change event. If the user presses the button while the home is still unset, each timer
 * tick can attach the highlight and button listener again. All button work is posted to the app
 * thread and skipped once the guide is disposed.
 */
package yo.app.activity.guide;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.view.controls.LocationButtonController;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

/**
 * Finishes when the home location gets selected.
 */
public class InitialLocationSearchGuide extends Guide {
	private LocationButtonController buttonController;
	
	
	// attaches to the location button when the timer fires
	private EventListener controllerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			getApp().thread.post(new Runnable() {
                @Override
                public void run() {
                    // Skips if the guide is disposed or the button is still attached, so a tick
                    // never adds a second listener.
                    if (isDisposed || buttonController != null){
                        return;
                	}

                    buttonController = getApp().getView().screen.getHud().getLocationButtonController();
                    buttonController.highlight();
                    buttonController.onAction.add(buttonActionListener);
                }
            });
        }
	};

	public InitialLocationSearchGuide(GuideManager manager){
		super(manager);
		// timeoutTimer is declared last, but field initializers run before the constructor body,
		// so it is already set here.
		timeoutTimer.onTick.add(controllerListener);
	}
	
	@Override
	protected void doPrepare() {
		
	}

	@Override
	protected void doStart() {
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		// A home chosen before start ends the guide at once, with no listening or highlighting.
		if(lm.getHomeId() != null) {
			Logger.warning("InitialLocationSearchGuide.doStart(), homeId is already selected");
			finish();
			return;
		}

		lm.onChange.add(homeChangeListener);

		getApp().thread.post(new Runnable() {
            @Override
            public void run() {
            	if(!isDisposed) {
            		// A controller already present at start is treated as an error and throws.
            		if(buttonController != null) {
						throw new RuntimeException("unexpected state, myButtonController != null");
					}
					buttonController = getApp().getView().screen.getHud().getLocationButtonController();
					buttonController.highlight();
					buttonController.onAction.add(buttonActionListener);
				}
            }
        });
	}

	@Override
	protected void doStop() {
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		lm.onChange.remove(homeChangeListener);
		if(timeoutTimer.isRunning()) timeoutTimer.stop();
		// Detaching is posted so that it runs on the same app thread that attached the listener.
		getApp().thread.post(new Runnable() {
            @Override
            public void run() {
            	if(isDisposed) return;
            	if(buttonController != null){
            		buttonController.onAction.remove(buttonActionListener);
            		buttonController = null;
            	}
            }
        });
	}
	
	private EventListener homeChangeListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
			if(lm.getHomeId() != null) onHomeSelected();
		}
	};
	

	private void onHomeSelected() {
		Logger.log("InitialLocaitonSearchGuide.onHomeSelected()");
		finish();
		
	}

	private EventListener buttonActionListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Logger.log("onLocationButtonAction()");
			// After a press the guide stops tracking the button. Only a timer tick or a home
			// change acts after that.
			buttonController.onAction.remove(buttonActionListener);
			buttonController = null;
		}
	};

	@Override
	protected void pauseTimer() {
		timeoutTimer.stop();
	}

	@Override
	protected void resumeTimer() {
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		// The timer restarts only while no home is chosen.
		if(lm.getHomeId() == null){
			timeoutTimer.reset();
			timeoutTimer.start();
		}
	}
	
	private Timer timeoutTimer = new Timer(5000, 1);
}

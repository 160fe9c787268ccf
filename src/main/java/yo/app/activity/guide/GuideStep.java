package yo.app.activity.guide;

import rs.lib.Engine;

/**
 * A guide of one action: start() performs it.
 */
public abstract class GuideStep extends Guide {
    /**
     * Set by complete(): the user took the step's action.
     */
    protected boolean isComplete;

    public GuideStep(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void doStart() {
        performAction();
    }

    protected abstract void performAction();

    /**
     * The step finishes on a later turn of the main thread, after the work the action has posted
     * there.
     */
    protected void complete() {
        isComplete = true;
        Engine.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}

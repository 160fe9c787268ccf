package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.host.ActivityLifecycleTracker;
import yo.host.Host;

/**
 * A guide on the main screen. start() runs doPrepare() and doStart(); finish(), or cancel(), runs
 * doStop() and then dispatches onFinish. While it runs, resumeTimer() and pauseTimer() follow the
 * app as it comes to the foreground and leaves it. Dispose a guide once it is done with.
 */
public abstract class Guide {
    public EventDispatcher onFinish = new EventDispatcher();
    protected GuideManager manager;
    protected boolean isDisposed;

    private boolean myIsStarted;
    private boolean myIsFinished;
    private boolean myIsCancelled;

    private final EventListener myAppStateListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (getLifecycle().isPaused()) {
                pauseTimer();
            } else {
                resumeTimer();
            }
        }
    };

    public Guide(GuideManager manager) {
        this.manager = manager;
    }

    public void start() {
        myIsStarted = true;
        doPrepare();
        doStart();
        if (myIsFinished) return;
        getLifecycle().stateEvent.add(myAppStateListener);
        resumeTimer();
    }

    public void finish() {
        if (myIsFinished) return;
        stop();
        onFinish.dispatch(new Event("finish"));
    }

    public void cancel() {
        if (myIsFinished) return;
        myIsCancelled = true;
        finish();
    }

    /**
     * A guide still running is stopped without dispatching onFinish.
     */
    public void dispose() {
        if (myIsStarted && !myIsFinished) stop();
        isDisposed = true;
    }

    private void stop() {
        myIsFinished = true;
        getLifecycle().stateEvent.remove(myAppStateListener);
        pauseTimer();
        doStop();
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    public MainActivity getMainActivity() {
        return manager.getActivity();
    }

    public AppController getApp() {
        return getMainActivity().getApp();
    }

    public Context getContext() {
        return getMainActivity().getActivity();
    }

    protected void doPrepare() {
    }

    protected void doStart() {
    }

    protected void doStop() {
    }

    protected void pauseTimer() {
    }

    protected void resumeTimer() {
    }

    /**
     * Shows the message in a dialog; the guide finishes when the dialog is dismissed.
     */
    protected void showMessage(String message) {
        showMessage(getContext(), message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    static void showMessage(Context context, String message, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(LocaleManager.get("OK"), null).create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    private static ActivityLifecycleTracker getLifecycle() {
        return Host.getInstance().getLifecycleCallbacks();
    }
}

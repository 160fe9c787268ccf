// Stand-in for the HUD's landscape dialog: a plain Android dialog with its title and an Open button that takes the action.
package yo.app.view.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.Engine;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;

import yo.host.model.options.HostPreferences;

/**
 * show() may be called on any thread; the dialog is shown on the main thread, and onAction and
 * onClose are run there. Once it is closed, the landscape collection counts as suggested.
 */
public class LandscapeDialog {
    public static final int MODE_SIMPLE = 1;

    public int mode;
    public EventDispatcher onClose = new EventDispatcher();
    public Runnable onAction;

    private final LandscapeDialogBuilder myBuilder;
    private String myTitle;

    public LandscapeDialog(LandscapeDialogBuilder builder) {
        myBuilder = builder;
    }

    public void setTitle(String title) {
        myTitle = title;
    }

    public void show() {
        Engine.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(myBuilder.context).setTitle(myTitle)
                        .setPositiveButton(LocaleManager.get("Open"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onAction != null) onAction.run();
                            }
                        }).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        HostPreferences.setFeatureSuggestSeen(true);
                        onClose.dispatch(new DialogClosedEvent(LandscapeDialog.this));
                    }
                });
                dialog.show();
            }
        });
    }

    public static class DialogClosedEvent extends Event {
        public LandscapeDialog dialog;

        public DialogClosedEvent(LandscapeDialog dialog) {
            super("close");
            this.dialog = dialog;
        }
    }
}

// Stand-in for the HUD's landscape dialog builder: it only holds the activity the dialogs are shown in.
package yo.app.view.controls;

import android.content.Context;

public class LandscapeDialogBuilder {
    final Context context;

    public LandscapeDialogBuilder(Context context) {
        this.context = context;
    }
}

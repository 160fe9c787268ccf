package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import yo.app.R;

/**
 * An activity whose layout holds a Toolbar (id "toolbar"); once the content is set, the toolbar is
 * the activity's action bar. Its theme must have no action bar of its own.
 */
public class ToolbarActivity extends AppCompatActivity {
    private Toolbar myToolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout passed here must hold a view with the id toolbar.
        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }

    public Toolbar getToolbar() {
        return myToolbar;
    }

    /**
     * Up: to the parent activity the manifest names, with the extras, else the activity just
     * finishes.
     */
    public static void navigateUp(Activity activity, Bundle extras) {
        Intent upIntent = activity.getParentActivityIntent();
        // Extras are added only when there is a parent to carry them.
        if (upIntent != null && extras != null) {
            upIntent.putExtras(extras);
        }
        // navigateUpTo() returns false when the parent cannot be reached, and this activity then
        // just closes.
        if (upIntent == null || !activity.navigateUpTo(upIntent)) {
            activity.finish();
        }
    }
}

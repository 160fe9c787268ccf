// Library replacement for appcompat's AppCompatActivity: a framework Activity whose support action bar is the framework one.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    /** Null while the window has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper is made on each call, whereas the library keeps one instance.
        return bar == null ? null : new ActionBar(bar);
    }

    /** The toolbar becomes the activity's action bar; the window's theme must not supply one. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}

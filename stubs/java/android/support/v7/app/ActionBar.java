// Library replacement for appcompat's ActionBar: passes the calls to the framework action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar myBar;

    ActionBar(android.app.ActionBar bar) {
        myBar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        myBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}

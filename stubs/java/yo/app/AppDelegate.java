// Stand-in for the ad service: the app's ad delegate, which shows no ads.
package yo.app;

import android.app.Application;

public class AppDelegate {
    public AppDelegate(Application application) {
    }
}

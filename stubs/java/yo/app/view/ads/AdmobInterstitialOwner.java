// Stand-in for the ad service: the owner of interstitial ads, which loads none.
package yo.app.view.ads;

import android.app.Application;

public class AdmobInterstitialOwner {
    public AdmobInterstitialOwner(Application application) {
    }
}

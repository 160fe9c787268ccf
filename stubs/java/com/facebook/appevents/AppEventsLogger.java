// Stand-in for the Facebook app events service: the app's activation is reported nowhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}

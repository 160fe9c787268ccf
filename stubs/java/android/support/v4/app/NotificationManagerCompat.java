// Library replacement for the support library's NotificationManagerCompat, over android.app.NotificationManager.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager myManager;

    private NotificationManagerCompat(Context context) {
        myManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /** False when the user has blocked the app's notifications. */
    public boolean areNotificationsEnabled() {
        // This call needs API 24; the library also answers on older releases.
        return myManager.areNotificationsEnabled();
    }
}

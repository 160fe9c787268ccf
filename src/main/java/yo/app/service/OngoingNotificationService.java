package yo.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * A foreground service whose ongoing notification shows the home's name and its current
 * temperature from the weather cache. NotificationController refreshes the notification.
 */
public class OngoingNotificationService extends Service {
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ongoing";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Notification createNotification(Context context) {
        HostModel model = Host.getInstance().getHostModel();
        LocationInfo home = LocationInfoCollection.geti().get(model.getLocationManager().resolveHomeId());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Temperature", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_day)
                .setContentTitle(home != null ? home.getName() : null)
                .setContentText(model.formatTemperature(Location.ID_HOME))
                .setOngoing(true)
                .build();
    }
}

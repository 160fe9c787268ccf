/*
 * Once start() has run, reposts the ongoing notification when a weather task finishes, or when the
 * location manager reports a home or full change. Each repost builds a fresh notification through
 * the service's factory.
 */
package yo.host.notification;

import android.app.NotificationManager;
import android.content.Context;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.weather.WeatherManager;

/**
 * Keeps the ongoing notification up to date: while the service runs, it is shown again after new
 * weather arrives or the home changes.
 */
public class NotificationController {
    private final Host myHost;

    private final EventListener myWeatherListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            refresh();
        }
    };

    private final EventListener myLocationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The location event carries a LocationManagerDelta as its data; changes only to the
            // selection or the recents do not trigger a refresh.
            LocationManagerDelta delta = (LocationManagerDelta) ((DataEvent) e).data;
            if (delta.home || delta.all) refresh();
        }
    };

    public NotificationController(Host host) {
        myHost = host;
    }

    public void start() {
        WeatherManager.geti().onWeatherTaskFinish.add(myWeatherListener);
        myHost.getHostModel().getLocationManager().onChange.add(myLocationListener);
    }

    private void refresh() {
        // Nothing is posted while the service is not running, so the notification is not brought
        // back after the service stops.
        if (!myHost.isServiceRunning()) return;
        NotificationManager manager = (NotificationManager) myHost.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the service's fixed NOTIFICATION_ID replaces the shown notification rather
        // than adding a second one.
        manager.notify(OngoingNotificationService.NOTIFICATION_ID, OngoingNotificationService.createNotification(myHost));
    }
}

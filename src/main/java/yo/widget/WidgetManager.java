package yo.widget;

import android.content.Context;
import android.util.SparseArray;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.weather.WeatherManager;

/**
 * The controllers of the live widgets, by widget id. Each weather load shows again on every
 * widget still in the store.
 */
public class WidgetManager {
    private final SparseArray<WidgetController> myControllers = new SparseArray<>();

    private final EventListener onWeatherLoaded = new EventListener() {
        @Override
        public void onEvent(Event e) {
            WidgetStore store = Host.getInstance().getHostModel().getWidgetStore();
            // Controllers of removed widgets stay in the map; they are skipped, not deleted.
            for (int i = 0; i < myControllers.size(); i++) {
                // A widget removed from the home screen has left the store.
                if (store.find(myControllers.keyAt(i)) != null) myControllers.valueAt(i).start();
            }
        }
    };

    /**
     * The listener is never removed in this class, so it lasts as long as the weather manager
     * keeps it.
     */
    public WidgetManager(Host host) {
        WeatherManager.geti().onWeatherTaskFinish.add(onWeatherLoaded);
    }

    /**
     * Null when the widget has no controller yet.
     */
    public WidgetController getController(int widgetId) {
        return myControllers.get(widgetId);
    }

    /**
     * Null for a provider id that WidgetProviders does not know.
     */
    public WidgetController createController(Context context, int providerId, int widgetId) {
        if (providerId < 0 || providerId >= WidgetProviders.names.length) return null;
        WidgetController controller = new WidgetController(context, widgetId);
        // A second call for the same widget id replaces the earlier controller.
        myControllers.put(widgetId, controller);
        return controller;
    }
}

package yo.widget;

import android.content.Context;
import android.util.SparseArray;

import yo.host.Host;

/**
 * The controllers of the live widgets, by widget id.
 */
public class WidgetManager {
    private final SparseArray<WidgetController> myControllers = new SparseArray<>();

    public WidgetManager(Host host) {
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
        myControllers.put(widgetId, controller);
        return controller;
    }
}

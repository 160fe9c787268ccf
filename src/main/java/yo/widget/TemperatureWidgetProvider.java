package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;

/**
 * The home screen widget showing the temperature at home. A new widget is added to the widget
 * store; a removed one leaves it.
 */
public class TemperatureWidgetProvider extends AppWidgetProvider {
    /**
     * The index of this provider in WidgetProviders.names.
     */
    public static final int PROVIDER_ID = 0;
    /**
     * Current weather only; layout type 3 would also need the forecast.
     */
    private static final int LAYOUT_TYPE = 1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Host host = Host.getInstance();
        WidgetStore store = host.getHostModel().getWidgetStore();
        boolean added = false;
        for (int id : appWidgetIds) {
            // Only unknown ids are added; an id already in the store keeps its location and
            // layout.
            if (store.find(id) == null) {
                store.add(new WidgetInfo(id, PROVIDER_ID, Location.ID_HOME, LAYOUT_TYPE));
                added = true;
            }
            WidgetController controller = host.getWidgetManager().getController(id);
            // createController gives null only for a provider id outside WidgetProviders.names, so
            // PROVIDER_ID must stay inside it.
            if (controller == null) controller = host.getWidgetManager().createController(context, PROVIDER_ID, id);
            controller.start();
        }
        // Saving only after an add spares an options write on plain updates.
        if (added) {
            store.save();
            Options.geti().invalidate();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetStore store = Host.getInstance().getHostModel().getWidgetStore();
        for (int id : appWidgetIds) {
            store.remove(id);
        }
        // Saved and written once for the whole batch of ids.
        store.save();
        Options.geti().invalidate();
    }
}

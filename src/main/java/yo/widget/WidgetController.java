/*
 * Fills one home screen widget. start() finds the widget's location id in the widget store and
 * resolves it through the location manager to read the place's name. It asks the host model for
 * the formatted temperature and sends both texts to the system as one RemoteViews update.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Shows one widget: the name of its location and the current temperature from the weather cache.
 */
public class WidgetController {
    private final Context myContext;
    private final int myWidgetId;

    public WidgetController(Context context, int widgetId) {
        myContext = context;
        myWidgetId = widgetId;
    }

    public void start() {
        HostModel model = Host.getInstance().getHostModel();
        String locationId = model.getWidgetStore().find(myWidgetId).locationId;
        // The name is read under the resolved id, but the temperature below is formatted from the
        // stored id as it stands, such as Location.ID_HOME.
        LocationInfo info = LocationInfoCollection.geti().get(model.getLocationManager().resolveId(locationId));
        RemoteViews views = new RemoteViews(myContext.getPackageName(), R.layout.widget);
        // An unknown place or a temperature not yet loaded shows as empty text.
        views.setTextViewText(R.id.widget_name, info != null ? info.getName() : "");
        String temperature = model.formatTemperature(locationId);
        views.setTextViewText(R.id.widget_temperature, temperature != null ? temperature : "");
        AppWidgetManager.getInstance(myContext).updateAppWidget(myWidgetId, views);
    }
}

/*
 * Gathers, in a fixed order and with repeats dropped, the ids of the locations whose weather the
 * cache keeps. Each call reads the live location manager and widget store through the host
 * singleton.
 */
package yo.host.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherCache;
import yo.widget.WidgetInfo;

/**
 * The locations whose weather the cache keeps: home, the selected one, the recents and those the
 * widgets show.
 */
public class UsedLocationIdsProvider implements WeatherCache.LocationIdsProvider {
    @Override
    public Collection<String> getLocationIds() {
        HostModel model = Host.getInstance().getHostModel();
        LocationManager lm = model.getLocationManager();
        // LinkedHashSet keeps insertion order and drops repeats, so home always comes first. For
        // example, a selected id that is also a recent appears once, at the selection's position.
        Set<String> ids = new LinkedHashSet<>();
        ids.add(Location.ID_HOME);
        if (lm.getSelectedId() != null) ids.add(lm.getSelectedId());
        ids.addAll(lm.getRecentLocations());
        for (WidgetInfo info : model.getWidgetStore().getWidgets()) {
            if (info.locationId != null) ids.add(info.locationId);
        }
        return ids;
    }
}

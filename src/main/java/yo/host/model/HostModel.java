package yo.host.model;

import java.io.File;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.Host;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.widget.WidgetStore;

/**
 * The host's model: the location manager with its geo location monitor, the widgets, the paid
 * state, and the build's fixed choices (edition, store, servers, languages).
 */
public class HostModel {
    public enum Edition { FREE, UNLIMITED }

    public enum Store { PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI }

    public static Edition edition;
    public static boolean nonPlayStore = false;
    public static boolean noAds = false;
    public static boolean isFullVersion = false;

    /**
     * The languages with a strings file under assets/lang, as JS language codes.
     */
    public static String[] supportedLanguages = {"en"};

    /**
     * Host name prefixes of the weather servers; the debug ones serve builds that throw on errors.
     */
    public static String serverName = "www";
    public static String serverName2 = "www2";
    public static String serverName3 = "www3";
    public static String serverName4 = "www4";
    public static String debugServerName = "test";
    public static String locationServerName1 = "geo1";
    public static String locationServerName2 = "geo2";
    public static String debugLocationServerName = "geotest";
    public static String clientName = "android";

    private final LocationManager myLocationManager;
    private final ModelState myModelState = new ModelState();
    private final WidgetStore myWidgetStore = new WidgetStore();

    /**
     * Reads the known locations from locations.json in the files directory.
     */
    public HostModel(Host host) {
        LocationInfoCollection.geti().load(new File(host.getFilesDir(), "locations.json"));
        myLocationManager = new LocationManager(host);
        myLocationManager.setGeoLocationMonitor(new GoogleGeoLocationMonitor(myLocationManager, host));
        WeatherManager.geti().setLocationManager(myLocationManager);
    }

    /**
     * Offers are sold through the store, so builds for stores without it show none.
     */
    public static boolean canShowOffers() {
        return !nonPlayStore;
    }

    /**
     * Beta and non-release builds report to the secondary tracker.
     */
    public static boolean useSecondaryTracker() {
        return AppBuild.store == Store.BETA || !AppBuild.isRelease;
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public ModelState getModelState() {
        return myModelState;
    }

    public WidgetStore getWidgetStore() {
        return myWidgetStore;
    }

    public LandscapeInfoCollection getLandscapeCollection() {
        return LandscapeInfoCollection.geti();
    }

    /**
     * The landscape chosen for the location, else the default landscape.
     */
    public String findLandscapeId(String locationId) {
        LocationInfo info = LocationInfoCollection.geti().get(myLocationManager.resolveId(locationId));
        if (info != null && info.getLandscapeId() != null) return info.getLandscapeId();
        return LocationManager.DEFAULT_LANDSCAPE_ID;
    }

    /**
     * The location's current temperature from the weather cache, e.g. "12°"; null when none is
     * cached.
     */
    public String formatTemperature(String locationId) {
        JSONObject json = WeatherManager.geti().getCache().getJson(locationId, "current");
        double t = JsonUtil.getDouble(JsonUtil.findNode(json, "current/temperature"), "value");
        return Double.isNaN(t) ? null : Math.round(t) + "\u00b0";
    }
}

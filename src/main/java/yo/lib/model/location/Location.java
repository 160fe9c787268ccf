/*
 * Pairs a mutable id with its location manager, and lets weather parts build load requests from
 * whatever id is set when they are asked.
 */
package yo.lib.model.location;

import yo.lib.model.weather.WeatherRequest;

/**
 * The location a view shows, by id as given ("home" included); its weather requests resolve the
 * id through LocationManager.
 */
public class Location {
    public static final String ID_HOME = "home";

    public final LocationWeather weather = new LocationWeather();

    private final LocationManager myLocationManager;
    private String myId;

    public Location(LocationManager locationManager) {
        myLocationManager = locationManager;
    }

    public String getId() {
        return myId;
    }

    public void setId(String id) {
        myId = id;
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    /**
     * Inner, not static, so its parts reach the enclosing Location's id and manager.
     */
    public class LocationWeather {
        public final WeatherPart current = new WeatherPart("current");
    }

    public class WeatherPart {
        private final String myPart;

        WeatherPart(String part) {
            myPart = part;
        }

        public WeatherRequest createLoadRequest() {
            // The id is read at call time, so a request follows later setId calls. Before any
            // setId, the id passed is null.
            return myLocationManager.createWeatherRequest(myId, myPart);
        }
    }
}

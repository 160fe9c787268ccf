package yo.lib.model.weather.model;

/**
 * The weather of one location as the host holds it; no part of it is read yet.
 */
public class Weather {
}

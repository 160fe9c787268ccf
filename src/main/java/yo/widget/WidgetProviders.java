package yo.widget;

/**
 * The widget providers by provider id; the names are analytics labels.
 */
public class WidgetProviders {
    /**
     * 0 is TemperatureWidgetProvider.
     */
    public static String[] names = {"temperature"};
}

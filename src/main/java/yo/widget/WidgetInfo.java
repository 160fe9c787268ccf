package yo.widget;

/**
 * One widget on the home screen: its system id, the provider that made it (an index into
 * WidgetProviders.names, -1 for none), the location it shows and its layout.
 */
public class WidgetInfo {
    public int id;
    public int providerId;
    public String locationId;
    public int layoutType;

    /**
     * Fields are public and mutable; WidgetStore.save writes them as they stand.
     */
    public WidgetInfo(int id, int providerId, String locationId, int layoutType) {
        this.id = id;
        this.providerId = providerId;
        this.locationId = locationId;
        this.layoutType = layoutType;
    }
}

/*
 * Holds the app's widget list in memory and mirrors it to the "widgets" section of the options.
 * readJson rebuilds the list and the icon set id from that section. add and remove change only
 * memory, so callers follow them with save(). save() rewrites the whole "widget" array from the
 * list and then dispatches onChange.
 */
package yo.widget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * The widgets the app has made, kept in the options. save() puts them into the options (which
 * Options.invalidate() then writes) and dispatches onChange.
 */
public class WidgetStore {
    public EventDispatcher onChange = new EventDispatcher();

    private final ArrayList<WidgetInfo> myWidgets = new ArrayList<>();
    private String myIconSetId;

    public ArrayList<WidgetInfo> getWidgets() {
        return myWidgets;
    }

    public String getIconSetId() {
        return myIconSetId;
    }

    /**
     * A linear scan by system widget id that returns the first match, or null.
     */
    public WidgetInfo find(int widgetId) {
        for (WidgetInfo info : myWidgets) {
            if (info.id == widgetId) return info;
        }
        return null;
    }

    public void add(WidgetInfo info) {
        myWidgets.add(info);
    }

    /**
     * Removes the first entry that find() returns for the id.
     */
    public void remove(int widgetId) {
        myWidgets.remove(find(widgetId));
    }

    public void save() {
        // The section object is filled in place, so the options hold the new values without
        // anything being handed back.
        JSONObject node = Options.geti().section("widgets");
        JsonUtil.put(node, "iconSet", myIconSetId);
        JSONArray array = new JSONArray();
        for (WidgetInfo info : myWidgets) {
            JSONObject o = new JSONObject();
            try {
                // JSONObject.put declares JSONException, so it is rethrown unchecked rather than
                // declared by save().
                o.put("id", info.id).put("providerId", info.providerId).put("locationId", info.locationId)
                        .put("layoutType", info.layoutType);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            array.put(o);
        }
        JsonUtil.putArray(node, "widget", array);
        onChange.dispatch(new Event("change"));
    }

    /**
     * Replaces the widgets with those of the options' "widgets" node, none for null.
     */
    public void readJson(JSONObject node) {
        myWidgets.clear();
        myIconSetId = JsonUtil.getString(node, "iconSet");
        // A null node gives an empty array, so the list ends up empty and the icon set id is
        // whatever JsonUtil.getString returns for null.
        JSONArray array = node == null ? new JSONArray() : JsonUtil.toArray(node.opt("widget"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // A missing providerId reads as -1, meaning no provider; the other missing ints read
            // as 0.
            myWidgets.add(new WidgetInfo(o.optInt("id"), o.optInt("providerId", -1), JsonUtil.getString(o, "locationId"),
                    o.optInt("layoutType")));
        }
    }
}

package yo.lib.model.weather;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.ObjectUtil;

import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * The downloaded weather, one entry per location and request, in the database of
 * WeatherDatabaseHolder. Current weather stays fresh for 20 minutes, a forecast for 2 hours.
 */
public class WeatherCache {
    /**
     * 1,200,000 ms and 7,200,000 ms. Both products fit in int before widening.
     */
    public static final long CURRENT_LIFETIME_MS = 20 * 60 * 1000;
    public static final long FORECAST_LIFETIME_MS = 2 * 60 * 60 * 1000;

    /**
     * The location ids in use; weather of other locations is dropped when new weather arrives.
     */
    public interface LocationIdsProvider {
        Collection<String> getLocationIds();
    }

    /**
     * When null, put() deletes nothing.
     */
    public LocationIdsProvider usedLocationIdsProvider;

    private final WeatherManager myManager;

    WeatherCache(WeatherManager manager) {
        myManager = manager;
    }

    /**
     * True when there is no entry, when it came from another provider, or when its lifetime is over.
     */
    public boolean isExpired(String locationId, String requestId, String providerId) {
        String resolvedId = myManager.resolveId(locationId);
        // An id that does not resolve has no entry, so it counts as expired.
        if (resolvedId == null) return true;
        SQLiteDatabase db = WeatherDatabaseHolder.geti().getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT provider_id, expire_time FROM weather WHERE location_id = ? AND request_id = ?",
                new String[] {resolvedId, requestId})) {
            if (!c.moveToFirst()) return true;
            // A NULL column is read as null so that it can match a null providerId. A different
            // provider counts as expired even when the entry is fresh.
            if (!ObjectUtil.equal(c.isNull(0) ? null : c.getString(0), providerId)) return true;
            // An entry is expired at expire_time itself, not only after it.
            return System.currentTimeMillis() >= c.getLong(1);
        }
    }

    /**
     * The stored response for the location and request, or null when there is none.
     */
    public JSONObject getJson(String locationId, String requestId) {
        String resolvedId = myManager.resolveId(locationId);
        if (resolvedId == null) return null;
        SQLiteDatabase db = WeatherDatabaseHolder.geti().getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT json FROM weather WHERE location_id = ? AND request_id = ?",
                new String[] {resolvedId, requestId})) {
            // Stored JSON that does not parse is treated as no entry.
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The entry is stored under request.locationId without resolving. WeatherRequest holds an
     * already-resolved id.
     */
    void put(WeatherRequest request, JSONObject json) {
        SQLiteDatabase db = WeatherDatabaseHolder.geti().getWritableDatabase();
        if (usedLocationIdsProvider != null) {
            List<String> keep = new ArrayList<>();
            // The requested location is kept even when it is not among the ids in use, so keep is
            // never empty.
            keep.add(request.locationId);
            for (String id : usedLocationIdsProvider.getLocationIds()) {
                String resolvedId = myManager.resolveId(id);
                // Ids that do not resolve are skipped.
                if (resolvedId != null) keep.add(resolvedId);
            }
            // One placeholder per kept id; for example, three ids give "location_id NOT IN (?, ?,
            // ?)".
            StringBuilder where = new StringBuilder("location_id NOT IN (?");
            for (int i = 1; i < keep.size(); i++) where.append(", ?");
            db.delete("weather", where.append(')').toString(), keep.toArray(new String[0]));
        }
        // Any request id other than "current" gets the forecast lifetime.
        long lifetime = "current".equals(request.requestId) ? CURRENT_LIFETIME_MS : FORECAST_LIFETIME_MS;
        ContentValues values = new ContentValues();
        values.put("location_id", request.locationId);
        values.put("request_id", request.requestId);
        values.put("provider_id", request.providerId);
        values.put("json", json.toString());
        values.put("expire_time", System.currentTimeMillis() + lifetime);
        // The primary key (location_id, request_id) makes this replace the previous entry.
        db.insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

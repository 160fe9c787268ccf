/*
 * A singleton SQLiteOpenHelper for "weather.db" that holds the weather table WeatherCache reads
 * and writes. init() must run before geti(), which returns null until then, and each call to
 * init() replaces the instance.
 */
package yo.lib.model.weather.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens and holds the database of the weather cache.
 */
public class WeatherDatabaseHolder extends SQLiteOpenHelper {
    private static WeatherDatabaseHolder ourInstance;

    private WeatherDatabaseHolder(Context context) {
        // Schema version 1, with a null factory so the default cursor factory is used.
        super(context, "weather.db", null, 1);
    }

    public static synchronized void init(Context context) {
        ourInstance = new WeatherDatabaseHolder(context);
    }

    public static synchronized WeatherDatabaseHolder geti() {
        return ourInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per location and request, which lets
        // WeatherCache's CONFLICT_REPLACE insert overwrite the older entry; expire_time holds
        // epoch milliseconds.
        db.execSQL("CREATE TABLE weather (location_id TEXT NOT NULL, request_id TEXT NOT NULL, provider_id TEXT, json TEXT NOT NULL,"
            + " expire_time INTEGER NOT NULL, PRIMARY KEY (location_id, request_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

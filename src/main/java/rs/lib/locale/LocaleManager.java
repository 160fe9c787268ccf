package rs.lib.locale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.Logger;

/**
 * Translations of English keys, read from the JSON object of a lang/<code>.js asset. Each load is
 * laid over the strings already loaded; a key with no entry translates to itself. Lookups are
 * safe from any thread.
 */
public class LocaleManager {
    /**
     * Shared by all threads, and every access holds its lock. It is never cleared, so earlier keys
     * remain unless a later file overrides them.
     */
    private static final HashMap<String, String> strings = new HashMap<>();
    private static String language = "en";
    private static String locale = "en";

    public static String get(String key) {
        synchronized (strings) {
            String value = strings.get(key);
            // A key with no entry is returned unchanged, so English keys double as English text.
            return value == null ? key : value;
        }
    }

    /**
     * Translates the pattern, then fills {0}, {1}, ... from args.
     */
    public static String format(String pattern, String[] args) {
        String text = get(pattern);
        for (int i = 0; i < args.length; i++) {
            // Placeholders are filled after translation. A placeholder with no arg stays as
            // written, and a null arg throws. Untranslated "{0} of {1}" with "3" and "5" gives "3
            // of 5".
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }

    public static void loadStrings(String path, String lang) {
        // The path is relative to the assets folder. Engine.init() must have run.
        try (InputStream in = Engine.getInstance().getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole file must be one JSON object. It is parsed before the lock, so a malformed
            // file leaves the strings unchanged.
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            synchronized (strings) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    strings.put(key, json.getString(key));
                }
            }
        } catch (IOException | JSONException e) {
            // A missing asset or bad JSON is logged. The strings loaded earlier stay.
            Logger.logExceptionWithMessage("LocaleManager.loadStrings(), path=" + path + ", lang=" + lang, e);
        }
    }

    /**
     * The name of the lang file for an app language code: the part before '-', e.g. "de" for
     * "de-AT".
     */
    public static String getJsLanguage(String langcode) {
        int i = langcode.indexOf('-');
        // A code with no '-' stays as it is. Only the first '-' counts, so "zh-Hant-TW" gives
        // "zh".
        return i == -1 ? langcode : langcode.substring(0, i);
    }

    /**
     * The short language code the server takes, e.g. "de" for "de-AT".
     */
    public static String toLanguageCode(String locale) {
        return getJsLanguage(locale);
    }

    public static void setLanguage(String value) {
        language = value;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    public static String getLocale() {
        return locale;
    }
}

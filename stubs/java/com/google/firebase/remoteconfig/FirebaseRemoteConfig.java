// Library replacement for Firebase Remote Config: values from the XML defaults; no server sends others.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A value is read from the active values, else from the defaults. A fetch succeeds on a later
 * turn of the main thread and brings the config there is here: none. Activating it therefore
 * leaves the defaults in force.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private Map<String, String> myDefaults = new HashMap<>();
    private Map<String, String> myActive = new HashMap<>();
    private Map<String, String> myFetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings only tune how often fetches reach the server; with no server there is nothing
     * to tune.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Reads an XML resource of the form
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
     */
    public void setDefaults(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null) defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Remote config defaults cannot be read", e);
        } finally {
            parser.close();
        }
        myDefaults = defaults;
    }

    /** With no server there is no cache to expire, so the expiration changes nothing. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new FetchTask();
    }

    /** Makes the last fetched config the active one; false when there is none to activate. */
    public boolean activateFetched() {
        if (myFetched == null) return false;
        myActive = myFetched;
        myFetched = null;
        return true;
    }

    /** "true" (any case) and "1" are true; anything else, or no value, is false. */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        // Only "true" and "1" here; the library also takes "t", "yes", "y" and "on", in any case.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    /** An empty string when the key has no value. */
    public String getString(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    /** 0 when the key has no value or the value is no whole number. */
    public long getLong(String key) {
        String value = getValue(key);
        if (value == null) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getValue(String key) {
        String value = myActive.get(key);
        return value != null ? value : myDefaults.get(key);
    }

    private class FetchTask extends Task<Void> {
        private final Handler myHandler = new Handler(Looper.getMainLooper());
        private boolean myIsComplete;

        FetchTask() {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myFetched = new HashMap<>();
                    myIsComplete = true;
                }
            });
        }

        @Override
        public Task<Void> addOnCompleteListener(final OnCompleteListener<Void> listener) {
            // Posted after the completion above, so the listener finds the task complete.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(FetchTask.this);
                }
            });
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return myIsComplete;
        }
    }
}

/*
 * Process-wide runtime held in one static instance: init(context) replaces it, and getInstance()
 * returns it, or null until init has run. The constructor binds mainThread to the main Looper, so
 * work posted there runs on the UI thread whichever thread called init.
 */
package rs.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.thread.Dispatcher;

/**
 * The runtime of the process: its context, main thread, preferences and analytics tracker.
 */
public class Engine {
    private static Engine instance;

    public Dispatcher mainThread;
    public Tracker tracker;
    public FirebaseAnalytics firebaseAnalytics;

    private final Context myContext;

    private Engine(Context context) {
        myContext = context;
        mainThread = new Dispatcher(Looper.getMainLooper());
    }

    public static void init(Context context) {
        instance = new Engine(context);
    }

    public static Engine getInstance() {
        return instance;
    }

    public Context getContext() {
        return myContext;
    }

    public SharedPreferences getPreferences() {
        // Each call opens the private preferences file named after the package plus
        // "_preferences".
        return myContext.getSharedPreferences(myContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }
}

// Stand-in for the Firebase app service: keeps the application context for remote config; nothing connects.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context myContext;

    private FirebaseApp(Context context) {
        myContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Each call replaces it; the library returns the existing one.
        instance = new FirebaseApp(context);
        return instance;
    }

    /** Throws IllegalStateException before initializeApp(). */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() {
        return myContext;
    }
}

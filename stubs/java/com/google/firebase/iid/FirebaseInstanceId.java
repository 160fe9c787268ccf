// Stand-in for the Firebase instance id service: no server hands out a token, so there is none.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Null, as before a token has been issued. */
    public String getToken() {
        return null;
    }
}

// Library replacement for Google Play services (common): why a client could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
    /** The device offers no location service to connect to. */
    public static final int SERVICE_MISSING = 1;

    private final int myErrorCode;

    public ConnectionResult(int errorCode) {
        myErrorCode = errorCode;
    }

    public int getErrorCode() {
        return myErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + myErrorCode + "}";
    }
}

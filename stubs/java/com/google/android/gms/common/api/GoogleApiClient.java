// Library replacement for Google Play services (common.api): a client of the device's own location service.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connects on a later turn of the main thread, where it calls back onConnected(), or
 * onConnectionFailed() when the device has no location service. The only API here is the
 * location API, so addApi() has nothing to choose.
 */
public class GoogleApiClient {
    private final Context myContext;
    private final ConnectionCallbacks myConnectionCallbacks;
    private final OnConnectionFailedListener myFailedListener;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private boolean myIsConnected;
    private Runnable myPendingConnect;

    private GoogleApiClient(Builder builder) {
        myContext = builder.myContext;
        myConnectionCallbacks = builder.myConnectionCallbacks;
        myFailedListener = builder.myFailedListener;
    }

    /** The context the location API reads the device's location service from. */
    public Context getContext() {
        return myContext;
    }

    /** Does nothing while connected or connecting. */
    public void connect() {
        if (myIsConnected || myPendingConnect != null) return;
        myPendingConnect = new Runnable() {
            @Override
            public void run() {
                myPendingConnect = null;
                if (myContext.getSystemService(Context.LOCATION_SERVICE) == null) {
                    if (myFailedListener != null) {
                        myFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                    return;
                }
                myIsConnected = true;
                if (myConnectionCallbacks != null) myConnectionCallbacks.onConnected(null);
            }
        };
        myHandler.post(myPendingConnect);
    }

    public boolean isConnected() {
        return myIsConnected;
    }

    /** Also drops a connect still pending, whose callback then never comes. */
    public void disconnect() {
        if (myPendingConnect != null) {
            myHandler.removeCallbacks(myPendingConnect);
            myPendingConnect = null;
        }
        myIsConnected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Never called here; the library calls it when the link to Google Play services drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context myContext;
        private ConnectionCallbacks myConnectionCallbacks;
        private OnConnectionFailedListener myFailedListener;

        public Builder(Context context) {
            myContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Keeps only the last callbacks given; the library keeps every one added.
            myConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            myFailedListener = listener;
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

// Library replacement for Google Play services (location): a fused provider over android.location.LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the device's enabled providers, GPS only for high accuracy; with none of them left it
 * takes the fixes others ask for (the passive provider). Updates reach the listener on the main
 * thread.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> myListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known location of the enabled providers, or null when none has one. Throws
     * SecurityException without a location permission.
     */
    public Location getLastLocation(GoogleApiClient client) {
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        LocationManager manager = getLocationManager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * Replaces the listener's earlier request. Updates come no more often than the larger of
     * the interval and the fastest interval, and only after the smallest displacement.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        myListeners.put(listener, platformListener);
        LocationManager manager = getLocationManager(client);
        List<String> providers = manager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        if (providers.isEmpty()) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        // Never faster than the interval here; the library may deliver as often as the fastest
        // interval when other apps locate.
        long minTime = Math.max(request.getInterval(), request.getFastestInterval());
        for (String provider : providers) {
            // Always the main thread here; the library uses the calling thread's looper.
            manager.requestLocationUpdates(provider, minTime, request.getSmallestDisplacement(), platformListener,
                    Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = myListeners.remove(listener);
        if (platformListener != null) {
            getLocationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

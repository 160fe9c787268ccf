// Library replacement for Google Play services (location): how often and how precisely to locate.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int myPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long myInterval = 3600000;
    private long myFastestInterval = 600000;
    private float mySmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        myPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // Unlike the library, the fastest interval stays as it was; the library sets it to a sixth
        // of the interval unless it was set explicitly, and rejects negative values.
        myInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        myFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mySmallestDisplacement = meters;
        return this;
    }

    public int getPriority() {
        return myPriority;
    }

    public long getInterval() {
        return myInterval;
    }

    public long getFastestInterval() {
        return myFastestInterval;
    }

    public float getSmallestDisplacement() {
        return mySmallestDisplacement;
    }
}

// Stand-in for the embedded alarm clock: takes the activity its alarms would open; there are no alarms here.
package com.android.deskclock.alarms;

public class b {
    public static void a(Class<?> activityClass) {
    }
}

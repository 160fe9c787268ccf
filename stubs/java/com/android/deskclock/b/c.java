// Stand-in for the embedded alarm clock: takes the authority of its alarm provider; there is no provider here.
package com.android.deskclock.b;

public class c {
    public static void a(String authority) {
    }
}

// Stand-in for the embedded alarm clock: its debug logging switch, which nothing here reads.
package com.android.deskclock;

public class g {
    public static boolean a;
}

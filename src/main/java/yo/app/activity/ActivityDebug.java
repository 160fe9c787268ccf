package yo.app.activity;

/**
 * Debug switches of the activities; on in builds that throw on errors.
 */
public class ActivityDebug {
    public static boolean enabled = false;
}

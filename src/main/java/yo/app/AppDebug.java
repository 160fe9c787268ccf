package yo.app;

/**
 * Debug switches of the app; on in builds that throw on errors.
 */
public class AppDebug {
    public static boolean enabled = false;
}

package yo.host.model;

/**
 * How this build was made: a release build or not, and the store it is for. Host fixes both
 * when it is constructed.
 */
public class AppBuild {
    public static boolean isRelease;
    public static HostModel.Store store;
}

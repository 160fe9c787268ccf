package rs.lib;

/**
 * Process-wide flags. They keep their defaults until set.
 */
public class RsFlags {
    /**
     * House mode shows no guides once a home exists.
     */
    public static boolean isHouseMode = false;
}

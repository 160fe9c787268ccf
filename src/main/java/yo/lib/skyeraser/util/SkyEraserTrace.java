package yo.lib.skyeraser.util;

/**
 * Switches on the sky eraser's trace logging.
 */
public class SkyEraserTrace {
    /**
     * Off until code sets it to true.
     */
    public static boolean enabled = false;
}

// Renderer stand-in: bitmap settings of the renderer.
package rs.lib.bitmap;

public class BitmapSetup {
    public static boolean isKnownLeakNotIgnored;
}

package yo.lib;

/**
 * Changing a folder name leaves folders already on disk unfound.
 */
public class Constants {
    /**
     * The folder under the cache dir that holds one download folder per landscape.
     */
    public static final String DOWNLOAD_DIR_NAME = "landscape_download";
}

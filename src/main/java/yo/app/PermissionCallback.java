package yo.app;

/**
 * Hears the answer to a permission request.
 */
public interface PermissionCallback {
    void onResult(boolean granted);
}

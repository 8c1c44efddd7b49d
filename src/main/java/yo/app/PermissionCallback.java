/*
 * Hears the grant results PermissionRequester passes on for its request code.
 */
package yo.app;

public interface PermissionCallback {
    void onResult(int[] grantResults);
}

package yo.host.ui.landscape.viewmodel.state;

import yo.app.PermissionCallback;

/**
 * A permission to ask for: the callback hears the grant, the message tells why after a denial.
 */
public class PermissionState {
    public final int requestCode;
    public final String permission;
    public final String message;
    public final PermissionCallback callback;

    public PermissionState(int requestCode, String permission, String message, PermissionCallback callback) {
        this.requestCode = requestCode;
        this.permission = permission;
        this.message = message;
        this.callback = callback;
    }
}

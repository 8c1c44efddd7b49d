package yo.app;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

/**
 * Asks for permissions on behalf of a fragment. Each request code has its callback, which hears
 * the result; a code stays pending from its request until its result.
 */
public class PermissionRequester {
    private Fragment fragment;
    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    private final HashSet<Integer> pending = new HashSet<>();

    public PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    public void register(int requestCode, PermissionCallback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean isRegistered(int requestCode) {
        return callbacks.get(requestCode) != null;
    }

    public boolean isRequestPending(int requestCode) {
        return pending.contains(requestCode);
    }

    public void request(int requestCode, String[] permissions) {
        pending.add(requestCode);
        fragment.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        pending.remove(requestCode);
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(grantResults);
        }
    }

    public void dispose() {
        callbacks.clear();
        pending.clear();
        fragment = null;
    }
}

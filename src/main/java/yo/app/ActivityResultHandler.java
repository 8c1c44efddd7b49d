package yo.app;

import android.content.Intent;

/**
 * Takes the activity results of one request code and hands them to its callback.
 */
public class ActivityResultHandler {
    public final int requestCode;
    public Callback callback;

    public ActivityResultHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * True when the result was this handler's.
     */
    public boolean handle(int requestCode, int resultCode, Intent data, Object... extra) {
        if (requestCode != this.requestCode) {
            return false;
        }
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
        return true;
    }

    public interface Callback {
        void onResult(int resultCode, Intent data);
    }
}

package yo.host;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import rs.lib.core.event.Signal;
import yo.app.ActivityResultHandler;

/**
 * Lets the user point at the folder that holds the landscapes to restore (the system's folder
 * picker), and tells onFinish whether a folder was given.
 */
public class RestoreHelper {
    public final Signal<Result> onFinish = new Signal<>();
    private final Fragment fragment;
    private final ActivityResultHandler resultHandler;

    public RestoreHelper(Fragment fragment, ActivityResultHandler resultHandler) {
        this.fragment = fragment;
        this.resultHandler = resultHandler;
        resultHandler.callback = (resultCode, data) -> onFinish.dispatch(resultCode == Activity.RESULT_OK && data != null ? Result.OK : Result.CANCELLED);
    }

    public void start(Mode mode) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), resultHandler.requestCode);
    }

    public enum Mode {
        RESTORATION
    }

    public enum Result {
        OK, CANCELLED
    }
}

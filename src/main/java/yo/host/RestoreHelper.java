/*
 * Restores landscape files from a folder the user picks. start() opens the system folder picker
 * under the handler's request code. The callback set in the constructor either restores from the
 * picked URI or reports CANCELLED. The copy runs on a background task, and onFinish hears its
 * outcome.
 */
package yo.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;
import rs.lib.core.event.Signal;
import yo.app.ActivityResultHandler;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.util.StreamCopier;

/**
 * Lets the user point at the folder that holds the landscapes to restore (the system's folder
 * picker), copies its landscape files (.yla) into the folder of the user's landscapes, "beach.yla"
 * as "beach", and tells onFinish whether they were restored.
 */
public class RestoreHelper {
    public final Signal<Result> onFinish = new Signal<>();
    private final Fragment fragment;
    private final ActivityResultHandler resultHandler;

    public RestoreHelper(Fragment fragment, ActivityResultHandler resultHandler) {
        this.fragment = fragment;
        this.resultHandler = resultHandler;
        // This replaces any callback the handler had. A result that is not OK or has no URI counts
        // as cancelled, so onFinish fires for every result of this request code.
        resultHandler.callback = (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                restore(data.getData());
            } else {
                onFinish.dispatch(Result.CANCELLED);
            }
        };
    }

    public void start(Mode mode) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), resultHandler.requestCode);
    }

    /**
     * uri: the folder picked, a document tree or a file folder.
     */
    private void restore(Uri uri) {
        Context context = RsSystemContext.geti().getContext();
        DocumentFile dir = "file".equals(uri.getScheme()) ? DocumentFile.fromFile(new File(uri.getPath())) : DocumentFile.fromTreeUri(context, uri);
        BackgroundTask<Object> task = new BackgroundTask<Object>() {
            @Override
            protected void doRun() throws Exception {
                LandscapeFolder folder = new LandscapeFolder(context);
                for (DocumentFile file : dir.listFiles()) {
                    String name = file.getName();
                    // Only files whose names end in .yla are copied; folders and other names are
                    // skipped.
                    if (file.isFile() && name != null && name.endsWith(".yla")) {
                        try (InputStream in = context.getContentResolver().openInputStream(file.getUri())) {
                            // replace drops every ".yla" in the name, so "a.yla.yla" lands as "a";
                            // FileOutputStream writes over a file of that name already there.
                            StreamCopier.copy(in, new FileOutputStream(folder.getFile(name.replace(".yla", ""), 1)));
                        }
                    }
                }
            }
        };
        // A task that did not succeed is reported as CANCELLED, the same as a dismissed picker.
        task.onFinishSignal.add(e -> onFinish.dispatch(task.isSuccess() ? Result.OK : Result.CANCELLED));
        task.start();
    }

    public enum Mode {
        RESTORATION
    }

    public enum Result {
        OK, CANCELLED
    }
}

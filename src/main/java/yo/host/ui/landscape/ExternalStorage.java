package yo.host.ui.landscape;

import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import rs.lib.RsSystemContext;

/**
 * The app's folder on external storage, which holds the landscape folders "my" and "imported".
 */
public class ExternalStorage {
    public boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getRoot() != null;
    }

    /**
     * The sub-folder, made when missing; null when the storage has no room for it.
     */
    public DocumentFile getDirectory(String name) {
        File root = getRoot();
        if (root == null) {
            return null;
        }
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.isDirectory() ? DocumentFile.fromFile(dir) : null;
    }

    private static File getRoot() {
        return RsSystemContext.geti().getContext().getExternalFilesDir(null);
    }
}

/*
 * Moves landscape files from two app folders into folders on external storage. doRun migrates one
 * folder pair, then the next. Each file is copied, its source is deleted, and an old-to-new URI
 * entry is recorded in a concurrent map that getMigratedFiles returns as it stands. Cancellation
 * is checked before each file, so a cancelled run leaves the remaining files in place. doAfterRun
 * marks the task done.
 */
package yo.host.migration;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.RsSystemContext;
import rs.lib.mp.task.Task;
import yo.host.Host;
import yo.host.ui.landscape.ExternalStorage;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.util.StreamCopier;

/**
 * Moves the landscape files of the app's folders (LandscapeFolder kinds 1 and 4) to the folders of
 * the same names on the external storage, "my" and "imported", one file after another until
 * cancelled. getMigratedFiles tells which moved, by their old URI.
 */
public class LandscapeMigrationTask extends Task {
    private final Map<String, MigratedFile> migratedFiles = new ConcurrentHashMap<>();

    @Override
    protected void doRun() throws Exception {
        Context context = RsSystemContext.geti().getContext();
        LandscapeFolder folder = new LandscapeFolder(context);
        ExternalStorage storage = Host.geti().getModel().getExternalStorage();
        migrate(context, new File(folder.getPath(1)), storage.getDirectory("my"));
        migrate(context, new File(folder.getPath(4)), storage.getDirectory("imported"));
    }

    private void migrate(Context context, File dir, DocumentFile target) throws IOException {
        // listFiles gives null when dir is missing or unreadable, and the folder is then skipped
        // quietly; otherwise a null target throws, even when there are no files.
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        if (target == null) {
            throw new IOException("Unable to open the storage for " + dir.getName());
        }
        for (File file : files) {
            if (isCancelled()) {
                return;
            }
            DocumentFile document = target.createFile("application/yowindow", file.getName());
            if (document == null) {
                throw new IOException("Failed to create document " + file.getName());
            }
            try (FileInputStream in = new FileInputStream(file)) {
                StreamCopier.copy(in, context.getContentResolver().openOutputStream(document.getUri(), "w"));
            }
            // The source is removed only after its copy finished without throwing, so a failed
            // copy keeps the original.
            file.delete();
            String oldUri = Uri.fromFile(file).toString();
            migratedFiles.put(oldUri, new MigratedFile(oldUri, document.getUri().toString()));
        }
    }

    @Override
    protected void doAfterRun() {
        done();
    }

    public Map<String, MigratedFile> getMigratedFiles() {
        return migratedFiles;
    }

    public static class MigratedFile {
        public final String oldUri;
        public final String newUri;

        public MigratedFile(String oldUri, String newUri) {
            this.oldUri = oldUri;
            this.newUri = newUri;
        }
    }
}

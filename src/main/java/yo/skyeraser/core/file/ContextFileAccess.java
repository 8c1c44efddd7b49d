/*
 * Wraps a Context so that a file or content URI can be opened as a byte stream through its
 * ContentResolver, with any failure reported as an IOException.
 */
package yo.skyeraser.core.file;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files and documents by their URI.
 */
public class ContextFileAccess {
    private final Context context;

    public ContextFileAccess(Context context) {
        this.context = context;
    }

    public InputStream openInputStream(Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // ContentResolver.openInputStream can return null instead of throwing, so null becomes an
        // IOException here and callers handle only one kind of failure.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}

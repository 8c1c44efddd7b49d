/*
 * Serves a photo from a URI by reopening it through ContextFileAccess on every request, so each
 * caller gets a stream that starts at the first byte.
 */
package yo.skyeraser.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import yo.skyeraser.core.file.ContextFileAccess;

/**
 * The photo behind a file or content URI.
 */
public class UriPhotoStreamProvider implements PhotoStreamProvider {
    private final ContextFileAccess access;
    private final Uri uri;

    public UriPhotoStreamProvider(Context context, Uri uri) {
        access = new ContextFileAccess(context);
        this.uri = uri;
    }

    /**
     * Each call asks the resolver again for a new stream; the caller owns it and must close it.
     * Failures to open arrive as IOException.
     */
    @Override
    public InputStream open() throws IOException {
        return access.openInputStream(uri);
    }
}

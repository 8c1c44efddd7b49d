/*
 * Serves a photo stored as one entry of an already open ZipFile, reopening the entry on each
 * request; the ZipFile must stay open while streams are in use.
 */
package yo.skyeraser.core.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The photo entry of a landscape file.
 */
public class ZipPhotoStreamProvider implements PhotoStreamProvider {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipPhotoStreamProvider(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream open() throws IOException {
        // A null entry is accepted by the constructor, so a landscape without a photo fails only
        // when the photo is opened, naming the zip.
        if (entry == null) {
            throw new IOException("No photo in " + zipFile.getName());
        }
        return zipFile.getInputStream(entry);
    }
}

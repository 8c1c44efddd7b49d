/*
 * Streams a zip entry by entry until the manifest entry is found, parses its JSON text into a
 * LandscapeManifest and wraps it in a LandscapeInfo. Opening, zip and JSON errors are caught and
 * logged, so the caller only ever sees an info or null.
 */
package yo.skyeraser.reader;

import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.Log;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.file.ContextFileAccess;

/**
 * Reads a landscape file, a zip that holds its manifest "landscape.ywlj", into a LandscapeInfo
 * whose id is the file's URI. A file that is not one gives null.
 */
public class LandscapeInfoReader {
    public LandscapeInfo read(ContextFileAccess access, Uri uri) {
        // try-with-resources closes the zip stream, and with it the opened file stream, on the
        // early return as well as on errors.
        try (ZipInputStream zip = new ZipInputStream(access.openInputStream(uri))) {
            // Entries are scanned in zip order and the first one named exactly "landscape.ywlj"
            // wins; entries in subfolders do not match.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("landscape.ywlj".equals(entry.getName())) {
                    // readText reads from the zip stream itself, which reports end of data at the
                    // end of the current entry, so only the manifest's bytes are read.
                    LandscapeManifest manifest = new LandscapeManifest(new JSONObject(readText(zip)));
                    LandscapeInfo info = new LandscapeInfo(uri.toString());
                    info.setManifest(manifest);
                    return info;
                }
            }
        } catch (Exception e) {
            // Any exception, whether from opening the URI, a corrupt zip or invalid JSON, ends
            // here and the method falls through to null.
            Log.warn("LandscapeInfoReader: cannot read " + uri, e.toString());
        }
        return null;
    }

    private static String readText(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The manifest bytes are decoded as UTF-8 whatever the platform default is.
        return out.toString("UTF-8");
    }
}

package yo.skyeraser.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.Log;
import yo.lib.utils.IoUtils;

/**
 * Copies streams; both streams are closed afterwards.
 */
public final class StreamCopier {
    private StreamCopier() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    /**
     * Writes the stream to the file name in dir. False when it could not be read or written.
     */
    public static boolean copyToFile(InputStream in, File dir, String name) {
        try {
            copy(in, new FileOutputStream(new File(dir, name)));
            return true;
        } catch (IOException e) {
            IoUtils.closeSilently(in);
            Log.warn("StreamCopier: " + name, e.toString());
            return false;
        }
    }
}

package yo.skyeraser.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.stream.PhotoStreamProvider;

/**
 * Where photo landscape files go (the folders of LandscapeFolder by kind), and the photo entry of
 * their zip.
 */
public class PhotoLandscapeHelper {
    private final LandscapeFolder folder;

    public PhotoLandscapeHelper(Context context) {
        folder = new LandscapeFolder(context);
    }

    /**
     * The landscape's file name: the last segment of its id.
     */
    public static String getFileName(LandscapeInfo info) {
        return Uri.parse(info.getId()).getLastPathSegment();
    }

    public File getFolder(int kind) {
        return new File(folder.getPath(kind));
    }

    public File getFile(LandscapeInfo info, int kind) {
        return new File(getFolder(kind), getFileName(info));
    }

    /**
     * Gives the stored entry the photo's size and CRC.
     */
    public void prepareEntry(PhotoStreamProvider provider, ZipEntry entry) throws IOException {
        CRC32 crc = new CRC32();
        long size = 0;
        InputStream in = provider.open();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                crc.update(buffer, 0, n);
                size += n;
            }
        } finally {
            IoUtils.closeSilently(in);
        }
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
    }

    /**
     * Writes the photo's bytes; out stays open.
     */
    public void writePhoto(OutputStream out, PhotoStreamProvider provider) throws IOException {
        InputStream in = provider.open();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            IoUtils.closeSilently(in);
        }
    }
}

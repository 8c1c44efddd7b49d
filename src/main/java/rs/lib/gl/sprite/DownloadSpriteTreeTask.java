/*
 * Makes sure a season's sprite tree folder is on disk before the base load task runs. doRun looks
 * for the description file in the folder. When it is missing, doRun downloads the archive to a
 * file and unzips it into the folder. It then hands over to the superclass, which was given that
 * folder path in the constructor.
 */
package rs.lib.gl.sprite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.pixi.PixiRendererImpl;

/**
 * Loads the sprite tree of a season from outDir/seasonId, downloading it first when it is not
 * there: the archive archiveUrl/seasonId.zip?v=fileVersionIndex is saved to the cache file
 * (outDir/seasonId.zip when none is set) and unzipped into that folder.
 */
public class DownloadSpriteTreeTask extends SpriteTreeLoadTask {
    private final String seasonId;
    private final int fileVersionIndex;
    private final File outDir;
    private final String archiveUrl;
    private File cacheFile;

    public DownloadSpriteTreeTask(String seasonId, int fileVersionIndex, PixiRendererImpl renderer, File outDir, String archiveUrl) {
        super(renderer, new File(outDir, seasonId).getPath(), false);
        this.seasonId = seasonId;
        this.fileVersionIndex = fileVersionIndex;
        this.outDir = outDir;
        this.archiveUrl = archiveUrl;
    }

    public void setCacheFile(File file) {
        cacheFile = file;
    }

    @Override
    protected void doRun() throws Exception {
        File dir = new File(outDir, seasonId);
        // The description file marks the folder as ready. A folder without it is downloaded and
        // unpacked again, and files with the same names are overwritten.
        if (!new File(dir, DESCRIPTION_FILE).exists()) {
            // Without a cache file, the archive is saved beside the season folder as seasonId.zip.
            File archive = cacheFile != null ? cacheFile : new File(outDir, seasonId + ".zip");
            download(archiveUrl + "/" + seasonId + ".zip?v=" + fileVersionIndex, archive);
            unzip(archive, dir);
        }
        super.doRun();
    }

    private static void download(String url, File file) throws Exception {
        // The parent folders are created first, because FileOutputStream fails when they are
        // missing.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } finally {
            // The connection is disconnected even when reading or writing throws.
            connection.disconnect();
        }
    }

    private static void unzip(File archive, File dir) throws Exception {
        dir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // Rejects any entry whose resolved path leaves the target folder, such as a name
                // that starts with "..". Adding the separator also stops a sibling folder whose
                // name merely begins with the same text from matching.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IllegalStateException("archive entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Files may come without their own folder entries, so each file creates its
                // parents.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // The zip stream ends at the close of the current entry, so each file gets
                    // only its own bytes.
                    in.transferTo(out);
                }
            }
        }
    }
}

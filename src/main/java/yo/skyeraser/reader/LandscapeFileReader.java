package yo.skyeraser.reader;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.RsSystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.file.ContextFileAccess;

/**
 * Reads the landscape files of a folder, by name; files that are not landscapes are left out.
 */
public class LandscapeFileReader {
    public List<LandscapeInfo> read(File dir) {
        List<LandscapeInfo> infos = new ArrayList<>();
        // Only regular files are listed, so subfolders never reach the reader.
        File[] files = dir.listFiles(File::isFile);
        // listFiles gives null when dir is not a directory or cannot be read, which yields an
        // empty list rather than an exception.
        if (files == null) {
            return infos;
        }
        // Sorting by path gives a stable, name-ordered result regardless of the order the file
        // system lists files in.
        Arrays.sort(files);
        ContextFileAccess access = new ContextFileAccess(RsSystemContext.geti().getContext());
        LandscapeInfoReader reader = new LandscapeInfoReader();
        for (File file : files) {
            // The reader returns null for anything that is not a readable landscape zip, so such
            // files are skipped silently apart from its log line.
            LandscapeInfo info = reader.read(access, Uri.fromFile(file));
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }
}

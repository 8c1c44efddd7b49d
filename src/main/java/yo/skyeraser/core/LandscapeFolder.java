package yo.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The app's folders of photo landscape files, by kind: 1 the user's own landscapes, 3 their
 * thumbnails, 4 imported landscapes, 5 files being written.
 */
public class LandscapeFolder {
    private final File root;

    public LandscapeFolder(Context context) {
        root = new File(context.getFilesDir(), "landscape");
    }

    public String getPath(int kind) {
        String name;
        switch (kind) {
            case 1:
                name = "my";
                break;
            case 3:
                name = "thumbnails";
                break;
            case 4:
                name = "imported";
                break;
            case 5:
                name = "temp";
                break;
            default:
                throw new IllegalArgumentException("Unknown folder kind " + kind);
        }
        return new File(root, name).getPath();
    }

    /**
     * A file in the kind's folder, which is made when missing.
     */
    public File getFile(String name, int kind) {
        File dir = new File(getPath(kind));
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * The name is taken as it is, even one with folders in it.
     */
    public File resolveFileUnguarded(String name, int kind) {
        return new File(getPath(kind), name);
    }

    /**
     * The thumbnail of a landscape file: its file name plus ".thumb_new2", in folder 3.
     */
    public File getThumbnailFile(LandscapeInfo info) {
        return new File(getPath(3), PhotoLandscapeHelper.getFileName(info) + ".thumb_new2");
    }
}

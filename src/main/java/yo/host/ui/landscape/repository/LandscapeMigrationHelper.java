package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Log;
import rs.lib.util.FileUtils;

import yo.host.model.HostModel;
import yo.skyeraser.core.LandscapeFolder;

public class LandscapeMigrationHelper {
    private Map<String, String> migratedFiles = new HashMap<>();
    private String sourceFolder;
    private String destinationFolder;

    public LandscapeMigrationHelper() {
        // By default the source and destination folders go one way; a weather build swaps them.
        destinationFolder = "YoWindowWeather";
        sourceFolder = "YoWindow";

        if (HostModel.isWeatherBuild()) {
            destinationFolder = "YoWindow";
            sourceFolder = "YoWindowWeather";
        }
    }

    public boolean migrate(Context context)
    {
        Log.d("LandscapeMigrationHelper", "migrate");
        // The map is cleared up front, so an early return reports no stale pairs. A run that
        // reaches the loop replaces the map at the end.
        migratedFiles.clear();
        File sourceDir = new File(getLandscapeDir(sourceFolder));
        if (!sourceDir.exists()) {
            Log.d("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            return true;
        }

        File[] files = sourceDir.listFiles((dir, name) -> isYlaFile(dir, name));
        // listFiles returns null on an I/O error or when the path is not a directory. That case
        // counts as failure, unlike a missing folder.
        if (files == null) {
            Log.d("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }

        Log.d("LandscapeMigrationHelper", "migrate: source files count %d", files.length);
        if (files.length == 0) {
            return true;
        }

        Log.d("LandscapeMigrationHelper", "migrate: from %s to %s", sourceFolder, destinationFolder);
        File destDir = new File(getLandscapeDir(destinationFolder));
        destDir.mkdirs();

        LandscapeFolder folder = new LandscapeFolder(context);
        Map<String, String> migratedFiles = new HashMap<>();
        boolean success = true;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // The destination name drops ".yla" before LandscapeFolder resolves it; for example,
            // "beach.yla" becomes "beach".
            File destFile = folder.getFile(file.getName().replace(".yla", ""), 1);
            boolean copied = false;
            try {
                FileUtils.copy(file, destFile);
                copied = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("LandscapeMigrationHelper", "migrate: error " + e);
                // One failed copy marks the whole run unsuccessful, but the loop goes on with the
                // remaining files. The file that failed stays where it is.
                success = false;
            }
            Log.d("LandscapeMigrationHelper", "migrate: %s - copied=%b", file.getName(), copied);
            if (copied) {
                file.delete();
                migratedFiles.put("file://" + file.getAbsolutePath(), "file://" + destFile.getAbsolutePath());
            }
        }

        this.migratedFiles = migratedFiles;

        return success;
    }

    private static boolean isYlaFile(File dir, String name) {
        return name.endsWith("yla");
    }

    private String getLandscapeDir(String subfolder) {
        return Environment.getExternalStorageDirectory() + File.separator + subfolder + File.separator + "landscape";
    }

    public boolean hasLegacyLandscapes() {
        File sourceDir = new File(getLandscapeDir(sourceFolder));
        if (!sourceDir.exists()) {
            return false;
        }

        // Uses the same name test as migrate, so this returns true exactly when migrate would find
        // files to copy.
        String[] list = sourceDir.list((dir, name) -> hasYlaExtension(dir, name));
        if (list == null) {
            return false;
        }

        return list.length > 0;
    }

    private static boolean hasYlaExtension(File dir, String name) {
        return name.endsWith("yla");
    }

    public Map<String, String> getMigratedFiles() {
        return migratedFiles;
    }
}

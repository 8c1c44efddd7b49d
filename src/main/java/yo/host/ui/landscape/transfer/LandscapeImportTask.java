/*
 * Copies a landscape file from a content Uri into app storage and records where it landed in
 * resultUri. A folder name is derived from the source's reported name. Depending on
 * Log.scopedStorage, the file is written either as a .yla document in the external storage's
 * "imported" directory or as a file under LandscapeFolder. Every outcome passes through
 * dispatchResult, which posts the finish to the task's thread controller.
 */
package yo.host.ui.landscape.transfer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.RsSystemContext;
import rs.lib.Log;
import rs.lib.WeatherError;
import rs.lib.dates.LocaleStrings;
import rs.lib.mp.task.Task;

import yo.host.Host;
import yo.host.ui.landscape.util.LandscapeFileReader;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.util.StreamCopier;

public class LandscapeImportTask extends Task {
    private Context context = RsSystemContext.geti().getContext();
    private final Uri sourceUri;
    private Uri resultUri;

    public LandscapeImportTask(Uri url) {
        sourceUri = url;
        setName("LandscapeImportTask, url=" + url);
    }

    @Override
    protected void doRun() {
        importLandscape();
    }

    private void importLandscape() {
        String scheme = sourceUri.getScheme();
        // Only content Uris are handled; any other scheme, file included, ends with an "Unknown
        // uri scheme" error.
        if ("content".equals(scheme)) {
            Context context = RsSystemContext.geti().getContext();
            // Try-with-resources closes the source stream on every path, including the early
            // return after a failed copy.
            try (InputStream sourceInputStream = context.getContentResolver().openInputStream(sourceUri)) {
                LandscapeFolder landscapeFolder = new LandscapeFolder(context);
                LandscapeFileReader.LandscapeFileInfo fileInfo;
                String dir;
                fileInfo = LandscapeFileReader.readFileInfo(this.context, sourceUri);
                // Only the last path segment of the reported name is kept. A missing or non-.yla
                // name falls back to a timestamp folder: "Alps.yla" gives dir "Alps", while
                // "alps.zip" gives "land_" plus the current milliseconds.
                String fileName = (fileInfo == null || fileInfo.name == null) ? null : new File(fileInfo.name).getName();
                if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".yla")) {
                    dir = "land_" + System.currentTimeMillis();
                }
                else {
                    dir = fileName.replace(".yla", "");
                }
                // A name that reduces to a relative-path token is also replaced. For example,
                // "..yla" becomes "." here and then a timestamp name.
                if (".".equals(dir) || "..".equals(dir)) {
                    dir = "land_" + System.currentTimeMillis();
                }
                if (Log.scopedStorage) {
                    DocumentFile importDir = Host.geti().getModel().getExternalStorage().getDirectory("imported");
                    if (importDir == null) {
                        throw new IOException("Unable to open imported directory");
                    }
                    String targetName = dir + ".yla";
                    DocumentFile targetFile;
                    String name = targetName;
                    // If "Alps.yla" already exists, the new document is named "Alps_" plus the
                    // current milliseconds plus ".yla".
                    targetFile = importDir.findFile(targetName);
                    if (targetFile != null) {
                        // a file with this name is already imported, so use a unique one
                        name = dir + "_" + System.currentTimeMillis() + ".yla";
                    }
                    targetFile = importDir.createFile("application/yowindow", name);
                    // A null from createFile, like a missing imported directory, becomes an
                    // IOException so that it reaches the shared catch and ends as an error result.
                    if (targetFile == null) {
                        throw new IOException("Unable to create file " + name);
                    }
                    StreamCopier.copy(sourceInputStream, context.getContentResolver().openOutputStream(targetFile.getUri(), "w"));
                    // resultUri is set only after the copy call returns, so an exception during
                    // the copy leaves it unset.
                    resultUri = targetFile.getUri();
                }
                else {
                    // Parent directories are created before copying. A false result from
                    // copyToFile is reported as an error naming the source path.
                    File file = landscapeFolder.resolveFileUnguarded(dir, 4);
                    file.getParentFile().mkdirs();
                    boolean ok = StreamCopier.copyToFile(sourceInputStream, file.getParentFile(), file.getName());
                    Log.log("LandscapeImportTask", "performImport: ok=%b, path=%s", ok, file.getAbsolutePath());
                    if (!ok) {
                        WeatherError weatherError = new WeatherError("error", "Problem saving file path=" + sourceUri.getPath());
                        dispatchResult(weatherError);
                        return;
                    }
                    resultUri = Uri.parse("file://" + file.getAbsolutePath());
                }
            }
            catch (IOException e) {
                // The message of any IOException, including the ones thrown above, becomes the
                // error detail. A SecurityException becomes a permission error naming the Uri.
                WeatherError weatherError = new WeatherError("error", LocaleStrings.get("Error"), e.getMessage());
                dispatchResult(weatherError);
                return;
            }
            catch (SecurityException e) {
                WeatherError weatherError = new WeatherError("error", "Permission denied\nurl=" + sourceUri);
                dispatchResult(weatherError);
                return;
            }
            dispatchResult(null);
        }
        else {
            WeatherError weatherError = new WeatherError("error", "Unknown uri scheme " + scheme);
            dispatchResult(weatherError);
        }
    }

    private void dispatchResult(WeatherError weatherError) {

        if (weatherError == null) {
            // Success goes through finishTask, which decrements Log.pendingTasks on every call and
            // skips done when the task was cancelled. An error goes straight to errorFinish.
            getThreadController().post(() -> finishSuccess());
        }
        else {
            getThreadController().post(() -> finishWithError(weatherError));
        }
    }

    private void finishSuccess() {
        finishTask(null);
    }

    private void finishWithError(WeatherError weatherError) {
        errorFinish(weatherError);
    }

    private void finishTask(WeatherError weatherError) {
        Log.pendingTasks--;
        if (isCancelled()) return;
        if (weatherError != null) {
            errorFinish(weatherError);
            return;
        }
        done();
    }

    public Uri getResultUri() {
        return resultUri;
    }
}

/*
 * Saves a landscape as a zip file in the gallery folder on the local file system, replacing any
 * earlier file for it. The zip is written to a temporary file first; the previous file is then
 * renamed to a .old backup, the temporary file is moved onto the gallery path, the backup is
 * deleted and a new thumbnail is written. Lazy values fix the previous file, its backup path and
 * the temporary file on first use. save returns the gallery path on success and null on failure in
 * release builds.
 */
package yo.skyeraser.core.storage;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import rs.lib.core.BuildFlags;
import rs.lib.core.ErrorReporter;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.stream.PhotoStreamProvider;
import yo.skyeraser.core.stream.UriPhotoStreamProvider;
import yo.skyeraser.core.stream.ZipPhotoStreamProvider;
import rs.lib.Log;

/**
 * For saving landscape files in gallery directory.
 */
public final class FileStorageSaver extends PhotoStorageSaver {
  /**
   * Built from the landscape's local path, so it is null for a landscape with no local file yet.
   */
  private final Lazy previousLandscapeFileLazy;
  private final Lazy landscapeFileBackupLazy;
  private final Lazy newTempFileLazy;

  public FileStorageSaver(PhotoData photoData) {
    super(photoData, "FileStorageSaver");

    previousLandscapeFileLazy = LazyKt.lazy(new Function0<File>() {
      public final File invoke() {
        LandscapeInfo landscapeInfo = getLandscapeInfo();
        String oldPath = landscapeInfo.getLocalPath();
        if (oldPath != null) {
          return new File(oldPath);
        }
        return null;
      }
    });
    landscapeFileBackupLazy = LazyKt.lazy(new Function0<File>() {
      public final File invoke() {
        File file = getPreviousLandscapeFile();
        if (file == null) {
          return null;
        }
        // For example, /d/x becomes /d/x.old, in the same folder as the file it backs up.
        return new File(file.getAbsolutePath() + ".old");
      }
    });

    newTempFileLazy = LazyKt.lazy(new Function0<File>() {
      public final File invoke() {
        // Uses the helper's file for argument 5; a leftover from an earlier run is deleted, and a
        // failed delete stops the save through the catch in save.
        File tempFile = getPhotoLandscapeHelper().getFile(getLandscapeInfo(), 5);
        if (tempFile.exists()) {
          Log.info("FileStorageSaver", "save: removing previous temp file");
          if (!tempFile.delete()) {
            throw new IllegalStateException("Check failed.");
          }
        }
        return tempFile;
      }
    });
  }

  @Override
  public Object save() {
    Log.info("FileStorageSaver", "save");
    try {
      // Creates the gallery folder that the temporary file is moved into later.
      File dir = getAuthorLandscapesFile().getParentFile();
      if (dir == null) {
        throw new IllegalStateException("Required value was null.");
      }
      dir.mkdirs();
      // The previous thumbnail is removed before writing; writeThumbnail creates the new one only
      // after the move succeeds.
      deleteThumbnail();
      File dir2 = getNewTempFile().getParentFile();
      if (dir2 == null) {
        throw new IllegalStateException("Required value was null.");
      }
      dir2.mkdirs();
      Log.info("FileStorageSaver", "save: writing to %s", getNewTempFile().getAbsolutePath());
      // writeToZip closes this stream, also when it fails.
      FileOutputStream fileOutputStream = new FileOutputStream(getNewTempFile());
      // For an existing landscape the photo is read from the previous file, so the zip must be
      // written before that file is renamed to its backup.
      writeToZip(fileOutputStream, openPhotoStreamProvider());
      // Returning null here leaves the written temporary file in place and saved false.
      if (!backupCurrentLandscapeFile()) {
        return null;
      }
      // File.renameTo reports failure through its result, so it is checked and the save stops with
      // null, leaving the .old backup in place.
      if (!getNewTempFile().renameTo(getAuthorLandscapesFile())) {
        Log.warn("FileStorageSaver", "save: moving temp new file to gallery FAILED!");
        return null;
      }
      File oldFile = getLandscapeFileBackup();
      if (oldFile != null) {
        Log.info("FileStorageSaver", "save: removing previous file");
        //noinspection ResultOfMethodCallIgnored
        oldFile.delete();
      }
      writeThumbnail();
      deleteSourcePhotoFile();
      saved = true;
      // The gallery path is recomputed from the helper, matching the target of the rename above.
      return getAuthorLandscapesFile().getAbsolutePath();
    } catch (Exception e) {
      Log.info("FileStorageSaver", "save: error - %s", e.getMessage());
      e.printStackTrace();
      // Release builds report the exception and return null; debug builds rethrow it as an Error.
      if (!BuildFlags.debug) {
        ErrorReporter.INSTANCE.setCustomValue("photoData", getPhotoData().toString());
        ErrorReporter.INSTANCE.reportException(e);
      }
      if (!BuildFlags.debug) return null;
      throw new Error(e);
    }
  }

  private File getPreviousLandscapeFile() {
    return (File) previousLandscapeFileLazy.getValue();
  }

  /**
   * True when there is nothing to back up, as for a new landscape; false when the rename to the
   * .old path fails.
   */
  private boolean backupCurrentLandscapeFile() {
    File currentFile = getPreviousLandscapeFile();
    if (currentFile == null) {
      return true;
    }
    File file = new File(currentFile.getAbsolutePath());
    File oldFile = getLandscapeFileBackup();
    if (oldFile == null) return false;
    Log.debug("FileStorageSaver", "backupCurrentLandscapeFile: " + oldFile.getAbsolutePath());
    if (!file.renameTo(oldFile)) {
      Log.info("FileStorageSaver", "save: Can't save old file: " + getAuthorLandscapesFile());
      return false;
    }
    return true;
  }

  private File getLandscapeFileBackup() {
    return (File) landscapeFileBackupLazy.getValue();
  }

  private void deleteThumbnail() {
    File currentFile = getPreviousLandscapeFile();
    if (currentFile != null) {
      // The thumbnail sits in the helper's folder 3, named after the previous file plus the suffix
      // .thumb_new2.
      File thumbFile = new File(getPhotoLandscapeHelper().getFolder(3), currentFile.getName() + ".thumb_new2");
      if (thumbFile.exists()) {
        Log.info("FileStorageSaver", "save: deleting thumb %s", thumbFile.getAbsolutePath());
        if (!thumbFile.delete()) {
          Log.info("FileStorageSaver", "save: Can't delete existing thumbnail!");
        }
      }
    }
  }

  /**
   * The organizer's thumbnail of the saved landscape: its photo, 256 pixels wide and at least one
   * high, in folder 3.
   */
  private void writeThumbnail() throws IOException {
    Bitmap photo = getPhotoData().photo;
    // Height keeps the aspect ratio with integer division, e.g. 4000 by 3000 gives 256 * 3000 /
    // 4000 = 192; a very wide photo that would give 0 gets 1.
    Bitmap thumbnail = Bitmap.createScaledBitmap(photo, 256, Math.max(1, 256 * photo.getHeight() / photo.getWidth()), true);
    File file = new LandscapeFolder(getContext()).getThumbnailFile(getLandscapeInfo());
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  private PhotoStreamProvider openPhotoStreamProvider() throws IOException {
    PhotoStreamProvider photoStreamProvider = null;
    if (getPhotoData().isNewLandscape()) {
      photoStreamProvider = new UriPhotoStreamProvider(getContext(), getPhotoData().sourcePhotoUri);
    } else {
      File oldFile = getPreviousLandscapeFile();
      if (oldFile == null) {
        throw new IOException("Failed to open old file");
      }
      ZipFile zipFile = new ZipFile(oldFile.getAbsolutePath());
      ZipEntry zipEntry = zipFile.getEntry("photo.jpg");
      photoStreamProvider = new ZipPhotoStreamProvider(zipEntry, zipFile);
    }
    return photoStreamProvider;
  }

  /**
   * Recomputed from the helper with argument 1 on each call, unlike the lazily cached files.
   */
  private File getAuthorLandscapesFile() {
    return getPhotoLandscapeHelper().getFile(getLandscapeInfo(), 1);
  }

  private File getNewTempFile() {
    return (File) newTempFileLazy.getValue();
  }
}

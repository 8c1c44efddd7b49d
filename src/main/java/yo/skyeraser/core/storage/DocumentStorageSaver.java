/*
 * Saves a landscape as a zip document in the "my" directory through document URIs, replacing any
 * earlier document for it. Lazy values resolve the directory, the previous document and a newly
 * created temporary document once each, so repeated getter calls during one save see the same
 * objects. save writes the zip into the temporary document, renames the previous document aside,
 * renames the temporary one to the landscape's file name, deletes the previous one and stores the
 * new URI in the photo data.
 */
package yo.skyeraser.core.storage;

import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.core.BuildFlags;
import rs.lib.core.ErrorReporter;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.stream.PhotoStreamProvider;
import yo.skyeraser.core.stream.UriPhotoStreamProvider;
import yo.skyeraser.core.stream.ZipPhotoStreamProvider;
import rs.lib.Log;
import yo.skyeraser.util.StreamCopier;

/**
 * For saving landscape files as documents in the "my" document directory.
 */
public final class DocumentStorageSaver extends PhotoStorageSaver {
  /**
   * Null for a new landscape; otherwise the document in the my directory with the same name as the
   * one behind the landscape URI, or null when none matches.
   */
  private final Lazy previousLandscapeDocumentLazy;
  private final Lazy landscapeBackupFileLazy;
  private final Lazy myDirLazy;
  private final Lazy newTempDocumentLazy;

  public DocumentStorageSaver(final PhotoData photoData) {
    super(photoData, "DocumentStorageSaver");

    previousLandscapeDocumentLazy = LazyKt.lazy(new Function0<DocumentFile>() {
      public final DocumentFile invoke() {
        try {
          if (photoData.isNewLandscape()) {
            return null;
          }
          DocumentFile oldFile = DocumentFile.fromSingleUri(getContext(), photoData.getLandscapeUri());
          if (oldFile == null) {
            throw new IOException("Failed to open document");
          }
          String oldName = oldFile.getName();
          if (oldName == null) {
            throw new IOException("Failed get document name");
          }
          // The single-URI document only supplies the name; the match found in the my directory is
          // the object that save later renames and deletes.
          oldFile = getMyDirectory().findFile(oldName);
          return oldFile;
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }
    });

    // Copies the current landscape document byte for byte into the helper's local file for
    // argument 5, replacing any file already there, so its photo can still be read after the
    // document is renamed and deleted.
    landscapeBackupFileLazy = LazyKt.lazy(new Function0<File>() {
      public final File invoke() {
        try {
          File backupFile = getPhotoLandscapeHelper().getFile(photoData.landscapeInfo, 5);
          File parent = backupFile.getParentFile();
          if (parent != null) {
            parent.mkdirs();
          }
          backupFile.delete();
          try (FileOutputStream outputStream = new FileOutputStream(backupFile);
               ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(photoData.getLandscapeUri(), "r")) {
            if (pfd == null) {
              throw new IOException("Failed to open FD");
            }
            FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
            Log.info("DocumentStorageSaver", "backupPreviousDocument: to %s", backupFile.getAbsolutePath());
            StreamCopier.copy(inputStream, outputStream);
          }
          return backupFile;
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }
    });

    myDirLazy = LazyKt.lazy(DocumentMyDirectoryResolver.INSTANCE);

    newTempDocumentLazy = LazyKt.lazy(new Function0<DocumentFile>() {
      public final DocumentFile invoke() {
        try {
          String newFileName = PhotoLandscapeHelper.getFileName(getLandscapeInfo());
          // For a landscape file name N and current time T in milliseconds, the temporary name is
          // N.T, which differs from N so both can exist together in the directory.
          String tempFileName = newFileName + "." + System.currentTimeMillis();
          DocumentFile oldTempDoc = getMyDirectory().findFile(tempFileName);
          if (oldTempDoc != null) {
            oldTempDoc.delete();
          }
          // createFile can return null, which is turned into an IOException that the catch in save
          // reports.
          DocumentFile tempDoc = getMyDirectory().createFile("application/yowindow", tempFileName);
          if (tempDoc == null) {
            throw new IOException("Failed to create document " + newFileName);
          }
          return tempDoc;
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }
    });
  }

  @Override
  public Object save() {
    Log.info("DocumentStorageSaver", "save");
    try {
      Log.info("DocumentStorageSaver", "save: writing to %s", getNewTempDocument().getUri());
      // The descriptor is opened for writing only; writeToZip closes its own streams, and this
      // try-with-resources then closes the descriptor.
      try (ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(getNewTempDocument().getUri(), "w")) {
        if (pfd == null) {
          throw new IOException("Failed to open FD");
        }
        FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
        // The photo stream provider is opened here, before any rename, so for an existing
        // landscape the backup copy is taken while the landscape URI still names the previous
        // document.
        writeToZip(fileOutputStream, openPhotoStreamProvider());
      }

      // The previous document must give up the landscape's file name before the temporary document
      // can be renamed to it.
      renameCurrentDocument();
      renameTempDocumentToCurrent();
      // getCurrentDocument returns the same cached object that renameCurrentDocument renamed, so
      // this delete targets the previous landscape's document and not the new one.
      DocumentFile currentDocument = getCurrentDocument();
      if (currentDocument != null) {
        Log.info("DocumentStorageSaver", "save: removing previous file");
        //noinspection ResultOfMethodCallIgnored
        currentDocument.delete();
      }
      // Runs only after the new document is in place, and deletes anything only if
      // setDeleteSourcePhoto(true) was called.
      deleteSourcePhotoFile();
      saved = true;
    } catch (Exception e) {
      Log.info("DocumentStorageSaver", "save: error - %s", e.getMessage());
      e.printStackTrace();
      RuntimeException runtimeException = new RuntimeException("Error saving landscape", e);
      if (!BuildFlags.debug) {
        ErrorReporter.INSTANCE.setCustomValue("photoData", getPhotoData().toString());
        ErrorReporter.INSTANCE.reportException(runtimeException);
      }
      if (BuildFlags.debug) {
        throw new Error(runtimeException);
      }
    }

    // No path is returned here; callers see the outcome through saved and the updated landscape
    // URI.
    return null;
  }

  /**
   * Returns Unit when a previous document exists and null otherwise; save ignores the result, and
   * a document without a name keeps its name.
   */
  private Unit renameCurrentDocument() {
    Unit result = null;
    DocumentFile currentDocument = getCurrentDocument();
    if (currentDocument != null) {
      String oldName = currentDocument.getName();
      if (oldName != null) {
        // For example, a document named N renamed at time T in milliseconds becomes N.T.
        String newName = oldName + "." + System.currentTimeMillis();
        Log.info("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName);
        currentDocument.renameTo(newName);
      }
      result = Unit.INSTANCE;
    }

    return result;
  }

  private void renameTempDocumentToCurrent() {
    String newFileName = PhotoLandscapeHelper.getFileName(getLandscapeInfo());
    // A failed rename leaves the temporary document under its timestamped name and ends the save
    // through the catch in save.
    if (!getNewTempDocument().renameTo(newFileName)) {
      throw new IllegalStateException("Check failed.");
    }
    Log.info(getLogTag(), "renameTempDocumentToCurrent: -> %s", getNewTempDocument().getUri());
    // Later saves of this landscape open the renamed temporary document through this URI.
    getPhotoData().setLandscapeUri(getNewTempDocument().getUri());
  }

  /**
   * A new landscape streams its photo straight from the source URI; an existing one reads the
   * photo.jpg entry from the local backup zip.
   */
  private PhotoStreamProvider openPhotoStreamProvider() throws IOException {
    PhotoStreamProvider photoStreamProvider = null;
    if (getPhotoData().isNewLandscape()) {
      photoStreamProvider = new UriPhotoStreamProvider(getContext(), getPhotoData().sourcePhotoUri);
    } else {
      File file = getLandscapeBackupFile();
      ZipFile zipFile = new ZipFile(file.getAbsolutePath());
      ZipEntry zipEntry = zipFile.getEntry("photo.jpg");
      photoStreamProvider = new ZipPhotoStreamProvider(zipEntry, zipFile);
    }
    return photoStreamProvider;
  }

  private DocumentFile getCurrentDocument() {
    return (DocumentFile) previousLandscapeDocumentLazy.getValue();
  }

  private File getLandscapeBackupFile() {
    return (File) landscapeBackupFileLazy.getValue();
  }

  private DocumentFile getMyDirectory() {
    return (DocumentFile) myDirLazy.getValue();
  }

  private DocumentFile getNewTempDocument() {
    return (DocumentFile) newTempDocumentLazy.getValue();
  }
}

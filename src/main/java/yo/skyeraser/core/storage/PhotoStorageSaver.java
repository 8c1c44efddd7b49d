/*
 * Shared base for savers that pack a landscape into a zip with three entries: the manifest as
 * landscape.ywlj, the photo as photo.jpg and the mask as mask.png. Subclasses choose where the zip
 * goes, call writeToZip and deleteSourcePhotoFile, and set saved once the whole save succeeds. The
 * context is taken once at construction, and the landscape helper and landscape info are created
 * lazily on first use. sneakyThrow lets lazy initializers, which cannot declare checked
 * exceptions, pass IOExceptions through to save.
 */
package yo.skyeraser.core.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import rs.lib.RsSystemContext;
import rs.lib.core.ErrorReporter;
import rs.lib.util.GeneralUtil;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.stream.PhotoStreamProvider;
import rs.lib.Log;

public abstract class PhotoStorageSaver {
  private final PhotoData photoData;
  private final String logTag;
  private final Context context;
  private final Lazy photoLandscapeHelperLazy;
  private final Lazy landscapeInfoLazy;

  /**
   * Subclasses set this to true only at the end of a successful save.
   */
  public boolean saved;

  protected final PhotoLandscapeHelper getPhotoLandscapeHelper() {
    return (PhotoLandscapeHelper) photoLandscapeHelperLazy.getValue();
  }

  protected final LandscapeInfo getLandscapeInfo() {
    return (LandscapeInfo) landscapeInfoLazy.getValue();
  }

  /**
   * False by default, so the source photo is kept unless the caller asks for its deletion.
   */
  private boolean deleteSourcePhoto;

  public PhotoStorageSaver(PhotoData photoData, String logTag) {
    this.photoData = photoData;
    this.logTag = logTag;
    this.context = RsSystemContext.geti().getContext();
    photoLandscapeHelperLazy = LazyKt.lazy(new Function0<PhotoLandscapeHelper>() {
      public final PhotoLandscapeHelper invoke() {
        return new PhotoLandscapeHelper(getContext());
      }
    });
    landscapeInfoLazy = LazyKt.lazy(new Function0<LandscapeInfo>() {
      public final LandscapeInfo invoke() {
        // Read from the photo data once and cached, so a later reassignment of
        // photoData.landscapeInfo is not seen by this saver.
        return getPhotoData().landscapeInfo;
      }
    });
  }

  public final PhotoData getPhotoData() {
    return photoData;
  }

  public final String getLogTag() {
    return logTag;
  }

  public final void setDeleteSourcePhoto(boolean deleteSourcePhoto) {
    this.deleteSourcePhoto = deleteSourcePhoto;
  }

  protected final Context getContext() {
    return context;
  }

  /**
   * Blocking operation of saving the landscape.
   * Returns the path of the saved file where known, or null.
   */
  public abstract Object save();

  protected final void writeToZip(FileOutputStream fileOutputStream, PhotoStreamProvider photoBitmapStreamProvider) throws Exception {
    Log.info(logTag, "writeToZip");
    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
    try {
      // Level 0 affects only the deflated manifest entry; the photo and mask entries are stored.
      zipOut.setLevel(Deflater.NO_COMPRESSION);
      zipOut.putNextEntry(new ZipEntry("landscape.ywlj"));
      LandscapeInfo landscapeInfo = getLandscapeInfo();
      landscapeInfo.getManifest().saveJson(zipOut);
      zipOut.flush();
      CRC32 crc = new CRC32();

      // photo blob
      ZipEntry photoEntry = new ZipEntry("photo.jpg");
      // A STORED entry needs its size, compressed size and CRC before putNextEntry; prepareEntry
      // fills them for the photo, and the code below computes them for the mask.
      photoEntry.setMethod(ZipEntry.STORED);
      Log.info(logTag, "writeToZip: writing photo blob entry ...");
      getPhotoLandscapeHelper().prepareEntry(photoBitmapStreamProvider, photoEntry);
      zipOut.putNextEntry(photoEntry);
      getPhotoLandscapeHelper().writePhoto(zipOut, photoBitmapStreamProvider);

      // Mask
      ZipEntry maskEntry = new ZipEntry("mask.png");
      maskEntry.setMethod(ZipEntry.STORED);
      Bitmap bitmap = photoData.mask;
      // Without a mask, a fully transparent one of the photo's size is used.
      bitmap = bitmap != null ? bitmap : createEmptyMask();
      bitmap.setHasAlpha(true);
      ByteArrayOutputStream maskStream = new ByteArrayOutputStream();
      boolean compress = bitmap.compress(Bitmap.CompressFormat.PNG, 100, maskStream);
      Log.info(logTag, "writeToZip: mask compressed=%b", Boolean.valueOf(compress));
      maskStream.flush();
      GeneralUtil.requireTrue(compress, "Mask compressing FAILED");
      if (!compress) {
        ErrorReporter.INSTANCE.reportException(new IllegalStateException("Failed to compress mask bitmap"));
        throw new IOException("Failed to compress mask bitmap");
      }
      // Only a bitmap created here is recycled; the photo data's own mask stays usable.
      if (!bitmap.equals(photoData.mask)) {
        bitmap.recycle();
      }
      // Stored entries have equal sizes, e.g. a 1000-byte PNG sets both size and compressed size
      // to 1000.
      maskEntry.setSize(maskStream.size());
      maskEntry.setCompressedSize(maskStream.size());
      byte[] bytes = maskStream.toByteArray();
      crc.reset();
      crc.update(bytes);
      maskEntry.setCrc(crc.getValue());
      zipOut.putNextEntry(maskEntry);
      Log.info(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", Integer.valueOf(bytes.length));
      zipOut.write(bytes, 0, bytes.length);
      zipOut.flush();
      zipOut.closeEntry();
      // Closing the zip stream also closes the buffered stream and the file stream under it.
      zipOut.close();
    } finally {
      // After an error, the zip stream and the file stream are still closed.
      IoUtils.closeSilently(zipOut);
    }

    Log.info(logTag, "writeToZip: finished");
  }

  protected final Bitmap createEmptyMask() {
    // The mask must match the photo's dimensions, so they come from the photo bitmap.
    int w = photoData.photo.getWidth();
    int h = photoData.photo.getHeight();

    // ARGB_8888 uses four bytes per pixel, e.g. 4000 by 3000 pixels need 48,000,000 bytes.
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    if (bitmap == null) {
      throw new Error("Failed to allocate buffer");
    }
    bitmap.eraseColor(Color.TRANSPARENT);
    return bitmap;
  }

  /**
   * Returns true only when deletion was requested and the file or content row was actually
   * removed.
   */
  protected final boolean deleteSourcePhotoFile() {
    if (!deleteSourcePhoto) {
      return false;
    }
    Uri uri = photoData.sourcePhotoUri;
    String scheme = uri.getScheme();
    if (scheme == null) {
      // A missing scheme becomes empty, so neither prefix matches and the method returns false.
      scheme = "";
    }
    if (scheme.startsWith("file")) {
      String path = uri.getPath();
      File file = new File(path != null ? path : "");
      return file.delete();
    } else if (scheme.startsWith("content")) {
      // Counts as deleted only when the content provider reports at least one removed row.
      return context.getContentResolver().delete(uri, null, null) > 0;
    } else {
      return false;
    }
  }

  /**
   * Rethrows the given throwable unchanged, also when it is a checked exception.
   */
  @SuppressWarnings("unchecked")
  protected static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so no check runs and the original throwable propagates;
    // the RuntimeException return type only lets callers write throw sneakyThrow(e) so the
    // compiler treats that branch as ending.
    throw (T) thrown;
  }
}

/*
 * Supplies the "my" external-storage directory as a Kotlin lazy initializer, so a saver resolves
 * it once on first use; a missing directory becomes an IOException thrown unchecked.
 */
package yo.skyeraser.core.storage;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;

import kotlin.jvm.functions.Function0;

import yo.host.Host;

final class DocumentMyDirectoryResolver implements Function0 {
  /**
   * Has no state, so one shared instance serves every saver.
   */
  public static final DocumentMyDirectoryResolver INSTANCE = new DocumentMyDirectoryResolver();

  @Override
  public Object invoke() {
    return resolveMyDirectory();
  }

  public final DocumentFile resolveMyDirectory() {
    try {
      DocumentFile myDir = Host.geti().getModel().getExternalStorage().getDirectory("my");
      if (myDir == null) {
        throw new IOException("Unable to open my directory");
      }
      return myDir;
    } catch (Throwable e) {
      throw PhotoStorageSaver.sneakyThrow(e);
    }
  }

  DocumentMyDirectoryResolver() {
  }
}

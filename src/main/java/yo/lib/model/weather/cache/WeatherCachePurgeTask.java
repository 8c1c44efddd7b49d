/*
 * Deletes weather cache files that are more than seven days old. It runs as a background task.
 * doRun gets the cache directory from WeatherCache.Companion.getCacheDir, using the system context
 * captured at construction, and returns early if that directory does not exist. It then lists only
 * names ending in ".json" and deletes each one whose age exceeds MS_TO_LIVE.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;
import rs.lib.Log;

/**
 * Scans the weather cache directory for .json files older than MS_TO_LIVE. Expired files are
 * logged and deleted.
 */
public final class WeatherCachePurgeTask
  extends BackgroundTask<Object>
{
  public static final Companion Companion = new Companion();
  private static final String LOG_TAG = "WeatherCachePurgeTask";
  /**
   * 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days. A file aged exactly this long is
   * kept, because the age test is strictly greater.
   */
  public static final long MS_TO_LIVE = 604800000L;
  private final Context myContext;
  
  public WeatherCachePurgeTask()
  {
    this.myContext = RsSystemContext.geti().getContext();
  }
  
  @Override
  protected void doRun()
  {
    Log.debug("WeatherCachePurgeTask", "doRun");
    File cacheDir = WeatherCache.Companion.getCacheDir(this.myContext);
    if (!cacheDir.exists()) {
      return;
    }
    File[] files = cacheDir.listFiles(new FileFilter()
    {
      @Override
      public final boolean accept(File file)
      {
        String name = file.getName();
        return name.endsWith(".json");
      }
    });
    // listFiles returns null when the path cannot be listed, and in that case nothing is purged.
    if (files != null)
    {
      Log.info("WeatherCachePurgeTask", "run: " + files.length + " files found");
      int count = files.length;
      int i = 0;
      while (i < count)
      {
        File file = files[i];
        // Expired files are logged and deleted
        if (System.currentTimeMillis() - file.lastModified() > MS_TO_LIVE)
        {
          Log.info("WeatherCachePurgeTask", "run: removing " + file.getName());
          file.delete();
        }
        i += 1;
      }
    }
  }
  
  public static final class Companion
  {
    private Companion() {}
  }
}

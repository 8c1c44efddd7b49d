/*
 * Obtains the cached weather record for one WeatherRequest, first from the in-memory WeatherCache
 * and otherwise from its JSON file on disk. The constructor already looks the record up, so doNeed
 * reports false and the task can be skipped when the record is in memory. On a miss, doStart
 * builds the file name from the location, request and provider ids and loads it with a
 * FileLoadTask on the IO executor. The loaded JSON becomes a typed record through
 * buildCacheRecord, is put back into the cache and is exposed by getRecord before the task
 * finishes.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.android.MainThreadController;
import rs.lib.concurrent.IOExecutor;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.deferrer.Controller;
import rs.lib.json.FileLoadTask;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public final class WeatherCacheRecordLoadTask
  extends Task
{
  public static final Companion Companion = new Companion();
  private final Context myContext;
  private final WeatherRequest request;
  private WeatherCacheRecord record;
  
  public WeatherCacheRecordLoadTask(WeatherRequest request)
  {
    this.myContext = RsSystemContext.geti().getContext();
    MainThreadController mainThreadController = RsSystemContext.geti().mainThreadController;
    // The task itself is driven through the main-thread controller, while the file read runs on
    // the IOExecutor executor.
    setThreadController((Controller)mainThreadController);
    setName("WeatherLoadFromCacheTask, request=" + request.getRequestId());
    setLabel("Updating weather");
    this.request = request;
    this.record = WeatherManager.Companion.geti().getCache().getRecord(this.request, false);
  }
  
  public final WeatherRequest getRequest()
  {
    return this.request;
  }
  
  public final WeatherCacheRecord getRecord()
  {
    return this.record;
  }
  
  @Override
  protected boolean doNeed()
  {
    return this.record == null;
  }
  
  @Override
  protected void doStart()
  {
    final WeatherCache weatherCache = WeatherManager.Companion.geti().getCache();
    // Looked up again because the record may have reached the cache between construction and
    // start.
    this.record = weatherCache.getRecord(this.request, false);
    if (this.record != null)
    {
      done();
      return;
    }
    // Not in memory yet, load the record from its cache file
    String fileName = WeatherCache.Companion.createCacheFileName(this.request.getLocationId(), this.request.getRequestId(), this.request.resolveServerProviderId());
    File file = new File(WeatherCache.Companion.getCacheDir(this.myContext), fileName);
    final FileLoadTask loadTask = new FileLoadTask(file);
    loadTask.setJsonMode(true);
    loadTask.setExecutor(IOExecutor.geti().getExecutor());
    loadTask.onFinishSignal.add(new EventListener<Event>()
    {
      @Override
      public void onEvent(Event event)
      {
        JSONObject json = loadTask.getJson();
        // No JSON was loaded, so the task finishes with record still null.
        if (json == null)
        {
          WeatherCacheRecordLoadTask.this.onRecordTaskFinish();
          return;
        }
        WeatherCacheRecord cacheRecord = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(WeatherCacheRecordLoadTask.this.getRequest());
        cacheRecord.readJson(json);
        // The record goes into the shared cache as well as into this task's field.
        weatherCache.putRecord(cacheRecord);
        WeatherCacheRecordLoadTask.this.record = cacheRecord;
        WeatherCacheRecordLoadTask.this.onRecordTaskFinish();
      }
    });
    loadTask.start();
  }
  
  private final void onRecordTaskFinish()
  {
    // If the task was cancelled while the file was loading, done is not called.
    if (isCancelled()) {
      return;
    }
    done();
  }
  
  public static final class Companion
  {
    private Companion() {}
    
    /**
     * Chooses the record class from the request id. "current" gives CurrentWeatherRecord,
     * "forecast" and "nowcasting" both give ForecastWeatherRecord, and any other id throws
     * IllegalArgumentException. A null id makes the string switch throw NullPointerException.
     */
    public static WeatherCacheRecord buildCacheRecord(WeatherRequest request)
    {
      String locationId = request.getLocationId();
      String requestId = request.getRequestId();
      String providerId = request.resolveServerProviderId();
      String id = request.getRequestId();
      switch (id)
      {
      case "current":
        return new CurrentWeatherRecord(locationId, requestId, providerId);
      case "forecast":
      case "nowcasting":
        return new ForecastWeatherRecord(locationId, requestId, providerId);
      default:
        throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
      }
    }
  }
}

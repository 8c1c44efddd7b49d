/*
 * Tests WeatherLoadTask against a local stub server and checks the in-memory and on-disk
 * WeatherCache behind it. Each test starts the server and swaps in a fresh cache by reflection.
 * Expected values are rebuilt with WeatherRoute.answer and compared field by field. The tests
 * cover successful current and forecast loads, tolerant forecast parsing, and three failure
 * causes. They also check that simultaneous loads share one download and that records survive a
 * cache restart as JSON files until the purge task removes old ones.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.WeatherError;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.time.Time;
import stub.server.LocalServer;
import stub.server.WeatherRoute;
import yo.TestApp;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.ForecastWeatherRecord;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;
import yo.lib.model.weather.model.MomentWeather;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTaskTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        restartCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A new, empty cache in the WeatherManager, as after a restart of the app.
     */
    static void restartCache() throws Exception {
        Field field = WeatherManager.class.getDeclaredField("cache");
        field.setAccessible(true);
        field.set(WeatherManager.geti(), new WeatherCache());
    }

    static WeatherRequest request(String locationId, String requestId) {
        WeatherRequest request = new WeatherRequest(locationId, requestId);
        // A "current" request uses provider "metar"; any other request id uses "yrno".
        request.setProviderId("current".equals(requestId) ? "metar" : "yrno");
        request.clientItem = "test";
        return request;
    }

    static WeatherLoadTask load(WeatherRequest request) throws InterruptedException {
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.start();
        // The task is polled until it finishes, whether it succeeds or fails; callers check the
        // outcome.
        TestApp.waitUntil(task::isFinished);
        return task;
    }

    private static void assertMoment(JSONObject sent, MomentWeather weather) throws Exception {
        // Sent values are doubles, cast to float and compared within 0.001.
        assertEquals((float) sent.getJSONObject("temperature").getDouble("value"), weather.temperature.getValue(), 0.001);
        assertEquals((float) sent.getJSONObject("humidity").getDouble("value"), weather.humidity.getValue(), 0.001);
        assertEquals((float) sent.getJSONObject("pressure").getDouble("value"), weather.pressure.getValue(), 0.001);
        assertEquals((float) sent.getJSONObject("wind").getJSONObject("speed").getDouble("value"), weather.wind.speed.getValue(), 0.001);
        JSONObject sky = sent.getJSONObject("sky");
        boolean thunder = sky.getJSONObject("thunderstorm").getBoolean("have");
        assertEquals(thunder, weather.sky.thunderstorm.have());
        // When the sent sky reports a thunderstorm, the clouds are expected to be "overcast"
        // whatever cloud value was sent.
        assertEquals(thunder ? "overcast" : sky.getJSONObject("clouds").getString("value"), weather.sky.clouds.getValue());
        assertEquals(sky.getJSONObject("precipitation").getString("mode"), weather.sky.precipitation.mode);
        assertTrue(weather.have);
    }

    @Test
    public void currentAndForecastWeatherMatchWhatTheServerSent() throws Exception {
        WeatherLoadTask current = load(request("1001", "current"));
        assertTrue(current.isSuccess());
        CurrentWeatherRecord record = (CurrentWeatherRecord) WeatherManager.geti().getCache().getRecord(current.getRequest(), false);
        MomentWeather weather = record.weather;
        // WeatherRoute.answer is called again with the same request kind, location, provider and
        // the record's update time. This gives the JSON the server sent, to compare the parsed
        // record against.
        JSONObject sent = WeatherRoute.answer("current", 1001, "metar", Instant.ofEpochMilli(weather.updateTime.value)).getJSONObject("weather");
        assertMoment(sent, weather);
        assertEquals("metar", weather.providerId);
        // The record's expiry age is the stub's max age for current weather.
        assertEquals(WeatherRoute.CURRENT_MAX_AGE_SEC, record.expireAgeSec);
        assertTrue(record.isUpdated());

        WeatherLoadTask forecast = load(request("1001", "forecast"));
        ForecastWeatherRecord forecastRecord = (ForecastWeatherRecord) WeatherManager.geti().getCache().getRecord(forecast.getRequest(), false);
        JSONObject sentForecast = WeatherRoute.answer("forecast", 1001, "yrno", Instant.ofEpochMilli(forecastRecord.getUpdateTime())).getJSONObject("weather");
        List<WeatherInterval> intervals = forecastRecord.getIntervals();
        // The stub forecast has eight intervals, and they are compared one by one, start time and
        // weather.
        assertEquals(8, intervals.size());
        for (int i = 0; i < 8; i++) {
            JSONObject node = sentForecast.getJSONObject("intervals").getJSONArray("interval").getJSONObject(i);
            assertEquals(Time.parseDateTime(node.getString("start")), intervals.get(i).getStart());
            assertMoment(node, intervals.get(i).getWeather());
        }
        // Each interval ends where the next begins. The last one ends 3 × 3600 × 1000 = 10,800,000
        // ms, that is three hours, after its start.
        assertEquals(intervals.get(1).getStart(), intervals.get(0).getEnd());
        assertEquals(intervals.get(7).getStart() + 3 * 3600 * 1000L, intervals.get(7).getEnd());
    }

    @Test
    public void aForecastWithoutAKnownIntervalOrWithABrokenOneReadsWithoutAnError() throws Exception {
        // The record is built directly, with no server, to test only readForecastJson.
        ForecastWeatherRecord record = new ForecastWeatherRecord("1006", "forecast", "yrno");
        // An interval flagged unknown is dropped. A second read, where the entry is a bare string
        // instead of an object, is also dropped without an exception.
        record.readForecastJson(new JSONObject("{intervals: {interval: [{unknown: 'true', start: '2024-05-01T12:00:00'}]}}"));
        assertTrue(record.getIntervals().isEmpty());
        record.readForecastJson(new JSONObject("{intervals: {interval: ['broken']}}"));
        assertTrue(record.getIntervals().isEmpty());
    }

    @Test
    public void aServerErrorAMissingUpdateTimeAndNoConnectionEachFailTheLoad() throws Exception {
        // An unknown location fails with an error id equal to the exception class name,
        // java.io.FileNotFoundException.
        WeatherError notFound = load(request("nowhere", "current")).getError();
        assertEquals("java.io.FileNotFoundException", notFound.id);
        WeatherRequest unknownProvider = request("1002", "current");
        // An unknown provider id leads to an answer with no update time, which fails as "error"
        // with the message "Update error".
        unknownProvider.setProviderId("nosuch");
        WeatherError noUpdateTime = load(unknownProvider).getError();
        assertEquals("error", noUpdateTime.id);
        assertEquals("Update error", noUpdateTime.message);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the shadow's active network makes the next load fail with "noConnection".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WeatherError offline = load(request("1003", "current")).getError();
        assertEquals("noConnection", offline.id);
    }

    @Test
    public void twoLoadsAtOnceShareOneDownloadAndALaterLoadComesFromTheCache() throws Exception {
        List<Task> launched = new ArrayList<>();
        // Every task WeatherManager launches is recorded, so the number of downloads can be
        // counted.
        WeatherManager.geti().getOnNewTask().add(e -> launched.add(((TaskEvent) e).task));
        WeatherLoadTask first = new WeatherLoadTask(request("1004", "current"));
        WeatherLoadTask second = new WeatherLoadTask(request("1004", "current"));
        first.start();
        second.start();
        TestApp.waitUntil(() -> {
            // While both loads for the same request are running, the second never gets a download
            // task of its own, and only one task is launched.
            assertNull(second.getDownloadTask());
            return first.isFinished() && second.isFinished();
        });
        assertEquals(1, launched.size());
        assertTrue(first.isSuccess() && second.isSuccess());

        // With the server down, the same request still succeeds and the launch count stays at one,
        // so the answer came from the cache.
        server.stop();
        WeatherLoadTask fromMemory = load(request("1004", "current"));
        assertTrue(fromMemory.isSuccess());
        assertEquals(1, launched.size());
    }

    @Test
    public void recordsAreSavedAsJsonFilesAndReadBackAfterARestart() throws Exception {
        List<Task> saves = new ArrayList<>();
        // Save tasks are collected so the test can wait until the first one has written its file.
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(e -> saves.add(((TaskEvent) e).getTarget()));
        WeatherLoadTask task = load(request("1005", "current"));
        float temperature = ((CurrentWeatherRecord) WeatherManager.geti().getCache().getRecord(task.getRequest(), false)).weather.temperature.getValue();
        TestApp.waitUntil(() -> !saves.isEmpty() && saves.get(0).isFinished());
        // The cache file is named <locationId>_<requestId>_<providerId>.json, here
        // 1005_current_metar.json.
        File file = new File(WeatherCache.getCacheDir(RuntimeEnvironment.getApplication()), "1005_current_metar.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("1005", saved.getString("locationId"));
        assertEquals(WeatherRoute.CURRENT_MAX_AGE_SEC, saved.getInt("expireAgeSec"));

        // A fresh cache and a stopped server leave the saved file as the only source for this
        // load.
        restartCache();
        server.stop();
        WeatherLoadTask fromFile = load(request("1005", "current"));
        assertTrue(fromFile.isSuccess());
        MomentWeather weather = ((CurrentWeatherRecord) WeatherManager.geti().getCache().getRecord(fromFile.getRequest(), false)).weather;
        assertEquals(temperature, weather.temperature.getValue(), 0.001);
        assertTrue(weather.have);

        // the purge task deletes files older than a week
        assertTrue(file.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        WeatherCachePurgeTask purge = new WeatherCachePurgeTask();
        purge.start();
        TestApp.waitUntil(purge::isFinished);
        // The purge succeeds and the file no longer exists.
        assertTrue(purge.isSuccess());
        assertFalse(file.exists());
    }
}

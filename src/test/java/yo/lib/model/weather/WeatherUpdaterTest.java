/*
 * Tests WeatherUpdater under Robolectric by counting finished weather tasks, failed ones included,
 * through a listener on WeatherManager. setUp starts the local server and restarts the cache, then
 * registers the listener and builds a fresh updater. tearDown undoes these in reverse order and
 * puts the fixed time back to 0. Each test sets a request and enables the updater. It then either
 * waits in real time for loads or uses pass to move the app's fixed clock and the main looper
 * together, so timers fire with the clock at their own time.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.time.Time;
import stub.server.LocalServer;
import yo.TestApp;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdaterTest {
    private LocalServer server;
    private int finishedLoads;
    /**
     * Counts every finished task, failed or not. JUnit builds a new instance for each test, so the
     * count starts at 0 each time.
     */
    private final EventListener<Event> onLoadFinish = e -> finishedLoads++;
    private WeatherUpdater updater;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        WeatherLoadTaskTest.restartCache();
        WeatherManager.geti().onWeatherTaskFinish.add(onLoadFinish);
        updater = new WeatherUpdater(new Location(Host.geti().getModel().getLocationManager(), "test"));
    }

    @After
    public void tearDown() {
        updater.dispose();
        WeatherManager.geti().onWeatherTaskFinish.remove(onLoadFinish);
        server.stop();
        Time.setFixedTime(0);
    }

    private void start(WeatherRequest request) {
        updater.setRequest(request);
        updater.setEnabled(true);
    }

    private static WeatherCacheRecord record(WeatherRequest request) {
        // Null when nothing was stored for the request, as the connectivity test expects after a
        // load without a network.
        return WeatherManager.geti().getCache().getRecord(request, false);
    }

    /**
     * The app's clock moves by ms from start, and the main looper's time with it: each task runs
     * with the app's clock at its own time, not at the end of the step.
     */
    private static void pass(long start, long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The looper's clock on entry. The app's clock is start plus how far the looper has moved
        // since then.
        long begin = SystemClock.uptimeMillis();
        for (long now = begin; ; now = SystemClock.uptimeMillis()) {
            Time.setFixedTime(start + now - begin);
            looper.idle();
            long next = looper.getNextScheduledTaskTime().toMillis();
            // Steps to the next scheduled task if it lies after now and before the end, else to
            // the end. E.g. with ms 4000 and a task 1500 ms in, to is begin + 1500, and the next
            // round runs that task with the app's clock at start + 1500.
            long to = next > now && next < begin + ms ? next : begin + ms;
            // Stops once the end is reached, after the idle above has run the tasks due at that
            // moment.
            if (now >= to) {
                return;
            }
            Time.setFixedTime(start + to - begin);
            looper.idleFor(Duration.ofMillis(to - now));
        }
    }

    @Test
    public void itReloadsWhenTheRecordIsDue() throws Exception {
        WeatherRequest request = WeatherLoadTaskTest.request("1101", "current");
        long start = System.currentTimeMillis();
        Time.setFixedTime(start);
        start(request);
        TestApp.waitUntil(() -> finishedLoads == 1);
        long downloaded = record(request).getDownloadTimeAsDate();
        // due after maxAge and 65 s
        pass(start, 664 * 1000L);
        // Runs whatever the step left queued, so a load started right at the end would already be
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // At 664 s the record is not yet due, so there is no second load. The next second crosses
        // the due point.
        assertEquals(1, finishedLoads);
        pass(start + 664 * 1000L, 1000L);
        TestApp.waitUntil(() -> finishedLoads == 2);
        assertTrue(record(request).getDownloadTimeAsDate() > downloaded);
        assertTrue(record(request).isUpdated());
    }

    @Test
    public void failedLoadsAreRetriedAfter5AndThen10Seconds() throws Exception {
        // With the server down every load fails, yet each still counts as finished.
        server.stop();
        long start = System.currentTimeMillis();
        Time.setFixedTime(start);
        start(WeatherLoadTaskTest.request("1102", "current"));
        TestApp.waitUntil(() -> finishedLoads == 1);
        // Retry timing: nothing at 4 s and the second load at 5 s. Then nothing until 14 s, and
        // the third load at 15 s, 10 s after the second failure.
        pass(start, 4000);
        assertEquals(1, finishedLoads);
        pass(start + 4000, 1000);
        TestApp.waitUntil(() -> finishedLoads == 2);
        pass(start + 5000, 9000);
        assertEquals(2, finishedLoads);
        pass(start + 14000, 1000);
        TestApp.waitUntil(() -> finishedLoads == 3);
    }

    @Test
    public void withoutAConnectionItWaitsForTheConnectivityBroadcast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the first load finishes without storing a record.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WeatherRequest request = WeatherLoadTaskTest.request("1103", "current");
        start(request);
        TestApp.waitUntil(() -> finishedLoads == 1);
        assertNull(record(request));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast alone starts the second load; no clock is moved here.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.waitUntil(() -> finishedLoads == 2);
        assertTrue(record(request).isUpdated());
    }
}

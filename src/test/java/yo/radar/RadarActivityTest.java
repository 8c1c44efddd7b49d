/*
 * Drives RadarActivity under Robolectric with native graphics against the local server. The
 * server's RadarRoute counts logins and records each tile request as zoom/x/y/time/layer. setUp
 * resets that shared static state, and open builds the activity and waits for its Google map. The
 * tests then poll with waitUntil or run the looper for a while with idle; both step the main
 * looper 10 ms at a time between real sleeps, so answers from the server's threads can land. Tile
 * contents are checked by decoding the server's PNGs, scaling parents with TileRenderer and
 * comparing bitmaps, with the frame time read back from the requests.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rs.lib.core.Environment;
import rs.lib.l.astro.GeoPoint;
import rs.lib.time.Time;
import rs.weather.radar.tile.TileOverlayController;
import rs.weather.radar.tile.image.TileRenderer;
import stub.server.LocalServer;
import stub.server.RadarRoute;
import stub.store.PlayStore;
import yo.TestApp;
import yo.activity.MainActivity;
import yo.app.R;
import yo.host.Host;
import yo.radar.icon.CheckerboardDrawable;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.SeekBarWithLabel;
import yo.radar.view.TimeLineSeekBar;
import yo.widget.WidgetIconSets;

/**
 * The radar screen, started as the start command starts it: RadarActivity with the local server.
 * Before the home is known, the map opens at zoom 6 over New York, where the map shows tiles
 * x 18..19, y 23..24; the radar layer is 10, whose frame of now is the 7th (6 earlier ones).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
    /**
     * Matches the time part of a tile request, in UTC to whole seconds.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private LocalServer server;
    private ActivityController<RadarActivity> controller;
    private RadarActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        // RadarRoute's counters and switches are static and outlive a test, so each one is reset
        // here.
        RadarRoute.logins.set(0);
        RadarRoute.tileRequests.clear();
        RadarRoute.tokenLifetimeSec = 3600;
        RadarRoute.tilesDown = false;
    }

    @After
    public void tearDown() throws Throwable {
        // the screen is left as Android leaves it, so that its loads still running put no tiles
        // into the next test's cache
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        setPaid(false);
        server.stop();
    }

    @Test
    public void openingShowsTheOverlayOfNowWithTilesScaledFromTheSessionsDownloads() throws Throwable {
        // Taken before opening. If a 10-minute boundary passes while the screen opens, the request
        // may carry this floor or the later one.
        String before = TIME.format(floor10(Instant.now()));
        open(newYork());
        TileOverlay now = visibleOverlay();
        waitUntil(() -> isRadar(now.getTileImage(18, 24, 6)));

        // one login serves the capabilities and every tile; the now frame's zoom-4 tile came down
        // and its part for tile 18/24 at zoom 6, scaled up, is on the map
        assertEquals(1, RadarRoute.logins.get());
        // Tile 18/24 at zoom 6 lies in zoom-4 tile 4/6 (18 / 4 = 4, 24 / 4 = 6); this reads that
        // request's time.
        String time = requestTime("4/4/6/", 10);
        assertTrue(time.equals(before) || time.equals(TIME.format(floor10(Instant.now()))));
        byte[] parent = RadarRoute.tile(4, 4, 6, Instant.parse(time), 10);
        // The part is column 2, row 0 of the parent's 4×4 split (18 − 16, 24 − 24), taken at size
        // 64.
        assertTrue(decode(TileRenderer.INSTANCE.cropAndScale(parent, 2, 0, 64)).sameAs(now.getTileImage(18, 24, 6)));
        assertEquals(1, map.getTileOverlays().stream().filter(TileOverlay::isVisible).count());
        // 21 overlays, one per frame: 6 before now, now, 12 hourly and 2 two-hourly. Index 6 is
        // now.
        assertEquals(21, map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(6).isVisible());
    }

    @Test
    public void fromTheLauncherTheRadarOpensOnTheHomeWithItsLayer() throws Throwable {
        // Opening the main screen first lets the home location be found.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> Host.geti().getModel().getHomeLocation().getInfo() != null);
        launcher.get().onOptionsItemSelected(new RoboMenuItem(R.id.radar));
        // The radar opens with the intent the main screen started, not one built here.
        open(shadowOf(launcher.get()).getNextStartedActivity());
        visibleOverlay();

        // the home of this machine's IP address is London, outside the radar regions: the
        // precipitation forecast's layer
        GeoPoint home = Host.geti().getModel().getHomeLocation().getInfo().getEarthPosition();
        assertEquals(home.getLatitude(), map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(home.getLongitude(), map.getCameraPosition().target.longitude, 1e-9);
        waitUntil(() -> !RadarRoute.tileRequests.isEmpty());
        // Every tile request names the forecast layer.
        assertTrue(RadarRoute.tileRequests.stream().allMatch(r -> r.endsWith("/" + RadarRoute.FORECAST_LAYER)));
        // This activity is not held in controller, so tearDown would not destroy it; it is
        // destroyed here.
        launcher.pause().stop().destroy();
    }

    @Test
    public void whenTheMapIsIdleItsTilesAreUpgradedToTheirOwnZoom() throws Throwable {
        open(newYork());
        TileOverlay now = visibleOverlay();
        waitUntil(() -> isRadar(now.getTileImage(18, 24, 6)));
        // The first tiles shown are scaled from zoom-4 parents, and nothing at zoom 6 has been
        // asked for yet.
        assertTrue(zoomRequests(6).isEmpty());

        // the app's own last activity, read while no request of zoom 6 has come in (none of their
        // answers can have moved it); once the upgrade is asked for, 2 s of the app's clock have passed
        long[] lastActivity = new long[1];
        waitUntil(() -> {
            // Read before the check, so the value kept is the last one seen while no zoom-6
            // request existed.
            long last = lastActivityTime();
            if (!zoomRequests(6).isEmpty()) {
                return true;
            }
            lastActivity[0] = last;
            return false;
        });
        assertTrue(Environment.nowMillis() - lastActivity[0] >= 2000);
        // The four tiles on screen: x 18..19 by y 23..24.
        waitUntil(() -> zoomRequests(6).size() == 4);
        String time = requestTime("4/4/6/", 10);
        // The first 8 characters of each request, such as 6/18/23/, are its zoom, x and y.
        assertEquals(List.of("6/18/23/", "6/18/24/", "6/19/23/", "6/19/24/"), zoomRequests(6).stream().map(r -> r.substring(0, 8)).sorted().collect(Collectors.toList()));
        Bitmap highRes = decode(RadarRoute.tile(6, 18, 24, Instant.parse(time), 10));
        // Once its own tile arrives, the server's zoom-6 image replaces the scaled one.
        waitUntil(() -> highRes.sameAs(now.getTileImage(18, 24, 6)));
    }

    @Test
    public void playAdvancesTheFramesPauseStopsThemAndTheTimelineScrubs() throws Throwable {
        // Only the paid version shows the play button.
        setPaid(true);
        open(newYork());
        waitUntil(() -> activity.findViewById(R.id.bottom_section).getVisibility() == View.VISIBLE);
        SeekBarWithLabel seekBar = timeLine().getSeekBarWithLabel();
        TextView badge = activity.findViewById(R.id.portrait_time_badge);
        // Progress 6 is the now frame.
        waitUntil(() -> seekBar.getProgress() == 6);
        assertEquals(frameLabel(0), labels().get(0));
        assertTrue(labels().contains("LIVE"));

        View play = activity.findViewById(R.id.top_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Above 7 means playback has moved at least two frames past now.
        waitUntil(() -> seekBar.getProgress() > 7);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge follows the frame being played.
        waitUntil(() -> badge.getText().toString().equals(frameLabel(seekBar.getProgress())));

        play.performClick();
        int paused = seekBar.getProgress();
        // A paused timeline stays put through a second of running the looper.
        idle(1000);
        assertEquals(paused, seekBar.getProgress());

        // a touch at the start of the timeline goes to the first frame, 3 hours ago
        View interceptor = activity.findViewById(R.id.touch_interceptor);
        int[] origin = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(origin);
        // The touch goes through the interceptor one pixel right of the seek bar's left edge, as a
        // tap with no move.
        interceptor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, origin[0] + 1, origin[1]));
        interceptor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, origin[0] + 1, origin[1]));
        waitUntil(() -> seekBar.getProgress() == 0);
        assertEquals(frameLabel(0), badge.getText().toString());
        // The chosen frame's overlay shows and the now overlay is hidden.
        assertTrue(map.getTileOverlays().get(0).isVisible());
        assertFalse(map.getTileOverlays().get(6).isVisible());
    }

    @Test
    public void afterAZoomTheScaledTilesStandInUntilTheTilesOfTheNewZoomArrive() throws Throwable {
        open(newYork());
        TileOverlay now = visibleOverlay();
        // Waits for the zoom-6 upgrade first, so the zoom-7 tiles are scaled from a zoom-6 tile.
        waitUntil(() -> zoomRequests(6).size() == 4);
        String time = requestTime("4/4/6/", 10);
        byte[] tile6 = RadarRoute.tile(6, 18, 24, Instant.parse(time), 10);
        waitUntil(() -> decode(tile6).sameAs(now.getTileImage(18, 24, 6)));

        // tile 37/48 at zoom 7 is the top-right quarter of 18/24 at zoom 6
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(7f, map.getCameraPosition().zoom, 0);
        waitUntil(() -> isRadar(now.getTileImage(37, 48, 7)));
        // The zoom-7 tile is on the map before any zoom-7 request, so it was made from the zoom-6
        // tile.
        assertTrue(zoomRequests(7).isEmpty());
        // Column 1, row 0 of the 2×2 split (37 − 36, 48 − 48), taken at size 128.
        assertTrue(decode(TileRenderer.INSTANCE.cropAndScale(tile6, 1, 0, 128)).sameAs(now.getTileImage(37, 48, 7)));
        // Then the tile's own zoom-7 request follows, and its image replaces the scaled one.
        waitUntil(() -> zoomRequests(7).contains("7/37/48/" + time + "/10"));
        Bitmap highRes = decode(RadarRoute.tile(7, 37, 48, Instant.parse(time), 10));
        waitUntil(() -> highRes.sameAs(now.getTileImage(37, 48, 7)));

        // two zooms out: zoom 5 shows tiles 8..10 x 11..12, whose zoom-4 parents are requested and
        // then scaled
        activity.findViewById(R.id.zoom_out).performClick();
        activity.findViewById(R.id.zoom_out).performClick();
        assertEquals(5f, map.getCameraPosition().zoom, 0);
        waitUntil(() -> isRadar(now.getTileImage(10, 12, 5)));
        // Tile 10/12 at zoom 5 has parent 5/6 at zoom 4 (10 / 2, 12 / 2).
        assertTrue(RadarRoute.tileRequests.contains("4/5/6/" + time + "/10"));
        byte[] eastParent = RadarRoute.tile(4, 5, 6, Instant.parse(time), 10);
        // It is the parent's top-left quarter (10 − 10, 12 − 12).
        assertTrue(decode(TileRenderer.INSTANCE.cropAndScale(eastParent, 0, 0, 128)).sameAs(now.getTileImage(10, 12, 5)));
    }

    @Test
    public void aFailedTileShowsTheErrorImageASlowDragLeavesItAndATapReloadsIt() throws Throwable {
        // Every tile load fails while this flag is set.
        RadarRoute.tilesDown = true;
        open(newYork());
        TileOverlay now = visibleOverlay();
        // The error checkerboard is rendered with true; false renders the loading one.
        Bitmap error = decode(CheckerboardDrawable.renderPng(activity, true));
        waitUntil(() -> error.sameAs(now.getTileImage(19, 23, 6)));
        RadarRoute.tilesDown = false;
        // Tile requests so far, to tell whether a later gesture asks for more.
        int asked = RadarRoute.tileRequests.size();

        // a drag to the right, a pixel at a time, is no tap
        touchTile(19, 23, 6, 3 * ViewConfiguration.get(activity).getScaledTouchSlop());
        idle(1000);
        assertTrue(error.sameAs(now.getTileImage(19, 23, 6)));
        // No reload was asked for.
        assertEquals(asked, RadarRoute.tileRequests.size());

        // A tap with no move reloads the failed tile.
        touchTile(19, 23, 6, 0);
        waitUntil(() -> isRadar(now.getTileImage(19, 23, 6)));
        assertTrue(RadarRoute.tileRequests.size() > asked);
    }

    @Test
    public void aRefusedLoginShowsTheNetworkErrorAndRetry() throws Throwable {
        // The login is refused for this network id, so no capabilities arrive.
        open(newYork().putExtra("extra_network_id", "someone"));
        waitUntil(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one toast is shown.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());
        // a tap on the map without the radar's capabilities finds no tile
        touchTile(18, 24, 6, 0);
        idle(1000);
        // No login succeeded and no tile was asked for, even after the tap.
        assertEquals(0, RadarRoute.logins.get());
        assertTrue(RadarRoute.tileRequests.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());
    }

    @Test
    public void theStripUnderTheMapShowsTheWeatherIconsOfTheLocation() throws Throwable {
        open(newYork());
        ViewGroup cells = timeLine().getWeatheCellsBar();
        // The strip is ready once its last cell has a drawable.
        waitUntil(() -> cells.getChildCount() > 0 && ((ImageView) cells.getChildAt(cells.getChildCount() - 1)).getDrawable() != null);

        // the strip spans 3 hours back to 16 hours ahead; the forecast starts at this hour, so
        // the first cells are empty and the later ones have icons of the set
        int base = WidgetIconSets.getIconBaseId("shape");
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            ImageView cell = (ImageView) cells.getChildAt(i);
            // Empty cells count as 0; the others count as the resource their drawable was made
            // from.
            icons.add(cell.getDrawable() == null ? 0 : shadowOf(cell.getDrawable()).getCreatedFromResId());
        }
        // There are 10 cells: the first is empty, and cells 3 to 9 must hold icons.
        assertEquals(10, icons.size());
        assertEquals(0, (int) icons.get(0));
        for (int icon : icons.subList(3, 10)) {
            // An icon is either the large icon 15 or one of the 15 resources from the set's base
            // id onward.
            assertTrue(icon == R.drawable.weather_icons_large_15 || icon >= base && icon < base + 15);
        }
    }

    @Test
    public void theBuyButtonOpensThePurchaseAndTheFreeVersionKeepsItsLimits() throws Throwable {
        open(newYork());
        TextView buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Get Full Version", buy.getText().toString());
        buy.performClick();
        // The buy button opens a dialog, and showing it grants no licence.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Host.geti().getModel().getLicenseManager().isLicensed());

        // no play button for the free version
        waitUntil(() -> activity.findViewById(R.id.bottom_section).getVisibility() == View.VISIBLE);
        // Both the top play button and the control bar's play button are gone.
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());
        assertEquals(View.GONE, ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getPlayButton().getVisibility());
    }

    /**
     * The radar over New York, the US layer: a home that an earlier test left known does not
     * move it.
     */
    private static Intent newYork() {
        return new Intent().putExtra("extra_lat", 40.705311).putExtra("extra_long", -74.2581954).putExtra("extra_loc_cat", "usa");
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        activity = controller.get();
        // The map fragment and its map arrive later, so each one is waited for.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.map) != null);
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> found[0] = m);
        // The map callback runs on the main looper, so the wait steps the looper until the map is
        // known.
        waitUntil(() -> found[0] != null);
        map = found[0];
    }

    private TileOverlay visibleOverlay() throws Exception {
        waitUntil(() -> map.getTileOverlays().stream().anyMatch(TileOverlay::isVisible));
        // The first visible overlay; the tests expect exactly one.
        return map.getTileOverlays().stream().filter(TileOverlay::isVisible).findFirst().get();
    }

    /**
     * An image from the server, neither missing nor the loading or error placeholder.
     */
    private boolean isRadar(Bitmap image) {
        // Renders both placeholders anew on each call and compares them pixel by pixel.
        return image != null && !image.sameAs(decode(CheckerboardDrawable.renderPng(activity, false)))
                && !image.sameAs(decode(CheckerboardDrawable.renderPng(activity, true)));
    }

    private static String requestTime(String prefix, int layer) {
        // Locks the list because the server's threads add to it, and returns the time of the first
        // match in arrival order.
        synchronized (RadarRoute.tileRequests) {
            for (String request : RadarRoute.tileRequests) {
                if (request.startsWith(prefix) && request.endsWith("/" + layer)) {
                    // Index 3 of zoom/x/y/time/layer is the time.
                    return request.split("/")[3];
                }
            }
        }
        // With no match the test fails, printing the requests.
        throw new AssertionError("no tile " + prefix + " in " + RadarRoute.tileRequests);
    }

    private static List<String> zoomRequests(int zoom) {
        synchronized (RadarRoute.tileRequests) {
            // The trailing slash keeps zoom 1 from matching requests of zoom 10 to 19.
            return RadarRoute.tileRequests.stream().filter(r -> r.startsWith(zoom + "/")).collect(Collectors.toList());
        }
    }

    private static Instant floor10(Instant time) {
        // Floors to 10 minutes: 12:37:45 becomes 12:00 plus 37 / 10 × 10 = 30 minutes, which is
        // 12:30.
        return time.truncatedTo(ChronoUnit.HOURS).plus(time.atZone(ZoneOffset.UTC).getMinute() / 10 * 10, ChronoUnit.MINUTES);
    }

    private TimeLineSeekBar timeLine() {
        return ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getTimeLineSeekBar();
    }

    /**
     * The texts of the time labels under the timeline, from the left.
     */
    private List<String> labels() {
        ViewGroup line = timeLine().findViewById(R.id.time_line);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < line.getChildCount(); i++) {
            views.add(line.getChildAt(i));
        }
        views.sort((a, b) -> Float.compare(a.getX(), b.getX()));
        return views.stream().map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    /**
     * The time of the frame as the badge shows it, London's (UTC), or LIVE for now: 6 frames at
     * :00 and :30 before now, now, then 12 hourly ones and two 2 hours apart.
     */
    private String frameLabel(int index) {
        if (index == 6) {
            return "LIVE";
        }
        Instant now = Instant.parse(requestTime("4/4/6/", 10));
        Instant frame;
        if (index < 6) {
            // The last half hour strictly before now: 12:40 gives 12:30, and 12:30 gives 12:00.
            Instant last = now.atZone(ZoneOffset.UTC).getMinute() % 30 == 0 ? now.minus(30, ChronoUnit.MINUTES) : now.minus(now.atZone(ZoneOffset.UTC).getMinute() % 30, ChronoUnit.MINUTES);
            // Index 5 is that half hour and each lower index 30 minutes earlier. With last at
            // 12:30, index 0 is 10:00.
            frame = last.minus(30L * (5 - index), ChronoUnit.MINUTES);
        } else {
            // Counted in hours from now's hour: index 7 is +1, 18 is +12, 19 is +14 and 20 is +16.
            frame = now.truncatedTo(ChronoUnit.HOURS).plus(index <= 18 ? index - 6 : 12 + 2 * (index - 18), ChronoUnit.HOURS);
        }
        return TimeLineSeekBar.formatTime(Time.plusHours(frame.toEpochMilli(), 0));
    }

    /**
     * Touches the middle of the part of the tile on screen, less its 64-pixel margin, through the
     * window, and lifts the finger drag pixels to the right, moved a pixel at a time.
     */
    private void touchTile(int x, int y, int zoom, int drag) {
        Point topLeft = map.getProjection().toScreenLocation(corner(x, y, zoom));
        Point bottomRight = map.getProjection().toScreenLocation(corner(x + 1, y + 1, zoom));
        View mapView = activity.findViewById(R.id.map);
        // The midpoint of the tile's screen rectangle, shrunk by 64 on each side and clamped to
        // the map view.
        float tapX = (Math.max(0, topLeft.x + 64) + Math.min(mapView.getWidth(), bottomRight.x - 64)) / 2f;
        float tapY = (Math.max(0, topLeft.y + 64) + Math.min(mapView.getHeight(), bottomRight.y - 64)) / 2f;
        int[] window = new int[2];
        mapView.getLocationInWindow(window);
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, window[0] + tapX, window[1] + tapY));
        // One move event per pixel, so the finger never jumps more than a pixel.
        for (int i = 1; i <= drag; i++) {
            decor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, window[0] + tapX + i, window[1] + tapY));
        }
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, window[0] + tapX + drag, window[1] + tapY));
    }

    private static LatLng corner(int x, int y, int zoom) {
        // The standard Web Mercator tile corner. Longitude is linear in x: x 18 at zoom 6 gives 18
        // / 64 × 360 − 180 = −78.75 degrees.
        double n = Math.PI - 2 * Math.PI * y / (1 << zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), (double) x / (1 << zoom) * 360 - 180);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The down time and the event time are both now, so each event starts a gesture of its own
        // time.
        long time = SystemClock.uptimeMillis();
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private long lastActivityTime() {
        try {
            // Reads the radar fragment's private tileOverlayController, then that object's
            // lastActivityTime, by reflection.
            Field controllerField = RadarFragment.class.getDeclaredField("tileOverlayController");
            controllerField.setAccessible(true);
            Object tiles = controllerField.get(activity.getSupportFragmentManager().findFragmentByTag("radar"));
            Field field = TileOverlayController.class.getDeclaredField("lastActivityTime");
            field.setAccessible(true);
            return field.getLong(tiles);
        } catch (ReflectiveOperationException e) {
            // If either field is not found, the test fails instead of going on with a wrong value.
            throw new AssertionError(e);
        }
    }

    private static void setPaid(boolean paid) throws Exception {
        Field field = PlayStore.class.getDeclaredField("fullVersionPurchased");
        field.setAccessible(true);
        // The field is static, so it is set with a null target. The value outlives the test, which
        // is why tearDown clears it.
        field.setBoolean(null, paid);
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, for the server's answers
     * and the timers.
     */
    private static void idle(long millis) throws InterruptedException {
        // Runs 10 ms of looper time per 10 ms of sleep, so the looper's clock keeps pace with real
        // time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Checks after each step, and gives up with an AssertionError after 20 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }
}

/*
 * Drives the main activity under Robolectric to check the rating reminder. A due time stored in
 * the default shared preferences decides whether the dialog shows on start. The dialog's button or
 * stars then either start a store view intent or push the due time forward by
 * RemindLater.DELAY_MS. Each test gets a fresh local stub server, which tearDown stops.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.server.LocalServer;
import yo.TestApp;
import yo.activity.MainActivity;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private LocalServer server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the due time one millisecond in the past, so the reminder is due at once, and stores
     * the five_star_trick flag. It uses commit rather than apply so both writes land before setup
     * reads them. Idling the main looper then runs what the start posted, so the dialog exists on
     * return.
     */
    private MainActivity startWhenDue(boolean fiveStarTrick) {
        preferences.edit().putLong(RemindLater.KEY, System.currentTimeMillis() - 1).putBoolean("five_star_trick", fiveStarTrick).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Passes when the stored due time lies within one minute of now plus delayMs. For example,
     * with delayMs 1000 any stored time from now - 59 s to now + 61 s passes; the minute absorbs
     * the time the test itself takes.
     */
    private static void assertDueIn(long delayMs, SharedPreferences preferences) {
        long time = preferences.getLong(RemindLater.KEY, 0);
        assertTrue(Math.abs(System.currentTimeMillis() + delayMs - time) < 60_000);
    }

    @Test
    public void whenItsTimeHasComeTheDialogShowsOnceAndRateOpensTheStore() {
        MainActivity activity = startWhenDue(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ratingBar).getVisibility());
        // Once the dialog has shown, the due time is set to Long.MAX_VALUE, so it cannot come due
        // again.
        assertEquals(Long.MAX_VALUE, preferences.getLong(RemindLater.KEY, 0));

        dialog.findViewById(R.id.rate_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=yo.app"), store.getData());
    }

    @Test
    public void withTheFiveStarTrickFiveStarsOpenTheStoreAndFewerRemindLater() {
        MainActivity activity = startWhenDue(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the trick on, the rate button is hidden and the title and stars take its place.
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_button).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.title).getVisibility());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        // A rating of 3 closes the dialog by itself, with no button press.
        assertFalse(dialog.isShowing());
        // the dialog's ticks end with it
        ShadowLog.clear();
        // The log was cleared first, so only entries made during these three seconds of looper
        // time count, and none of them may be an analytics track call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("analytics: track")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Fewer than five stars starts nothing and reschedules the reminder one delay ahead.
        assertDueIn(RemindLater.DELAY_MS, preferences);

        // A second start, due again, checks the five-star branch.
        activity = startWhenDue(true);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(5);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theFirstStartSchedulesTheDialogWithoutShowingIt() {
        // No due time is stored here, so the first start only writes one, DELAY_MS ahead, and
        // shows nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertDueIn(RemindLater.DELAY_MS, preferences);
    }
}

/*
 * Robolectric tests of the launcher: each test builds MainActivity through its full setup and then
 * checks what the start leaves behind, and which screens the options menu opens. No state is
 * shared between the two tests; each builds its own activity.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import rs.lib.RsSystemContext;
import rs.lib.deferrer.ControllerRegistry;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.radar.RadarActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theLauncherStartsWithTheHostAndShowsMainFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        assertNotNull(Host.geti());
        // assertSame checks identity, not equality: the system context's main-thread controller
        // and the registry's entry for the main looper's thread must be one object.
        assertSame(RsSystemContext.geti().mainThreadController, ControllerRegistry.INSTANCE.getControllerFor(Looper.getMainLooper().getThread()));
    }

    @Test
    public void theMenuOpensTheRadarAndTheLocations() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.radar));
        // getNextStartedActivity takes the oldest started intent not yet read, so the read after
        // the second item sees only the locations start.
        assertEquals(RadarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.locations));
        assertEquals(LocationOrganizerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsSystemContext;
import rs.lib.deferrer.ControllerRegistry;
import yo.app.R;
import yo.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theLauncherStartsWithTheHostAndShowsMainFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        assertNotNull(Host.geti());
        assertSame(RsSystemContext.geti().mainThreadController, ControllerRegistry.INSTANCE.getControllerFor(Looper.getMainLooper().getThread()));
    }
}

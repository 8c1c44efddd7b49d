package yo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystemContext;
import rs.lib.core.event.Signal;
import rs.lib.mp.task.Task;
import stub.server.LocalServer;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

/**
 * Test helpers: the local server with the app pointed at it, and waiting on the main looper.
 */
public final class TestApp {
    private TestApp() {
    }

    /**
     * Starts the server. The weather loads that an earlier test left running are dropped first:
     * the looper that was to finish them is gone, and a new load of the same place would wait on
     * them. They are cancelled, unheard by that test's objects, so that their late answer, an error
     * once that test's server is stopped, does not land in this test's cache and hold its loads of
     * the place back by a retry. So are the listeners that an earlier test's locations and model
     * left on the app's singletons, which would reload and save at this test's changes, and queue
     * work for their screens at each of its loads.
     */
    @SuppressWarnings("unchecked")
    public static LocalServer startServer() throws Exception {
        Field pool = WeatherManager.class.getDeclaredField("myTaskPool");
        pool.setAccessible(true);
        List<Task> loads = (List<Task>) pool.get(WeatherManager.Companion.geti());
        for (Task load : new ArrayList<>(loads)) {
            if (load.getThreadController() != RsSystemContext.geti().mainThreadController) {
                load.onFinishSignal.removeAll();
                load.cancel();
            }
        }
        loads.clear();
        WeatherManager.Companion.geti().onProviderChange = new Signal<>();
        WeatherManager.Companion.geti().setOnNewTask(new Signal<>());
        for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
            info.onChange = new Signal<>();
        }
        LocalServer server = LocalServer.start();
        setServerUrl(server.getUrl());
        return server;
    }

    /**
     * Creates the content providers of the manifest, as Android does when the app starts
     * (Robolectric creates them only when first asked for).
     */
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of each authority in a static cache, which would hold the
        // files folder of an earlier test.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        int flags = PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), flags).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    public static void setServerUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_url", url).commit();
    }

    /**
     * Runs the main looper until the condition holds; throws after about 5 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }
}

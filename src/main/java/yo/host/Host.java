package yo.host;

import android.app.Application;

import java.util.Locale;

import rs.lib.RsSystemContext;
import rs.lib.android.MainThreadController;
import rs.lib.dates.LocaleStrings;
import rs.lib.deferrer.ControllerRegistry;
import yo.host.model.HostModel;

/**
 * The app, a singleton that the code reaches through geti(). At start it hands itself to
 * RsSystemContext as the context, sets the locale and gives the main thread its controller,
 * registered for that thread. It holds the app's model, which the launcher starts.
 */
public class Host extends Application {
    private static Host instance;
    private HostModel model;

    /**
     * What each YoActivity runs before it makes its content: the model, started.
     */
    public final Runnable activity = () -> getModel().start();

    public static Host geti() {
        return instance;
    }

    public Preferences getPreferences() {
        return new Preferences();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RsSystemContext.geti().context = this;
        LocaleStrings.setLocale(Locale.getDefault().getLanguage());
        MainThreadController controller = new MainThreadController();
        RsSystemContext.geti().mainThreadController = controller;
        ControllerRegistry.register(controller, Thread.currentThread());
        model = new HostModel();
    }

    public HostModel getModel() {
        return model;
    }

    public Home getHome() {
        return new Home(model);
    }
}
